/*
 * Registered by DubstepService for two actions. On headphone unplug it stops playback and clears
 * the sleep timer, unless headsetOnDiscPref is false (it defaults to true). On ACTION_STOP it does
 * both whatever the preference says.
 */
package ru.ixtelor.dubsteponline.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import ru.ixtelor.dubsteponline.DubstepOnline;
import ru.ixtelor.dubsteponline.dialogs.SleepDialog;

public class NoisyAudioStreamReceiver extends BroadcastReceiver {
	  @Override 
	  public void onReceive(Context context, Intent intent) {		  
		  // Reads the preference on each broadcast, so a change takes effect without registering
		  // the receiver again.
		  boolean stop_on_unplug = PreferenceManager.getDefaultSharedPreferences(DubstepOnline.context).getBoolean("headsetOnDiscPref", true);
		  if (stop_on_unplug && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			ServiceInterface.stop(context);
			SleepDialog.resetSleepTimer();
		  }
		  if (DubstepService.ACTION_STOP.equals(intent.getAction())) {
              ServiceInterface.stop(context);
              SleepDialog.resetSleepTimer();
          }
	  }
}
