package com.calranor.keyboardvisibilityevents;

/**
 * Callback for Activity OnPause
 */
public interface OnPauseListener {

    /**
     * Called when Activity OnPause is called
     */
    void OnActivityPause();

}
