/*
 * Drives the main screen in Robolectric. Each test gets a freshly set-up MainActivity, clicks its
 * buttons and popup menu entries through Host, and checks which views, dialogs, activities, toasts
 * and preferences follow. Dialogs are found as the most recently shown one, so each check reads
 * the dialog that its own click opened. Playback and billing do not run for real: tests set the
 * service's static track, send playback signals or call the purchase listener directly.
 */
package ru.ixtelor.dubsteponline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.android.vending.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.activities.MainActivity;
import ru.ixtelor.dubsteponline.activities.Preferences;
import ru.ixtelor.dubsteponline.service.DubstepService;
import ru.ixtelor.dubsteponline.tools.Signals;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit creates a new test instance for each test, so every test starts with a new activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void clearTrack() {
        // The track is static, so it is cleared for the tests that expect none.
        DubstepService.mCurrentTrack = null;
    }

    private void clickMenu(int position) {
        Host.clickMenuEntry(activity.findViewById(R.id.menu_button), position);
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsControlsForStoppedPlayback() {
        for (int id : new int[] { R.id.play_btn, R.id.stream_btn, R.id.menu_button })
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        for (int id : new int[] { R.id.stop_btn, R.id.share_button, R.id.save_button })
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        assertNotNull(activity.findViewById(R.id.blurred_cover));
    }

    private void layOut() {
        // Sending a signal is asynchronous. Idling the main looper for 100 ms lets the state
        // change and the following layout pass run before views are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void playingControlsAndEqualizerFitTheScreen() {
        DubstepService.mCurrentTrack = "Artist - Title";
        Signals.sendSignalASync(Signals.SIGNAL_PLAYBACK_STATE_CHANGED, DubstepService.PlaybackState.PLAYING);
        layOut();
        assertEquals(View.GONE, activity.findViewById(R.id.play_btn).getVisibility());
        ImageButton menu = activity.findViewById(R.id.menu_button);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        assertTrue(at[0] + menu.getWidth() <= activity.getWindow().getDecorView().getWidth());
        // Maps the icon's drawable bounds through the image matrix to check that the icon is drawn
        // within the button's padded width and is not clipped.
        RectF icon = new RectF(menu.getDrawable().getBounds());
        menu.getImageMatrix().mapRect(icon);
        assertTrue(icon.left >= 0 && icon.right <= menu.getWidth() - menu.getPaddingLeft() - menu.getPaddingRight());

        clickMenu(1);
        layOut();
        float density = activity.getResources().getDisplayMetrics().density;
        // Entry 1 opens the equalizer; its first band slider must be at least 200 dp wide, e.g.
        // 400 px at density 2.
        assertTrue(latestDialog().findViewById(R.id.eq_band1).getWidth() >= 200 * density);
    }

    @Test
    public void visualizerSettingShowsOrHidesTheOscilloscope() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes before it returns, so the activity built next reads the new value.
        prefs.edit().putBoolean("visualPref", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, main.get().findViewById(R.id.osc_view).getVisibility());

        prefs.edit().putBoolean("visualPref", true).commit();
        // The activity is not recreated: coming back to the front is enough for it to read the
        // changed setting.
        main.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.osc_view).getVisibility());
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        clickMenu(0);
        assertNotNull(latestDialog().findViewById(R.id.tracks_container));
        // Dismissed so that it is no longer the latest dialog; the later entries' dialogs are read
        // straight after their own click.
        latestDialog().dismiss();

        clickMenu(1);
        assertNotNull(latestDialog().findViewById(R.id.eq_band1));

        clickMenu(2);
        assertNotNull(latestDialog().findViewById(R.id.seek_time));

        clickMenu(3);
        // Entry 3 starts the Preferences activity instead of showing a dialog.
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickMenu(4);
        Dialog about = latestDialog();
        // The label's text is read from its field and must be the app's version name after the
        // word.
        assertEquals("Version 2.1.0", ReflectionHelpers.getField(about.findViewById(R.id.version_label), "mText"));
        about.findViewById(R.id.btn_goto_site).performClick();
        assertEquals("http://station.example", shadowOf(activity).getNextStartedActivity().getDataString());

        clickMenu(5);
        // Entry 5 finishes the screen and asks for DubstepService to be stopped.
        assertTrue(activity.isFinishing());
        assertEquals(DubstepService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void playlistWithoutNetworkShowsToast() {
        // A null active network makes the playlist entry show a toast instead of a dialog.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickMenu(0);
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationChooserSavesSelection() {
        activity.findViewById(R.id.stream_btn).performClick();
        Dialog chooser = latestDialog();
        View first = chooser.findViewById(R.id.station_item_1);
        View second = chooser.findViewById(R.id.station_item_2);
        // With no saved choice the first station is checked; clicking the second saves index 1 and
        // closes the chooser.
        assertTrue(((RadioButton) first.findViewById(R.id.station_switch_indicator)).isChecked());
        assertFalse(((RadioButton) second.findViewById(R.id.station_switch_indicator)).isChecked());

        second.performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("selected_stream", 0));
        assertFalse(chooser.isShowing());
    }

    @Test
    public void shareWithoutTrackShowsToast() {
        activity.findViewById(R.id.share_button).performClick();
        assertEquals(activity.getString(R.string.share_nothing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndSaveUseTheTrack() {
        DubstepService.mCurrentTrack = "Artist - Title";
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent travels inside the chooser intent as its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm listening to \"Artist - Title\" on the radio", share.getStringExtra(Intent.EXTRA_TEXT));

        String[] searches = { "https://market.android.com/search?q=", "http://www.youtube.com/results?search_query=",
                "http://www.beatport.com/search?query=", "http://soundcloud.com/search?q=",
                "http://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Ddigital-music&field-keywords=" };
        for (int i = 0; i < searches.length; i++) {
            Host.clickMenuEntry(activity.findViewById(R.id.save_button), i);
            String url = shadowOf(activity).getNextStartedActivity().getDataString();
            // Each save menu entry opens a search address with the track appended and URL-encoded,
            // spaces as %20, so "Artist - Title" becomes "Artist%20-%20Title".
            assertTrue(url, url.startsWith(searches[i] + "Artist%20-%20Title"));
        }
    }

    private Preference removeAds(ActivityController<Preferences> settings) {
        return settings.get().findPreference("remove_ads_setting");
    }

    @Test
    public void removeAdsPurchaseEndsUnpaid() {
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        Preference entry = removeAds(settings);
        assertTrue(entry.isEnabled());
        // Delivering the entry's intent to the settings screen starts the purchase. Here it
        // finishes without the flag being set, so the ad view stays.
        settings.newIntent(entry.getIntent());
        assertFalse(DubstepOnline.mAdsDisablerPurchased);
        assertNotNull(activity.findViewById(R.id.adView));
    }

    @Test
    public void removeAdsDisabledWithoutBilling() {
        // The entry's state follows this flag when the settings screen is built.
        DubstepOnline.mBillingAvailable = false;
        Preference entry = removeAds(Robolectric.buildActivity(Preferences.class).setup());
        assertFalse(entry.isEnabled());
        assertEquals(activity.getString(R.string.settings_disable_ads_unav), entry.getSummary().toString());
    }

    @Test
    public void reportedPurchaseRemovesAds() {
        // Calls the startup listener directly, as billing would on a successful "disable_ads"
        // purchase. It sets the flag and detaches the ad view, so findViewById no longer finds it.
        DubstepOnline.mPurchaseFinishedListener.onIabPurchaseFinished(
                new IabHelper.IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK), new IabHelper.Purchase("disable_ads"));
        assertTrue(DubstepOnline.mAdsDisablerPurchased);
        assertNull(activity.findViewById(R.id.adView));
    }
}
