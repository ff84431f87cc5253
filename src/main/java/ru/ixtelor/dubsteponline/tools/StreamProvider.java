/*
 * Maps a stored stream index to one of two stream URLs and keeps the user's choice in the app's
 * default shared preferences. Saving a new choice restarts playback if the service is playing, so
 * the change takes effect at once.
 */
package ru.ixtelor.dubsteponline.tools;

import android.preference.PreferenceManager;

import ru.ixtelor.dubsteponline.Resources;
import ru.ixtelor.dubsteponline.service.ServiceInterface;

public class StreamProvider {
	private static final String STATION_1 = "http://radio.example:8000/stream.mp3";
	private static final String STATION_2 = "http://radio.example:8000/stream-96.mp3";
	private static final String STREAM_PREFERENCE = "selected_stream";
	
	/**
	 * Returns 0 when nothing has been saved yet, which getStreamForIndex maps to the first URL.
	 */
	public static int getSelectedStream() {
		return PreferenceManager.getDefaultSharedPreferences(Resources.mAppContext).getInt(STREAM_PREFERENCE, 0);
	}
	
	/**
	 * Only index 1 selects the second URL; 0, negatives and any other value fall back to the
	 * first.
	 */
	public static String getStreamForIndex(int index) {
		switch (index) {
			case 1: return STATION_2;
			default: return STATION_1;
		}		 
	}
	
	public static void saveSelectedStream(int selectedStream) {
		PreferenceManager.getDefaultSharedPreferences(Resources.mAppContext).edit().putInt(STREAM_PREFERENCE, selectedStream).commit();
		// Restart playback so the newly selected stream takes effect
		if (ServiceInterface.isPlaying()) {
			ServiceInterface.stop(Resources.mAppContext);
			ServiceInterface.play(Resources.mAppContext);
		}
	}
}
