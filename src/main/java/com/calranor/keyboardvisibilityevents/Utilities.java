/*
 * Measures the on-screen keyboard as the gap between the height of the activity's content view and
 * the height of the visible window frame.
 */
package com.calranor.keyboardvisibilityevents;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class Utilities {

    public static View GetRootView( Activity activity ) {
        return activity.findViewById( android.R.id.content );
    }



    /**
     * Counts the keyboard as open only when the gap exceeds 200 pixels. A root of 1920 with a
     * visible frame of 1100 leaves 820, which counts as open; a gap of 150 does not.
     */
    public static boolean IsKeyboardOpen( Activity activity ) {
        final Rect windowFrameRect = new Rect();
        final View rootView = GetRootView( activity );

        rootView.getWindowVisibleDisplayFrame( windowFrameRect );
        final int windowDiff = rootView.getHeight() - windowFrameRect.height();

        return windowDiff > 200;
    }



    public static Rect GetKeyboardRect( Activity activity ) {
        final Rect windowFrameRect = new Rect();
        final View rootView = GetRootView( activity );

        rootView.getWindowVisibleDisplayFrame( windowFrameRect );

        // The rectangle starts at the origin, takes the root view's full width, and uses the gap
        // as its height.
        return new Rect( 0, 0, rootView.getWidth(), rootView.getHeight() - windowFrameRect.height() );
    }

}
