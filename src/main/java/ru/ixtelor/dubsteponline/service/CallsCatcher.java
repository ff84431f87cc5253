/*
 * Pauses the radio service during phone calls and can restart it afterwards. The constructor
 * registers a call state listener with the telephony manager. Ringing or off-hook stops
 * DubstepService if it is playing and sets mStoppedByCall. A return to idle starts the service
 * again only when that flag is set and afterCallPlayPref is true.
 */
package ru.ixtelor.dubsteponline.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ru.ixtelor.dubsteponline.DubstepOnline;

public class CallsCatcher {
	
	private Context mContext;
	/**
	 * Per instance, so a restart only happens after a stop this listener made itself.
	 */
	boolean mStoppedByCall = false;
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DubstepOnline.context);
	
	public CallsCatcher(Context context) {
		super();
		mContext = context;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// Without the flag, the end of any call would start playback the user never
					// had running.
					if(mStoppedByCall && prefs.getBoolean("afterCallPlayPref", false)){
						mContext.startService(new Intent(mContext, DubstepService.class));
						mStoppedByCall = false;
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				// Ringing and offhook share one branch. Once stopped, isPlaying no longer holds,
				// so a later event in the same call leaves mStoppedByCall as it is.
				case TelephonyManager.CALL_STATE_RINGING:
					if(ServiceInterface.isPlaying())
					{
						mContext.stopService(new Intent(mContext, DubstepService.class));
						mStoppedByCall = true;
					}
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}		
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
