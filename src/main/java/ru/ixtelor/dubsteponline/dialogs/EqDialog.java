/*
 * Shows an equalizer dialog with five band sliders and a gain slider, all bound to the static
 * values in LayerIIIFrame. Each slider starts at its value times 100, so 1.0 shows as 100. Every
 * change is passed back through the matching adjust method as progress / 100, and all values are
 * then saved to the default shared preferences.
 */
package ru.ixtelor.dubsteponline.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import ru.albera.radio.R;
import ru.gartavio.clayer.LayerIIIFrame;
import ru.ixtelor.dubsteponline.tools.ArrayUtils;

public class EqDialog {

	public static final void show(final Context context) {
		View layout = View.inflate(context, R.layout.eq_layout, null);
		final SeekBar band1 = (SeekBar) layout.findViewById(R.id.eq_band1);
		// The change listener is attached only after these initial values are set, so opening the
		// dialog neither re-applies nor saves them.
		band1.setProgress( (int) (LayerIIIFrame.mEQBands[0] * 100) );
		final SeekBar band2 = (SeekBar) layout.findViewById(R.id.eq_band2);
		band2.setProgress( (int) (LayerIIIFrame.mEQBands[1] * 100) );
		final SeekBar band3 = (SeekBar) layout.findViewById(R.id.eq_band3);
		band3.setProgress( (int) (LayerIIIFrame.mEQBands[2] * 100) );
		final SeekBar band4 = (SeekBar) layout.findViewById(R.id.eq_band4);
		band4.setProgress( (int) (LayerIIIFrame.mEQBands[3] * 100) );
		final SeekBar band5 = (SeekBar) layout.findViewById(R.id.eq_band5);
		band5.setProgress( (int) (LayerIIIFrame.mEQBands[4] * 100) );
		final SeekBar gain = (SeekBar) layout.findViewById(R.id.eq_gain);
		gain.setProgress( (int) (LayerIIIFrame.mGain * 100) );
		layout.findViewById(R.id.eq_reset).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each setProgress call that changes a value fires the shared listener, so reset
				// applies 1.0 and saves. Sliders already at 100 do not fire the listener.
				band1.setProgress(100);
				band2.setProgress(100);
				band3.setProgress(100);
				band4.setProgress(100);
				band5.setProgress(100);
				gain.setProgress(100);
			}
		});
		
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seek_bar, int progress,
					boolean from_user) {
				switch (seek_bar.getId()) {
					case R.id.eq_band1: LayerIIIFrame.adjustEQBand1(progress/100f); break;
					case R.id.eq_band2: LayerIIIFrame.adjustEQBand2(progress/100f); break;
					case R.id.eq_band3: LayerIIIFrame.adjustEQBand3(progress/100f); break;
					case R.id.eq_band4: LayerIIIFrame.adjustEQBand4(progress/100f); break;
					case R.id.eq_band5: LayerIIIFrame.adjustEQBand5(progress/100f); break;
					case R.id.eq_gain: LayerIIIFrame.adjustGain(progress/100f); break;	
				}
				// Saves after every change, including each step of a drag.
				saveParams(context);
			}
		};
		
		band1.setOnSeekBarChangeListener(listener);
		band2.setOnSeekBarChangeListener(listener);
		band3.setOnSeekBarChangeListener(listener);
		band4.setOnSeekBarChangeListener(listener);
		band5.setOnSeekBarChangeListener(listener);
		gain.setOnSeekBarChangeListener(listener);
		
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_dark);
		dialog.setContentView(layout);
		dialog.show();
	}
	
	private static final void saveParams(Context context) {
		// Writes all five bands and the gain as one string under "eq_params_new"; commit() writes
		// synchronously.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("eq_params_new", ArrayUtils.serializeEQParams(LayerIIIFrame.mEQBands,LayerIIIFrame.mGain)).commit();
	}
	
}
