/*
 * Shows a dialog whose seek bar picks a sleep delay step from 0 to 6 and runs the stop timer for
 * the chosen step. The step is kept in default shared preferences under TIMER_SETTING, so the
 * dialog reopens at the last applied choice. Pressing OK saves the step, cancels any pending
 * STOP_TASK through Resources and, for steps above 0, posts it again with the delay from
 * getMillisForSetting. When the task runs it clears the stored step and stops playback through
 * ServiceInterface. resetSleepTimer is the shared way to clear the timer, and the receiver that
 * stops playback calls it as well.
 */
package ru.ixtelor.dubsteponline.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.DubstepOnline;
import ru.ixtelor.dubsteponline.Resources;
import ru.ixtelor.dubsteponline.service.ServiceInterface;

public class SleepDialog {
	
	/**
	 * Preference key for the last applied step, where 0 means the timer is off.
	 */
	private static final String TIMER_SETTING = "timer_setting";
	
	/**
	 * One shared instance, so that removeCallbacks can find and cancel the pending post.
	 * resetSleepTimer runs first, so the stored step is back at 0 before playback stops.
	 */
	private static final Runnable STOP_TASK = new Runnable() {
		@Override
		public void run() {
			resetSleepTimer();
            ServiceInterface.stop(DubstepOnline.context);
		}
	};
	
	public static void show(Context context) {
		View layout = View.inflate(context, R.layout.sleep_timer, null);
		Dialog d = new Dialog(context, R.style.MyDialog);
		d.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_dark); 
		d.setContentView(layout);
		
		TextView label_name = (TextView) layout.findViewById(R.id.label_hint);
		SeekBar seek_time = (SeekBar) layout.findViewById(R.id.seek_time);
		Button button_ok = (Button) layout.findViewById(R.id.btn_ok);
		
		// Falls back to 0 (off) when no step was ever saved.
		int setting = PreferenceManager.getDefaultSharedPreferences(context)
	                .getInt(TIMER_SETTING, 0);
		
		// The seven steps from 0 to 6 match the cases in getLabelForSetting and
		// getMillisForSetting.
		seek_time.setMax(6);
		seek_time.setProgress(setting);
		
		button_ok.setText(R.string.apply);
		
		label_name.setText(getLabelForSetting(setting));
		
		seek_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only the label follows the thumb; nothing is saved or scheduled until OK is
				// pressed, so leaving the dialog any other way keeps the old timer.
				int new_setting = seekBar.getProgress();
				label_name.setText(getLabelForSetting(new_setting));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int new_setting = seek_time.getProgress();
				
				PreferenceManager.getDefaultSharedPreferences(context)
		                .edit()
		                .putInt(TIMER_SETTING, new_setting)
		                .commit();
				// Cancelling first makes a new choice replace the old timer instead of adding a
				// second one, and step 0 only cancels. For example, step 2 posts the stop for
				// 900000 ms later.
				Resources.removeCallbacks(STOP_TASK);
				if(new_setting > 0)
					Resources.postDelayed(STOP_TASK, getMillisForSetting(new_setting));
				d.dismiss();
			}
		});
		d.show();
	}
	
	/**
	 * Clears the stored step and cancels the pending stop, but does not stop playback itself.
	 */
	public static void resetSleepTimer() {
		PreferenceManager.getDefaultSharedPreferences(DubstepOnline.context)
        .edit()
        .putInt(TIMER_SETTING, 0)
        .commit();
		Resources.removeCallbacks(STOP_TASK);
	}
	
	private static String getLabelForSetting(int setting) {
        String ret = "";
        switch (setting) {
        	case 0:
                ret = Resources.mAppContext.getString(R.string.disabled);
                break;
	        case 1:
	            ret = Resources.mAppContext.getString(R.string.sleepTimer_stopAfter)
	                + " 5 "
	                + Resources.mAppContext.getString(R.string.sleepTimer_stopAfterMinutes);
	            break;
	        case 2:
	            ret = Resources.mAppContext.getString(R.string.sleepTimer_stopAfter)
	                + " 15 "
	                + Resources.mAppContext.getString(R.string.sleepTimer_stopAfterMinutes);
	            break;
	        case 3:
                ret = Resources.mAppContext.getString(R.string.sleepTimer_stopAfter)
                    + " 30 "
                    + Resources.mAppContext.getString(R.string.sleepTimer_stopAfterMinutes);
                break;
	        case 4:
                ret = Resources.mAppContext.getString(R.string.sleepTimer_stopAfter)
                    + " 45 "
                    + Resources.mAppContext.getString(R.string.sleepTimer_stopAfterMinutes);
                break;
	        case 5:
	            ret = Resources.mAppContext.getString(R.string.sleepTimer_stopAfter)
	                + " 1 "
	                + Resources.mAppContext.getString(R.string.sleepTimer_stopAfterHour);
	            break;
	        case 6:
                ret = Resources.mAppContext.getString(R.string.sleepTimer_stopAfter)
                    + " 2 "
                    + Resources.mAppContext.getString(R.string.sleepTimer_stopAfterHours);
                break;
	        default:
	        	ret = "BUG!!!!1111";
	            break;
    	}
        return ret;
    }
	
	/**
	 * Each step is converted to minutes times 60000; for example, step 3 gives 60 * 1000 * 30 =
	 * 1800000 ms and step 6 gives 7200000 ms.
	 */
	private static long getMillisForSetting(int setting) {
        long ret = -1;
        switch (setting) {
        	case 1:
        		ret = 60 * 1000 * 5;
        		break;
	        case 2:
	            ret = 60 * 1000 * 15;
	            break;
	        case 3:
	            ret = 60 * 1000 * 30;
	            break;
	        case 4:
                ret = 60 * 1000 * 45;
                break;
	        case 5:
	            ret = 60 * 1000 * 60;
	            break;
	        case 6:
                ret = 60 * 1000 * 120;
                break;
	        default:
	            break;
        }
        return ret;
    }
}
