/*
 * Robolectric tests that drive playback from outside the player's own buttons: the
 * audio-becoming-noisy broadcast, media button intents, phone call states, the sleep timer dialog
 * and the system media session. Each test builds MainActivity, starts playback with the play
 * button or a media key, and waits on the service's static DubstepService.mPlaybackState until it
 * reads PLAYING or STOPPED, because playback moves on other threads. Host supplies the waiting, a
 * settle step used before checking that nothing changed, the recorded media session states and a
 * shutDown that runs after every test. Each setting is committed to the default SharedPreferences
 * before the event it governs is sent.
 */
package ru.ixtelor.dubsteponline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixtelor.dubsteponline.Host.await;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.Host;
import ru.ixtelor.dubsteponline.activities.MainActivity;
import ru.ixtelor.dubsteponline.tools.NewMediaSession;
import ru.ixtelor.dubsteponline.tools.RemoteControlEventReceiver;

/**
 * The two Host shadows replace the audio track and the system media session, so tests can read
 * back what the app handed to them, such as the session states used at the end of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RecordingAudioTrack.class, Host.SystemMediaSession.class })
public class OutsideControlsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    // JUnit makes a new instance for each test method, so every test gets a fresh activity that
    // setup() has taken through create, start and resume.
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void stopPlayback() throws Exception {
        // Runs after each test, whether it passed or failed.
        Host.shutDown();
    }

    // The playback state is a static field of DubstepService, so these checks work even when no
    // service instance exists.
    private static boolean playing() {
        return DubstepService.mPlaybackState == DubstepService.PlaybackState.PLAYING;
    }

    private static boolean stopped() {
        return DubstepService.mPlaybackState == DubstepService.PlaybackState.STOPPED;
    }

    private void play() throws Exception {
        activity.findViewById(R.id.play_btn).performClick();
        // Starting is given the longer wait because connecting and buffering come before PLAYING;
        // waits for a stop use 5000.
        await(OutsideControlsTest::playing, 15000);
    }

    /** Gives the host a moment to act on what the app asked for, then checks it still plays. */
    private static void assertStillPlaying() throws Exception {
        // Settling first gives a wrong stop time to happen, so the check is not passed only
        // because it ran too early.
        Host.settle();
        // The service must also still exist, not just the static state read PLAYING.
        assertTrue(playing() && Host.service != null);
    }

    @Test
    public void headsetUnplugStopsOnlyWhileTheSettingIsOn() throws Exception {
        play();
        // With the setting off, the noisy broadcast, which Android sends when output is about to
        // leave the headset, must leave playback running.
        prefs.edit().putBoolean("headsetOnDiscPref", false).commit();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertStillPlaying();

        prefs.edit().putBoolean("headsetOnDiscPref", true).commit();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The same broadcast with the setting on must stop playback.
        await(OutsideControlsTest::stopped, 5000);
    }

    private void pressKey(int action, int code) {
        // The explicit component sends the intent straight to RemoteControlEventReceiver; the
        // KeyEvent carries only an action and a key code.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, RemoteControlEventReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    }

    @Test
    public void mediaButtonTogglesOnKeyDown() throws Exception {
        // Playback starts from a stopped state with no activity button pressed, so the receiver
        // alone must be able to start the service.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        await(OutsideControlsTest::playing, 15000);
        // An up event of the headset key and a down event of a non-media key come next, and the
        // test expects neither to toggle playback.
        pressKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertStillPlaying();
        // A down event of the headset key toggles like play/pause, so this one stops playback.
        pressKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        await(OutsideControlsTest::stopped, 5000);
    }

    private void callState(int state) {
        // Robolectric's telephony shadow passes the new call state to listeners the app has
        // registered, as a real call would.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void callStopsAndIdleRestartsWhenTheSettingIsOn() throws Exception {
        // The restart setting is committed before play so it is in place when the call ends.
        prefs.edit().putBoolean("afterCallPlayPref", true).commit();
        play();
        callState(TelephonyManager.CALL_STATE_RINGING);
        await(OutsideControlsTest::stopped, 5000);
        callState(TelephonyManager.CALL_STATE_IDLE);
        await(OutsideControlsTest::playing, 15000);
    }

    @Test
    public void idleRestartsNothingWhenTheCallDidNotStopOrWithTheSettingOff() throws Exception {
        // Case one: setting on, but nothing was playing when the call came, so the call's end must
        // not start the service and Host.service stays null.
        prefs.edit().putBoolean("afterCallPlayPref", true).commit();
        callState(TelephonyManager.CALL_STATE_RINGING);
        callState(TelephonyManager.CALL_STATE_IDLE);
        Host.settle();
        assertTrue(stopped() && Host.service == null);

        // Case two: playback was stopped by an answered call, but with the setting off the end of
        // the call must not restart it.
        prefs.edit().putBoolean("afterCallPlayPref", false).commit();
        play();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        await(OutsideControlsTest::stopped, 5000);
        callState(TelephonyManager.CALL_STATE_IDLE);
        Host.settle();
        assertTrue(stopped() && Host.service == null);
    }

    private void applySleepTimer(int setting) {
        // Opens the menu entry at index 2, the sleep timer dialog; the seek bar position is the
        // timer setting, where 0 disables it and 1, as the next test traces, means five minutes.
        Host.clickMenuEntry(activity.findViewById(R.id.menu_button), 2);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_time)).setProgress(setting);
        // The setting takes effect only when OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    private static void passTime(Duration time) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due, so a
        // timer posted on the main thread fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void sleepTimerStopsPlaybackOnceItsTimeHasPassed() throws Exception {
        play();
        applySleepTimer(1);
        // Setting 1 traced: at 4 min 59 s playback is still on, and the last second brings the
        // stop.
        passTime(Duration.ofMinutes(5).minusSeconds(1));
        assertStillPlaying();
        passTime(Duration.ofSeconds(1));
        await(OutsideControlsTest::stopped, 5000);

        // Reopening the dialog shows the fired timer has set itself back to 0, shown as
        // "Disabled".
        Host.clickMenuEntry(activity.findViewById(R.id.menu_button), 2);
        assertEquals(0, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_time)).getProgress());
        assertEquals("Disabled", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.label_hint)).getText().toString());
    }

    @Test
    public void sleepTimerIsCancelledByDisablingAndByManualStop() throws Exception {
        play();
        applySleepTimer(1);
        // Setting 0 cancels the pending timer: six minutes, past the five of setting 1, pass with
        // playback still on.
        applySleepTimer(0);
        passTime(Duration.ofMinutes(6));
        assertStillPlaying();

        applySleepTimer(1);
        // A manual stop must cancel the pending timer as well: after replaying, six minutes pass
        // and playback is still on.
        activity.findViewById(R.id.stop_btn).performClick();
        await(OutsideControlsTest::stopped, 5000);
        // The new play starts only after the old player's threads have ended.
        Host.awaitPlayerThreadsEnded();
        play();
        passTime(Duration.ofMinutes(6));
        assertStillPlaying();
    }

    /** The session's last states, each change once. */
    private static List<Integer> lastSessionStates(int count) {
        // Repeats are collapsed, e.g. BUFFERING, BUFFERING, PLAYING, PLAYING gives BUFFERING,
        // PLAYING; the comparison unboxes the Integer, so equal values match.
        List<Integer> changes = new ArrayList<>();
        for (int state : Host.SystemMediaSession.states)
            if (changes.isEmpty() || changes.get(changes.size() - 1) != state)
                changes.add(state);
        // Keeps the last count entries, or all of them when there are fewer; with count 2 the
        // example above stays whole.
        return changes.subList(Math.max(0, changes.size() - count), changes.size());
    }

    @Test
    public void mediaSessionFollowsPlayback() throws Exception {
        play();
        // Playback must report buffering, then playing, and leave the session active so outside
        // controllers can reach it.
        assertEquals(Arrays.asList(PlaybackState.STATE_BUFFERING, PlaybackState.STATE_PLAYING), lastSessionStates(2));
        assertTrue(NewMediaSession.mMediaSession.isActive());

        activity.findViewById(R.id.stop_btn).performClick();
        await(OutsideControlsTest::stopped, 5000);
        // Stopping must report STOPPED after PLAYING and release the session.
        assertEquals(Arrays.asList(PlaybackState.STATE_PLAYING, PlaybackState.STATE_STOPPED), lastSessionStates(2));
        assertFalse(NewMediaSession.mMediaSession.isActive());
    }
}
