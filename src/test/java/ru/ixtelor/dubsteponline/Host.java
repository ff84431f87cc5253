package ru.ixtelor.dubsteponline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import ru.gartavio.clayer.LayerIIIStreamPlayer;
import ru.ixtelor.dubsteponline.service.DubstepService;

/**
 * The host's part in the tests: runs the main looper, and creates and destroys DubstepService as
 * the app asked with startService and stopService.
 */
public class Host {

    public static ServiceController<DubstepService> service;

    /**
     * The host's audio output: plays in real time (a write of 44100 stereo frames takes a second), and
     * keeps the loudest sample written and the queue's length when play starts.
     */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        public static volatile int peak;
        public static volatile int queuedAtPlay;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            for (int i = offset; i < offset + size; i++)
                peak = Math.max(peak, Math.abs(data[i]));
            try {
                Thread.sleep(size * 1000L / (2 * 44100));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }

        @Override
        @Implementation
        protected void play() {
            Object writer = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(LayerIIIStreamPlayer.class, "mOutput"), "mWriter");
            queuedAtPlay = ReflectionHelpers.<Vector<?>>getField(writer, "mQueue").size();
            super.play();
        }
    }

    /** The system's media session service: keeps what the app's session reported. */
    @Implements(MediaSession.class)
    public static class SystemMediaSession extends ShadowMediaSession {
        public static MediaMetadata metadata;
        public static final List<Integer> states = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        protected void setMetadata(MediaMetadata new_metadata) {
            metadata = new_metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState new_state) {
            states.add(new_state.getState());
        }
    }

    public static void runServiceRequests() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStoppedService() != null)
            if (service != null) {
                service.destroy();
                service = null;
            }
        while (app.getNextStartedService() != null)
            if (service == null)
                service = Robolectric.buildService(DubstepService.class).create();
    }

    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            runServiceRequests();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Gives the app's threads a moment, then runs what they handed to the main looper and the host. */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        runServiceRequests();
    }

    /** Ends playback and waits for the player's threads to end, so that the next test starts afresh. */
    public static void shutDown() throws InterruptedException {
        if (service != null)
            service.destroy();
        service = null;
        await(() -> DubstepService.mPlaybackState == DubstepService.PlaybackState.STOPPED, 5000);
        awaitPlayerThreadsEnded();
    }

    /** A player thread still ending can take a buffer from the next session's cache. */
    public static void awaitPlayerThreadsEnded() throws InterruptedException {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().matches("Player thread|Writer")), 20000);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Clicks the button, then the entry at the position of the popup menu that it shows. */
    public static void clickMenuEntry(View button, int position) {
        button.performClick();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }
}
