/*
 * Toggles playback from media-button broadcasts. On the key-down of a play/pause or headset-hook
 * key it stops the stream and resets the sleep timer if the stream is playing. Otherwise it starts
 * the stream and reports PLAYSTATE_PLAYING to the app's RemoteControlClient.
 */
package ru.ixtelor.dubsteponline.tools;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import ru.ixtelor.dubsteponline.DubstepOnline;
import ru.ixtelor.dubsteponline.dialogs.SleepDialog;
import ru.ixtelor.dubsteponline.service.ServiceInterface;

/**
* Broadcast Receiver
*/
public class RemoteControlEventReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            // Assumes a media-button intent always carries EXTRA_KEY_EVENT; event is dereferenced
            // without a check.
            KeyEvent event = intent.getParcelableExtra(
                    Intent.EXTRA_KEY_EVENT);
            int keycode = event.getKeyCode();
            int action = event.getAction();
            // Acting only on ACTION_DOWN means one press, which sends both a down and an up event,
            // toggles once.
            if (action == KeyEvent.ACTION_DOWN) {
                if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    // Decided from DubstepService's static playback state, so a stream that is
                    // still connecting or buffering is not "playing" and a press starts it.
                    if (ServiceInterface.isPlaying()) {
                        ServiceInterface.stop(context);
                        SleepDialog.resetSleepTimer();
                    } else {
                        ServiceInterface.play(context);
                        // Requires DubstepOnline.myRemoteControlClient to be non-null.
                        DubstepOnline.myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                }
            }
        }
    }
}
