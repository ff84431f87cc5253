/*
 * Starts and stops DubstepService through a caller's Context and reads its static playback state
 * to tell whether the stream is playing.
 */
package ru.ixtelor.dubsteponline.service;

import android.content.Context;
import android.content.Intent;

/**
 * FM player manager
 * Use it to communicate with service
 */
public class ServiceInterface {

    /**
     * Assigned outside this class; while it is null, play only starts the service.
     */
    public static DubstepService mService;

    public static final void play(Context caller) {
        caller.startService(new Intent(caller, DubstepService.class));
        if (mService != null) {
            mService.play();
        }
    }

    public static final void stop(Context caller) {
        caller.stopService(new Intent(caller, DubstepService.class));
    }

    public static final boolean isPlaying() {
        return DubstepService.mPlaybackState.equals(DubstepService.PlaybackState.PLAYING);
    }

}
