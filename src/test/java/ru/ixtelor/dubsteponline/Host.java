package ru.ixtelor.dubsteponline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import ru.ixtelor.dubsteponline.service.DubstepService;

/**
 * The host's part in the tests: runs the main looper, and creates and destroys DubstepService as
 * the app asked with startService and stopService.
 */
public class Host {

    public static ServiceController<DubstepService> service;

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

    /** Ends playback and waits for the player's threads to end, so that the next test starts afresh. */
    public static void shutDown() throws InterruptedException {
        if (service != null)
            service.destroy();
        service = null;
        await(() -> DubstepService.mPlaybackState == DubstepService.PlaybackState.STOPPED, 5000);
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
