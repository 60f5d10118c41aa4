/*
 * Reports free bytes on the shared external volume or the internal data volume, read from that
 * volume's StatFs block counts.
 */
package com.calranor.abudhabi.storageutilities;

import android.os.Environment;
import android.os.StatFs;

import java.math.BigInteger;

public class StorageUtilities {

    public static long availableSpace(boolean useExternal) {
        StatFs stat = getStats(useExternal);

        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();

        // The available-block count times the block size gives bytes: 1,000 blocks of 4,096 bytes
        // give 4,096,000. The product is formed as a BigInteger and then narrowed to long.
        return BigInteger.valueOf(availableBlocks).multiply(BigInteger.valueOf(blockSize)).longValue();
    }

    private static StatFs getStats(boolean useExternal) {
        String path = useExternal ?
                Environment.getExternalStorageDirectory().getAbsolutePath() :
                Environment.getDataDirectory().getAbsolutePath();
        return new StatFs(path);
    }

}
