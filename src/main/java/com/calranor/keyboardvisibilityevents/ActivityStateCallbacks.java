/*
 * Fans out the pause and resume events of every activity it is registered for to listener lists
 * filled in beforehand, and ignores the other lifecycle events. Listeners run in the order they
 * were added, and neither call passes on which activity changed.
 */
package com.calranor.keyboardvisibilityevents;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the pause and resume listeners given to it when an activity pauses or resumes.
 */
public class ActivityStateCallbacks implements Application.ActivityLifecycleCallbacks {



    /**
     * A listener added twice is kept twice, so it is called twice for each event.
     */
    private List<OnPauseListener> _onPauseListeners = new ArrayList<>();
    private List<OnResumeListener> _onResumeListeners = new ArrayList<>();



    public void AddOnPauseListener( OnPauseListener onPauseListener ) {
        _onPauseListeners.add( onPauseListener );
    }



    public void AddOnResumeListener( OnResumeListener onResumeListener ) {
        _onResumeListeners.add( onResumeListener );
    }



    @Override
    public void onActivityPaused( Activity activity ) {
        // Iterates the live list. Adding a listener from inside a callback makes the ArrayList
        // iterator throw ConcurrentModificationException.
        for( OnPauseListener onPauseListener : _onPauseListeners ) {
            onPauseListener.OnActivityPause();
        }
    }



    @Override
    public void onActivityResumed( Activity activity ) {
        for( OnResumeListener onResumeListener : _onResumeListeners ) {
            onResumeListener.OnActivityResume();
        }
    }



    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
    }

    @Override
    public void onActivityStarted( Activity activity ) {
    }

    @Override
    public void onActivityStopped( Activity activity ) {
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {
    }

    @Override
    public void onActivityDestroyed( Activity activity ) {
    }

}
