/*
 * Turns layout changes in an activity's content view into keyboard-shown and keyboard-hidden
 * callbacks. The constructor stores the activity and the callbacks, hooks pause and resume through
 * application lifecycle callbacks, and attaches a global layout listener. On each layout pass the
 * listener asks Utilities whether the keyboard looks open and compares the answer with the last
 * known state, so callbacks fire only when the state changes. Pausing detaches the listener and
 * resuming attaches it again.
 */
package com.calranor.keyboardvisibilityevents;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityEvents {



    private Activity _activity;
    private KeyboardVisibilityCallbacks _keyboardVisibilityCallbacks;
    /**
     * Last reported keyboard state. It starts false, so the first open layout reports visible, and
     * a hidden callback can only follow a visible one.
     */
    private boolean _isKeyboardOpen;
    private ViewTreeObserver.OnGlobalLayoutListener _onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            OnGlobalLayoutChanged();
        }
    };

    private ActivityStateCallbacks _activityStateCallbacks = new ActivityStateCallbacks();



    public KeyboardVisibilityEvents( Activity activity, KeyboardVisibilityCallbacks keyboardVisibilityCallbacks ) {
        // If either argument is null, nothing is stored or registered, so this instance never
        // sends a callback.
        if( activity == null || keyboardVisibilityCallbacks == null ) {
            Log.e( "[KeyboardEvent]", "Error: Either Unity Activity or Keyboard Visibility callbacks are null, Keyboard Events will not be sent" );
            return;
        }

        _activity = activity;
        _keyboardVisibilityCallbacks = keyboardVisibilityCallbacks;

        RegisterActivityStateCallbacks();
        Utilities.GetRootView( _activity ).getViewTreeObserver().addOnGlobalLayoutListener( _onGlobalLayoutListener );
    }



    /**
     * Wires pause and resume to detaching and reattaching the layout listener, so no layout checks
     * run while the activity is paused.
     */
    private void RegisterActivityStateCallbacks() {
        // Register Activity On Pause Callbacks
        _activityStateCallbacks.AddOnPauseListener( new OnPauseListener() {
            @Override
            public void OnActivityPause() {
                ActivityPaused();
            }
        } );

        _activityStateCallbacks.AddOnResumeListener( new OnResumeListener() {
            @Override
            public void OnActivityResume() {
                ActivityResumed();
            }
        } );

        _activity.getApplication().registerActivityLifecycleCallbacks( _activityStateCallbacks );
    }



    private void ActivityResumed() {
        Utilities.GetRootView( _activity ).getViewTreeObserver().addOnGlobalLayoutListener( _onGlobalLayoutListener );
    }



    private void ActivityPaused() {
        Utilities.GetRootView( _activity ).getViewTreeObserver().removeOnGlobalLayoutListener( _onGlobalLayoutListener );
    }



    private void OnGlobalLayoutChanged() {
        if( _activity == null ) {
            Log.e( "[Keyboard]", "Activity is null returning" );
            return;
        }

        // Open but not yet reported: record the new state, then pass the measured keyboard height
        // and width, height first.
        if( Utilities.IsKeyboardOpen( _activity ) && !_isKeyboardOpen ) {
            _isKeyboardOpen = true;
            Rect keyboardRect = Utilities.GetKeyboardRect( _activity );

            if( _keyboardVisibilityCallbacks != null ) {
                _keyboardVisibilityCallbacks.OnKeyboardVisible( keyboardRect.height(), keyboardRect.width() );
            }
        } else if( !Utilities.IsKeyboardOpen( _activity ) && _isKeyboardOpen ) {
            // The flag is cleared before the callback runs, so the stored state is already current
            // when the listener is notified.
            _isKeyboardOpen = false;

            if( _keyboardVisibilityCallbacks != null ) {
                _keyboardVisibilityCallbacks.OnKeyboardHidden();
            }
        }
    }

}
