package com.calranor.keyboardvisibilityevents;

/**
 * Each method fires once per keyboard state change, not on every layout pass.
 */
public interface KeyboardVisibilityCallbacks {

    /**
     * Callback on Keyboard Visible
     * @param _heightChange Keyboard Height
     * @param _widthChange Keyboard Width
     */
    void OnKeyboardVisible( int _heightChange, int _widthChange );

    /**
     * Callback on Keyboard Hidden
     */
    void OnKeyboardHidden();

}
