/*
 * Checks that availableSpace picks the internal or the external volume by its flag and returns
 * that volume's available blocks times the block size.
 */
package com.calranor.abudhabi.storageutilities;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilitiesTest {

    @Test
    public void availableSpaceIsAvailableBlocksTimesBlockSizeOfTheChosenStorage() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000000, 1500000, 1000000);
        // Each volume gets its own available-block count, and each differs from its free count.
        // Reading the wrong volume, or the free blocks, therefore fails.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3000000, 2000000, 700000);

        // The long literal keeps the product exact, since blocks times block size can pass the int
        // range.
        assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, StorageUtilities.availableSpace(false));
        assertEquals(700000L * ShadowStatFs.BLOCK_SIZE, StorageUtilities.availableSpace(true));
    }
}
