/*
 * Robolectric tests of the update check the app runs when it is created: a test writes a version
 * number to stubs/site/version_dl.txt, which the local site serves, calls Application.onCreate
 * again and looks for the notification with id 123. A newer number, 211 against the 210 the file
 * is reset to, must post a notification whose tap opens the store page of ru.albera.radio. The
 * same number, or a dotted one that is not a plain integer, must post nothing. After each test
 * restoreVersion waits until no thread is running HttpDownloader code, then writes 210 back.
 */
package ru.ixtelor.dubsteponline.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixtelor.dubsteponline.Host.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static final Path VERSION_FILE = Path.of("stubs/site/version_dl.txt");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Waits for the checks still under way, which would otherwise notify in the next test. */
    @After
    public void restoreVersion() throws Exception {
        // Scans every thread's stack; startsWith also matches HttpDownloader's nested and
        // anonymous classes.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(HttpDownloader.class.getName()))), 10000);
        Files.writeString(VERSION_FILE, "210");
    }

    /** Puts the number on the site, then starts the app again. */
    private void startWithPublished(String version) throws Exception {
        Files.writeString(VERSION_FILE, version);
        // Running onCreate again starts a new check against the number just written.
        app.onCreate();
    }

    @Test
    public void newerVersionPostsNotificationToTheStore() throws Exception {
        startWithPublished("211");
        await(() -> notifications.getNotification(123) != null, 5000);
        Notification notification = notifications.getNotification(123);
        assertEquals("https://play.google.com/store/apps/details?id=ru.albera.radio",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void equalOrUnreadableVersionPostsNothing() throws Exception {
        for (String version : new String[] { "210", "2.1.1" }) {
            startWithPublished(version);
            // An absence cannot be waited for, so each version gets a fixed 1.5 seconds to finish
            // its check before the notification is looked for.
            Thread.sleep(1500);
            assertNull(notifications.getNotification(123));
        }
    }
}
