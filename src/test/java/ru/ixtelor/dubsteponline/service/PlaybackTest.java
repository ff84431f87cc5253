/*
 * Robolectric tests of playback from end to end: the play button starts DubstepService, which
 * connects to the stream, buffers and plays decoded audio through the recording AudioTrack shadow,
 * while the screen, notification, media session and broadcasts follow the current track. Before
 * each test, openScreen builds MainActivity, gives its window focus and starts two records: every
 * playback state sent through Signals as SIGNAL_PLAYBACK_STATE_CHANGED, and every text the
 * TitleLine shows. Tests wait on DubstepService's static fields with Host.await and read private
 * fields of the player and views with ReflectionHelpers. After each test the signal catcher is
 * removed before Host.shutDown.
 */
package ru.ixtelor.dubsteponline.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixtelor.dubsteponline.Host.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.MediaMetadata;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.albera.radio.R;
import ru.gartavio.clayer.LayerIIIFrame;
import ru.gartavio.clayer.LayerIIIStreamPlayer;
import ru.gartavio.clayer.vis.OscView;
import ru.gartavio.clayer.vis.TimerLine;
import ru.gartavio.clayer.vis.TitleLine;
import ru.ixtelor.dubsteponline.Host;
import ru.ixtelor.dubsteponline.activities.MainActivity;
import ru.ixtelor.dubsteponline.service.DubstepService.PlaybackState;
import ru.ixtelor.dubsteponline.tools.NotificationStyler;
import ru.ixtelor.dubsteponline.tools.Signals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.RecordingAudioTrack.class, Host.SystemMediaSession.class })
public class PlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private MainActivity activity;
    // Playback states in the order the signals arrived.
    private final List<PlaybackState> states = new ArrayList<>();
    // Every text the title line has shown, e.g. "Connecting ...", "Buffering: n%", track titles
    // and "Stopped".
    private final List<String> lines = new ArrayList<>();

    @Before
    public void openScreen() {
        // The peak is static, so it is cleared before each test; otherwise a loud sample from an
        // earlier test would pass the peak check below.
        Host.RecordingAudioTrack.peak = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        // The states list is also the key under which the catcher is registered; stopPlayback
        // passes the same list to remove it.
        Signals.addCatcher(states, (code, args) -> {
            if (code == Signals.SIGNAL_PLAYBACK_STATE_CHANGED)
                states.add((PlaybackState) args[0]);
        });
        // Records the text after each change, so lines keeps the whole history and not only the
        // current text.
        Host.find(activity.getContentView(), TitleLine.class).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                lines.add(s.toString());
            }
        });
    }

    @After
    public void stopPlayback() throws Exception {
        Signals.removeCatcher(states);
        Host.shutDown();
    }

    private void play() throws Exception {
        activity.findViewById(R.id.play_btn).performClick();
        await(() -> DubstepService.mPlaybackState == PlaybackState.PLAYING, 15000);
    }

    private String lastLine() {
        return lines.get(lines.size() - 1);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up by the id R.string.app_name; its RemoteViews are
        // inflated into a throwaway layout to read the track name.
        Notification notification = shadowOf(manager).getNotification(R.string.app_name);
        TextView track = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notif_track_name);
        ColorStateList system = ReflectionHelpers.getStaticField(NotificationStyler.class, "mSubtitleColors");
        // The track name must use the default of the subtitle colors kept by NotificationStyler.
        assertEquals(system.getDefaultColor(), track.getCurrentTextColor());
        return track.getText().toString();
    }

    @Test
    public void playConnectsBuffersAndPlaysDecodedAudio() throws Exception {
        play();
        // The service reads the player's state when the player's notice reaches the main thread, so
        // a connection made before then is already past CONNECTING.
        states.remove(PlaybackState.CONNECTING);
        // What is left must be exactly buffering then playing, with no stop or error between them.
        assertEquals(Arrays.asList(PlaybackState.BUFFERING, PlaybackState.PLAYING), states);
        assertEquals("Connecting ...", lines.get(0));
        // A buffering percentage must have been shown at least once; the whole history is the
        // failure message.
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.matches("Buffering: \\d+%")));
        // A peak above 8000 shows that loud decoded samples, not silence, reached the audio track.
        await(() -> Host.RecordingAudioTrack.peak > 8000, 5000);
        TimerLine timer = Host.find(activity.getContentView(), TimerLine.class);
        // The elapsed-time display must move off zero once audio plays.
        await(() -> !"00:00:00".equals(ReflectionHelpers.getField(timer, "mActiveLeds")), 5000);
        short[] osc = ReflectionHelpers.getStaticField(OscView.class, "mBackBuffer");
        // The oscilloscope's back buffer must hold some sample beyond 1000 either way.
        await(() -> hasSignal(osc), 2000);
    }

    @Test
    public void mpeg2StreamIsReadFrameByFrame() {
        // Four MPEG-2 Layer III frames, 32 kbps at 22.05 kHz: 72 * 32000 / 22050 gives 104 bytes each.
        byte[] stream = new byte[4 * 104];
        for (int i = 0; i < stream.length; i += 104) {
            stream[i] = (byte) 0xFF;
            stream[i + 1] = (byte) 0xF3;
            stream[i + 2] = 0x40;
        }
        // The frame reader keeps static state, so it is reset before this stream is read and again
        // once the loop ends.
        LayerIIIFrame.reset();
        LayerIIIFrame.prepareForStreamStart(new ByteArrayInputStream(stream));
        int frames = 0;
        try {
            // Each read takes a frame and the next frame's header; the last frame has none after it.
            for (;; frames++)
                ReflectionHelpers.callStaticMethod(LayerIIIFrame.class, "readFrame");
        } catch (RuntimeException end) {
            LayerIIIFrame.reset();
        }
        // Four frames in the stream give three successful reads.
        assertEquals(3, frames);
    }

    // True at the first sample whose size exceeds 1000; a buffer of zeros or of small noise gives
    // false.
    private static boolean hasSignal(short[] samples) {
        for (short sample : samples)
            if (Math.abs(sample) > 1000)
                return true;
        return false;
    }

    @Test
    public void trackInfoIsShownAndReplaced() throws Exception {
        play();
        // The service's field changes before the title line, so each is waited for in turn; the
        // second track comes later, hence its longer wait.
        await(() -> "Alpha - First Tone".equals(DubstepService.mCurrentTrack), 10000);
        await(() -> "Alpha - First Tone".equals(lastLine()), 2000);
        assertEquals("Alpha - First Tone", notificationText());
        // The share and save buttons appear once a track is known.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_button).getVisibility());

        await(() -> "Beta - Second Tone".equals(DubstepService.mCurrentTrack), 15000);
        await(() -> "Beta - Second Tone".equals(lastLine()), 2000);
        assertEquals("Beta - Second Tone", notificationText());
    }

    @Test
    public void coverArtFollowsTheArtist() throws Exception {
        play();
        ViewSwitcher switcher = activity.findViewById(R.id.switcher);
        // Child 1 of the switcher shows the cover art; it is expected once the first artist's
        // cover has arrived.
        await(() -> "Alpha".equals(DubstepService.mCurrentArtist) && switcher.getDisplayedChild() == 1, 15000);
        assertNotNull(((ImageView) activity.findViewById(R.id.cover_art)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.blurred_cover)).getDrawable());
        // The session metadata splits the shown "Alpha - First Tone" into artist and title and
        // carries the cover bitmap.
        MediaMetadata metadata = Host.SystemMediaSession.metadata;
        assertEquals("Alpha", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("First Tone", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));

        // No cover is expected for the second artist, so the switcher goes back to child 0 and the
        // cover image is cleared.
        await(() -> "Beta".equals(DubstepService.mCurrentArtist) && switcher.getDisplayedChild() == 0, 15000);
        assertNull(((ImageView) activity.findViewById(R.id.cover_art)).getDrawable());
    }

    private void assertStopped() throws Exception {
        await(() -> DubstepService.mPlaybackState == PlaybackState.STOPPED, 5000);
        assertEquals("Stopped", lastLine());
        assertNull(DubstepService.mCurrentTrack);
        assertEquals(0, ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild());
        // A stop must also reset the sleep timer setting to 0; the callers set it to 3 first so
        // the reset can be seen.
        assertEquals(0, prefs.getInt("timer_setting", -1));
        // The play button must be back on screen for the next start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_btn).getVisibility());
    }

    @Test
    public void stopButtonStopsPlayback() throws Exception {
        play();
        prefs.edit().putInt("timer_setting", 3).commit();
        activity.findViewById(R.id.stop_btn).performClick();
        assertStopped();
    }

    @Test
    public void notificationStopButtonStopsPlayback() throws Exception {
        play();
        prefs.edit().putInt("timer_setting", 3).commit();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric keeps the pending intent of the inflated button, so performClick sends it as
        // a tap in the notification would.
        View view = shadowOf(manager).getNotification(R.string.app_name).contentView.apply(app, new FrameLayout(app));
        view.findViewById(R.id.notif_stop_btn).performClick();
        assertStopped();
    }

    @Test
    public void stationSwitchRestartsOnOtherMount() throws Exception {
        play();
        activity.findViewById(R.id.stream_btn).performClick();
        // After a second station is picked from the dialog, the player must reconnect to that
        // station's mount and play again.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.station_item_2).performClick();
        await(() -> {
            HttpURLConnection connection = ReflectionHelpers.getStaticField(LayerIIIStreamPlayer.class, "mConnection");
            return connection.getURL().getPath().equals("/stream-96.mp3") && DubstepService.mPlaybackState == PlaybackState.PLAYING;
        }, 15000);
    }

    @Test
    public void bufferSizeSettingSetsCacheAndPlaybackStartsWhenFull() throws Exception {
        // A buffer size of "1000" is expected to set the cache to 38, and playback must not start
        // on the audio track before all 38 are queued.
        prefs.edit().putString("buffer_size_pref", "1000").commit();
        play();
        int capacity = ReflectionHelpers.getStaticField(ru.gartavio.clayer.BuffersCache.class, "CACHE_CAPACITY");
        assertEquals(38, capacity);
        assertEquals(38, Host.RecordingAudioTrack.queuedAtPlay);
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void trackChangeScrobblesAndStopPauses() throws Exception {
        prefs.edit().putString("scrobblePref", "3").commit();
        play();
        await(() -> DubstepService.mCurrentTrack != null, 10000);
        // With setting "3" a track change must broadcast that setting's play state action and the
        // now-playing action.
        await(() -> broadcastActions().contains("com.adam.aslfms.notify.playstatechanged"), 2000);
        assertTrue(broadcastActions().contains("com.getpebble.action.NOW_PLAYING"));

        // Each row pairs a setting with the one extra action it should broadcast; setting "1" adds
        // none.
        String[][] apps = { { "1", null }, { "2", "fm.last.android.metachanged" },
                { "4", "net.jjc1138.android.scrobbler.action.MUSIC_STATUS" } };
        for (String[] scrobbler : apps) {
            prefs.edit().putString("scrobblePref", scrobbler[0]).commit();
            shadowOf(app).clearBroadcastIntents();
            // Calling the service's updateNotify directly sends the broadcasts again, so the
            // cleared list holds only this call's intents, in order.
            Host.service.get().updateNotify("track");
            List<String> expected = new ArrayList<>(Arrays.asList("com.getpebble.action.NOW_PLAYING"));
            if (scrobbler[1] != null)
                expected.add(scrobbler[1]);
            assertEquals(expected, broadcastActions());
        }

        shadowOf(app).clearBroadcastIntents();
        activity.findViewById(R.id.stop_btn).performClick();
        // Runs the stop request now so its broadcasts are in the list.
        Host.runServiceRequests();
        assertTrue(broadcastActions().contains("fm.last.android.playbackpaused"));
        // Both lists come from the same recorded intents in the same order, so the index found
        // among the actions picks out the matching intent; its state extra must be 2 on stop.
        Intent paused = shadowOf(app).getBroadcastIntents().get(broadcastActions().indexOf("com.adam.aslfms.notify.playstatechanged"));
        assertEquals(2, paused.getIntExtra("state", -1));
    }

    private long connectingErrors() {
        // Counts how often the title line has shown the connection error.
        return lines.stream().filter("Connecting error"::equals).count();
    }

    @Test
    public void unreachableServerRetriesFiveTimesFiveSecondsApart() throws Exception {
        // Kills the stream server process whose name is exactly icecast2, so every connection
        // attempt fails.
        new ProcessBuilder("pkill", "-x", "icecast2").start().waitFor();
        try {
            activity.findViewById(R.id.play_btn).performClick();
            // Traced: the first error comes from the click, and each of the next five comes 5000
            // ms after the one before; for each, 4900 ms of main looper time must bring no new
            // error and the last 100 ms lets the next try start.
            for (int errors = 1; errors <= 6; errors++) {
                final long expected = errors;
                await(() -> connectingErrors() == expected, 10000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
                Host.settle();
                assertEquals(expected, connectingErrors());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // After the sixth error the last 100 ms brings no seventh, so the count must stay at
            // 6.
            Host.settle();
            assertEquals(6, connectingErrors());
        } finally {
            // Runs stubs/setup.sh in the finally block, so it runs after the kill even when an
            // assertion fails.
            new ProcessBuilder("stubs/setup.sh").inheritIO().start().waitFor();
        }
    }
}
