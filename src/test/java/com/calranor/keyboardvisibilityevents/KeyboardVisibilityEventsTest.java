/*
 * Fakes keyboard opening and closing on a Robolectric activity and records each
 * KeyboardVisibilityEvents callback as a string in events. Opening is a layout 500 px taller than
 * the visible frame followed by a hand-fired global layout. Closing is a real layout pass run on
 * the main looper.
 */
package com.calranor.keyboardvisibilityevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.calranor.mobile.NotificationCustomActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeyboardVisibilityEventsTest {

    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();

    private final KeyboardVisibilityCallbacks callbacks = new KeyboardVisibilityCallbacks() {
        @Override
        public void OnKeyboardVisible(int heightChange, int widthChange) {
            events.add("visible " + heightChange + "x" + widthChange);
        }

        @Override
        public void OnKeyboardHidden() {
            events.add("hidden");
        }
    };

    /** Lays the content view out taller than the visible frame, as an open keyboard does. */
    private static void openKeyboard(Activity activity) {
        View content = Utilities.GetRootView(activity);
        Rect frame = new Rect();
        content.getWindowVisibleDisplayFrame(frame);
        // The extra 500 px is the heightChange the tests expect; the width stays the frame width.
        content.layout(0, 0, frame.width(), frame.height() + 500);
        // layout() on one view does not run the tree's global layout listeners, so they are fired
        // directly.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private static void closeKeyboard(Activity activity) {
        Utilities.GetRootView(activity).requestLayout();
        // requestLayout only schedules the pass. Idling the main looper runs it, which lays the
        // view back to the frame size and fires the global layout listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsEachOpenAndCloseOnceAndNothingWhilePaused() {
        ActivityController<NotificationCustomActivity> controller = Robolectric.buildActivity(NotificationCustomActivity.class).setup();
        Activity activity = controller.get();
        new KeyboardVisibilityEvents(activity, callbacks);
        // Read after setup and before any faked layout; this is the widthChange the visible event
        // must report.
        int width = Utilities.GetRootView(activity).getWidth();

        openKeyboard(activity);
        // Repeating each state checks that a second open and a second close add nothing.
        openKeyboard(activity);
        closeKeyboard(activity);
        closeKeyboard(activity);
        assertEquals(List.of("visible 500x" + width, "hidden"), events);

        controller.pause();
        openKeyboard(activity);
        assertEquals(2, events.size());

        // After resume, reporting starts again: the open becomes the third event, at index 2.
        controller.resume();
        openKeyboard(activity);
        assertEquals("visible 500x" + width, events.get(2));
    }

    @Test
    public void nullArgumentsRegisterNothing() {
        Activity activity = Robolectric.buildActivity(NotificationCustomActivity.class).setup().get();
        // Neither a null activity nor null callbacks registers anything, so the later open must
        // leave events empty.
        new KeyboardVisibilityEvents(null, callbacks);
        new KeyboardVisibilityEvents(activity, null);

        openKeyboard(activity);
        assertEquals(0, events.size());
    }
}
