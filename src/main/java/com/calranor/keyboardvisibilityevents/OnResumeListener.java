package com.calranor.keyboardvisibilityevents;

/**
 * Callback for Activity OnResume
 */
public interface OnResumeListener {

    /**
     * Called when Activity OnResume is called
     */
    void OnActivityResume();

}
