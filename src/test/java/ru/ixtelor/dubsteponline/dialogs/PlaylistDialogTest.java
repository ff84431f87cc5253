/*
 * Opens the playlist dialog from menu entry 0 against a running site. Its content arrives later,
 * so each check waits with Host.await, which also idles the main looper. Track names are matched
 * by pattern because the current title may be either of two. The tests also check that the dialog
 * follows track-name signals only while it is shown, and that an unreachable page ends in an error
 * message.
 */
package ru.ixtelor.dubsteponline.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ixtelor.dubsteponline.Host.await;

import android.app.Dialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.Host;
import ru.ixtelor.dubsteponline.activities.MainActivity;
import ru.ixtelor.dubsteponline.tools.Signals;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the site's restart at the end forgets earlier titles
public class PlaylistDialogTest {

    /**
     * Matches "Alpha - First Tone" or "Beta - Second Tone".
     */
    private static final String TITLE = "(Alpha - First|Beta - Second) Tone";

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Dialog open() {
        Host.clickMenuEntry(activity.findViewById(R.id.menu_button), 0);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPlaylistAndCopiesNames() throws Exception {
        Dialog dialog = open();
        // The first playlist of a run also waits for a cold start: the test JVM's first dialog
        // layout and HTML parsing, which a busy machine stretches by seconds.
        await(() -> dialog.findViewById(R.id.content).getVisibility() == View.VISIBLE, 20000);
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.track_name).matches(TITLE));
        // The listener count must be a whole number after the label.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.listeners_label).matches("Listeners: \\d+"));
        ViewGroup rows = dialog.findViewById(R.id.tracks_container);
        assertTrue(rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++)
            assertTrue(text(rows.getChildAt(i), R.id.track_name).matches(TITLE));

        View row = rows.getChildAt(rows.getChildCount() - 1);
        row.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts its row's name on the clipboard and confirms with a toast.
        assertEquals(text(row, R.id.track_name), clipboard.getText().toString());
        assertEquals(activity.getString(R.string.name_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackChangeRefreshesOnlyWhileOpen() throws Exception {
        Dialog dialog = open();
        TextView now_playing = dialog.findViewById(R.id.track_name);
        await(() -> now_playing.getText().length() > 0, 5000);
        // Cleared so that the next wait passes only if the signal made the dialog reload.
        now_playing.setText("");
        Signals.sendSignalASync(Signals.SIGNAL_TRACK_NAME_UPDATED, "Alpha - First Tone", "Alpha", "First Tone");
        await(() -> now_playing.getText().length() > 0, 5000);

        dialog.dismiss();
        Map<String, ?> catchers = ReflectionHelpers.getStaticField(Signals.class, "mCatchers");
        // Dismissing unregisters the dialog's catcher, which Signals keys by the dialog's
        // toString. The removal may lag, hence the wait.
        await(() -> !catchers.containsKey(dialog.toString()), 2000);
    }

    @Test
    public void unreachablePageShowsError() throws Exception {
        // Ends the process serving the site so the page cannot be fetched; name order runs this
        // test last.
        new ProcessBuilder("pkill", "-f", "stubs/site/Site.java").start().waitFor();
        try {
            Dialog dialog = open();
            await(() -> "Error occured".equals(text(dialog.getWindow().getDecorView(), R.id.wait_label)), 5000);
        } finally {
            // Restarts the site even if the wait fails, for the tests that run after this class.
            new ProcessBuilder("stubs/setup.sh").inheritIO().start().waitFor();
        }
    }
}
