/*
 * Checks the equalizer dialog against the sound it produces: sliders are moved, a pure stereo tone
 * is run through LayerIIIFrame.performEqualization, and its peak is measured. The equalizer state
 * is static, so each test ends by resetting it flat.
 */
package ru.ixtelor.dubsteponline.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ru.albera.radio.R;
import ru.gartavio.clayer.LayerIIIFrame;
import ru.ixtelor.dubsteponline.Host;
import ru.ixtelor.dubsteponline.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EqDialogTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Declared after activity because field initializers run in order and open() clicks the
     * activity's menu.
     */
    private final Dialog dialog = open();

    private Dialog open() {
        Host.clickMenuEntry(activity.findViewById(R.id.menu_button), 1);
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void flat() {
        Arrays.fill(LayerIIIFrame.mEQBands, 1f);
        LayerIIIFrame.adjustGain(1f);
    }

    private void set(int slider, int progress) {
        ((SeekBar) dialog.findViewById(slider)).setProgress(progress);
    }

    private static short[] tone(double hz) {
        // 2 × 44100 interleaved samples make one second of stereo at 44100 Hz. Using i / 2 gives
        // both channels of a frame the same value, with amplitude 10000.
        short[] pcm = new short[2 * 44100];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) (10000 * Math.sin(2 * Math.PI * hz * (i / 2) / 44100));
        return pcm;
    }

    /** The loudest sample of a second of the tone once equalized, past the filters' start. */
    private static int amplitude(double hz) {
        short[] pcm = tone(hz);
        LayerIIIFrame.performEqualization(pcm);
        int peak = 0;
        for (int i = pcm.length / 2; i < pcm.length; i++)
            peak = Math.max(peak, Math.abs(pcm[i]));
        return peak;
    }

    @Test
    public void gainAndBandsShapeTheSoundAndAreRestoredAtStart() {
        set(R.id.eq_gain, 50);
        // Gain progress 50 halves the level: 10000 × 0.5 gives 5000, within 50.
        assertEquals(5000, amplitude(1000), 50);

        set(R.id.eq_gain, 100);
        set(R.id.eq_band1, 0);
        assertTrue(amplitude(40) < 2000);
        assertTrue(amplitude(8000) > 9000);
        // Five bands, then the gain, separated by ';': band 1 at 0.0, the other bands and the gain
        // at 1.0.
        assertEquals("0.0;1.0;1.0;1.0;1.0;1.0",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("eq_params_new", null));

        flat();
        // Rerunning the application's startup restores the bands from the saved string after
        // flat() cleared them.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(0f, LayerIIIFrame.mEQBands[0], 0f);
        assertTrue(amplitude(40) < 2000);
    }

    @Test
    public void resetSetsEverythingBackToOne() {
        set(R.id.eq_band3, 30);
        set(R.id.eq_gain, 70);
        dialog.findViewById(R.id.eq_reset).performClick();
        assertArrayEquals(new float[] { 1f, 1f, 1f, 1f, 1f }, LayerIIIFrame.mEQBands, 0f);
        assertEquals(1f, LayerIIIFrame.mGain, 0f);
        short[] pcm = tone(3000);
        LayerIIIFrame.performEqualization(pcm);
        // With all bands and the gain at 1, the samples come out unchanged.
        assertArrayEquals(tone(3000), pcm);
    }
}
