/*
 * Foreground service that plays the selected stream through LayerIIIStreamPlayer and publishes the
 * player's state to the rest of the app. onCreate takes a partial wake lock, goes to the
 * foreground with a notification, registers itself in ServiceInterface.mService, calls play() and
 * registers NoisyAudioStreamReceiver; onDestroy undoes these steps. play() attaches player
 * listeners, and each one reposts its event through MT.postUI to an onLayerIII handler. Those
 * handlers update the static mPlaybackState, the title line and the notification, and after errors
 * they stop and schedule a retry. The track fields are static, so other code can read them without
 * holding the service.
 */
package ru.ixtelor.dubsteponline.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import ru.albera.radio.R;
import ru.gartavio.clayer.LayerIIIStreamPlayer;
import ru.gartavio.clayer.vis.OscView;
import ru.gartavio.clayer.vis.TitleLine;
import ru.ixtelor.dubsteponline.DubstepOnline;
import ru.ixtelor.dubsteponline.activities.MainActivity;
import ru.ixtelor.dubsteponline.tools.AlbumArt;
import ru.ixtelor.dubsteponline.tools.MT;
import ru.ixtelor.dubsteponline.tools.Signals;
import ru.ixtelor.dubsteponline.tools.StreamProvider;

public class DubstepService extends Service {
	public static final String LOG_TAG = "DubstepService";
	
	/**
	 * Mirror of the player's state, announced through SIGNAL_PLAYBACK_STATE_CHANGED.
	 */
	public static enum PlaybackState {
		CONNECTING,
		BUFFERING,
		PLAYING,
		STOPPED;
	}
	
	public static final String ACTION_FOREGROUND = "FOREGROUND";
	public static final String ACTION_STOP = "modi.dubsteponline.STOP";
	
	/**
	 * Written by onLayerIIIMetaData, read by the notification and broadcasts, and set to null in
	 * stop().
	 */
	public static String mCurrentTrack;
	public static String mCurrentArtist;
	public static String mCurrentTitle;
	
	public static PlaybackState mPlaybackState = PlaybackState.STOPPED;
	
	/**
	 * Retry count after player errors. It returns to 0 when playback reaches PLAYING or when five
	 * retries have been used, and being static it is not tied to one service instance.
	 */
	private static int mReconnectionTries = 0;
	
	private NotificationManager mNM;
	
	private PowerManager.WakeLock mPlayingLock;
	AudioManager audioManager;
	
	private Handler mHandler;
	
	/**
	 * SIGNAL_PLAYBACK_STATE_CHANGED is sent only on an actual change, so listeners never get the
	 * same state twice in a row.
	 */
	private static void updatePlaybackState(PlaybackState new_state) {
		boolean changed = !new_state.equals(mPlaybackState);
		if(changed) {
			mPlaybackState = new_state;
			Signals.sendSignalASync(Signals.SIGNAL_PLAYBACK_STATE_CHANGED, new_state);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers reach the running instance through
		// ServiceInterface.mService instead.
		return null;
	}
	
	protected NoisyAudioStreamReceiver mNoisyAudioStreamReceiver;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    	
		mHandler = new Handler();
        
        // This check pairs with the one in onDestroy: a new instance must start without a lock,
        // and destruction requires one to release.
        if(mPlayingLock != null) throw new RuntimeException("Wake lock already present!");
        PowerManager pmgr = (PowerManager) getSystemService(POWER_SERVICE);
        mPlayingLock = pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DUBSTEP_RADIO_WAKE_LOCK");
        mPlayingLock.acquire();
        
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // startForeground and updateNotify both use the R.string.app_name id, so each update
        // replaces this same notification.
        startForeground(R.string.app_name, buildNotify());
        
        ServiceInterface.mService = DubstepService.this;
        
        play();
        
        // One receiver handles both headphone unplug and ACTION_STOP, so sending ACTION_STOP as a
        // broadcast stops playback.
        mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
		IntentFilter intent_filter = new IntentFilter();
		intent_filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		intent_filter.addAction(ACTION_STOP);
        registerReceiver(mNoisyAudioStreamReceiver, intent_filter);
    }
    
    public final void updateNotify(String track) {
    	mNM.notify(R.string.app_name, buildNotify());
        sendMusicUpdateToPebble();
        // The preference is stored as a string. The default "1" matches no case, so nothing is
        // sent; values 2 to 4 each pick one broadcast format.
        int scrobbler=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("scrobblePref", "1"));
        switch (scrobbler) {
        
        	case 2:
        		ScrobbleOLFM();
        	break;
        	case 3:
        	 	ScrobbleASLFM();
        	break;
        	case 4:
        	 	ScrobbleDroid();
        	break;
        	
        }
    }
    
    private final Notification buildNotify() {
    	// setLatestEventInfo supplies the tap intent that opens MainActivity, and contentView is
    	// then replaced by the custom view built for the current track.
    	Notification r = new Notification(R.drawable.ic_stat_noisefmlogo, null, 0);
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        
        r.setLatestEventInfo(this, getText(R.string.app_name), "", contentIntent);
    	
        r.contentView = NotifyBuilder.buildNotify(mCurrentTrack);
        return r;
    }
    
    /**
     * also_notify rebuilds the notification too and sends the Pebble and scrobbler broadcasts.
     * Percentage updates pass false to avoid that.
     */
    private final void publishStatusLine(String line, boolean also_notify) {
    	if(also_notify) updateNotify(line);
	    TitleLine.setMainText(line);
    }
    
	@SuppressLint("NewApi")
	public final void play() {
		try {
			// Shows the connecting text and rebuilds the notification before the stream starts.
			publishStatusLine(getText(R.string.connecting) + " ...", true);
			
			LayerIIIStreamPlayer.setSourceURL(StreamProvider.getStreamForIndex(StreamProvider.getSelectedStream()));
			
			// Each listener only forwards its event to MT.postUI, so the onLayerIII handlers run
			// from that post and not inside the player's callback.
			LayerIIIStreamPlayer.OnStateListener state_listener = new LayerIIIStreamPlayer.OnStateListener(){
				@Override
				public void onStateChanged(final LayerIIIStreamPlayer.State state) {
					MT.postUI(new Runnable(){
						@Override
						public void run() {
							onLayerIIIStateChanged(state);
						}
					});
				}
			};
			
			LayerIIIStreamPlayer.OnBufferListener buffer_listener = new LayerIIIStreamPlayer.OnBufferListener(){
				@Override
				public void onPercentage(final int percentage) {
					MT.postUI(new Runnable(){
						@Override
						public void run() {
							onLayerIIIBufferChanged(percentage);
						}
					});
				}
				
				@Override
				public void onBufferFull() {
					MT.postUI(new Runnable(){
						@Override
						public void run() {
							// 9000 is above 100, so onLayerIIIBufferChanged calls
							// notifyMetaDataListener; the -9000 below is negative, so it shows the
							// buffering text and rebuilds the notification.
							onLayerIIIBufferChanged(9000);
						}
					});
				}
				
				@Override
				public void onBufferEmpty() {
					MT.postUI(new Runnable(){
						@Override
						public void run() {
							onLayerIIIBufferChanged(-9000);
						}
					});
				}
			};
			
			LayerIIIStreamPlayer.OnErrorListener error_listener = new LayerIIIStreamPlayer.OnErrorListener(){
				@Override
				public void onError(final int code) {
					MT.postUI(new Runnable(){
						@Override
						public void run() {
							onLayerIIIError(code);
						}
					});
				}
			};
			
			LayerIIIStreamPlayer.OnMetaDataListener metadata_listener = new LayerIIIStreamPlayer.OnMetaDataListener(){
				@Override
				public void onMetaData(final String meta_data) {
					MT.postUI(new Runnable(){
						@Override
						public void run() {
							onLayerIIIMetaData(meta_data);
						}
					});
				}
			};
			
			LayerIIIStreamPlayer.setBufferListener(buffer_listener);
			LayerIIIStreamPlayer.setErrorListener(error_listener);
			LayerIIIStreamPlayer.setMetaDataListener(metadata_listener, true);
			
			LayerIIIStreamPlayer.setStateListener(state_listener);
			LayerIIIStreamPlayer.play();
			// The remote control client is updated only on API levels above ICE_CREAM_SANDWICH,
			// and stop() uses the same check.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				DubstepOnline.myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
	    }catch(Exception e) {}
	}
	
	private void onLayerIIIStateChanged(LayerIIIStreamPlayer.State state) {
		// The handler asks the player for its current state instead of reading the argument. The
		// four checks are separate ifs, so each one that holds sends its own update.
		if(LayerIIIStreamPlayer.isStopped()) {
			publishStatusLine(getText(R.string.stopped).toString(), false);
			updatePlaybackState(PlaybackState.STOPPED);
		}
    	
		if(LayerIIIStreamPlayer.isPlaying()) {
			// Reaching PLAYING restores the full retry budget.
			mReconnectionTries = 0;
			updatePlaybackState(PlaybackState.PLAYING);
		}
    	
		if(LayerIIIStreamPlayer.isBuffering()) {
			OscView.resetOsc();
			updatePlaybackState(PlaybackState.BUFFERING);
		}
    	
		if(LayerIIIStreamPlayer.isConnecting()) {
			updatePlaybackState(PlaybackState.CONNECTING);
		}
	}
	
	private void onLayerIIIBufferChanged(int percentage) {
		// Values from 0 to 100 only change the title line, and only while buffering; for example,
		// 42 gives the buffering text plus ": 42%" without touching the notification.
		if((percentage >= 0) && (percentage <= 100)) {
			if(LayerIIIStreamPlayer.isBuffering())
				publishStatusLine(new StringBuilder(getText(R.string.buffering).toString())
									.append(": ")
									.append(percentage)
									.append("%")
				.toString(), false);
		}else{
			if(percentage < 0) {
				publishStatusLine(getText(R.string.buffering) + " ...", true);
			}else{
				if(percentage > 100) {
					LayerIIIStreamPlayer.notifyMetaDataListener();
				}
			}
		}
	}
	
	private void onLayerIIIError(int code) {
		// Codes 0 and 1 show a message; any other code goes straight to stop and retry.
		switch(code) {
    		case 0:
    			publishStatusLine("Connecting error", false);
    			break;
    		case 1:
    			publishStatusLine("Streaming error", false);
    			break;
		}
		ServiceInterface.stop(DubstepService.this);
		// A retry runs 5000 ms after each error and raises the count when it runs. With the count
		// at 5, the next error resets it to 0 and schedules no retry, so a later error starts a
		// new series.
		if(mReconnectionTries < 5){
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					mReconnectionTries++;
					ServiceInterface.play(DubstepService.this);
				}
			},5000);
		}else{
			mReconnectionTries = 0;
		}
	}
	
	private void onLayerIIIMetaData(String meta_data) {
		// The fields are updated on every metadata event, but the signal, status line,
		// notification and album art request happen only while playing.
		LayerIIIStreamPlayer.TrackInfo info = new LayerIIIStreamPlayer.TrackInfo(meta_data);
    	
		mCurrentTrack = info.forDisplay();
		mCurrentArtist = info.getArtist();
		mCurrentTitle = info.getTitle();
		
		if(LayerIIIStreamPlayer.isPlaying()){
			Signals.sendSignalASync(Signals.SIGNAL_TRACK_NAME_UPDATED, mCurrentTrack, mCurrentArtist, mCurrentTitle);
			publishStatusLine(info.forDisplay(), true);
			AlbumArt.retrieveArt(new AlbumArt.ArtSource(mCurrentArtist), true, true);
		}
	}
	
	@SuppressLint("NewApi")
	public final void stop() {
		//last.fm
		Intent i = new Intent("fm.last.android.playbackpaused");
		// These broadcasts go out before the fields are cleared, because they carry the current
		// artist and title.
		sendBroadcast(i);
		//android scrobbler
		Intent bCast = new Intent("com.adam.aslfms.notify.playstatechanged");
		bCast.putExtra("state", 2);
		bCast.putExtra("app-name", getText(R.string.app_name_pro).toString());
		bCast.putExtra("app-package", "ru.albera.radio");
		bCast.putExtra("artist", mCurrentArtist);
		bCast.putExtra("album","Dubstep Light");
		bCast.putExtra("track", mCurrentTitle);
		bCast.putExtra("duration", 30);
		bCast.putExtra("unknownduration", true);
		bCast.putExtra("source", "R");
		sendBroadcast(bCast);

		mCurrentTrack = null;
		mCurrentArtist = null;
		mCurrentTitle = null;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			DubstepOnline.myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		// Stopping the player leads to the state listener reporting STOPPED through
		// onLayerIIIStateChanged.
		LayerIIIStreamPlayer.stop();
	}
	
	public void sendMusicUpdateToPebble() {
		Intent i = new Intent("com.getpebble.action.NOW_PLAYING");
		i.putExtra("artist", mCurrentArtist);
		i.putExtra("album", "Dubstep Light");
		i.putExtra("track", mCurrentTitle);
		sendBroadcast(i);
	}
	
	private final void ScrobbleOLFM() {
		//last.fm
		Intent i = new Intent("fm.last.android.metachanged");
		i.putExtra("artist", mCurrentArtist); 
		i.putExtra("album", "Dubstep Light"); 
		i.putExtra("track", mCurrentTitle); 
		sendBroadcast(i);
	}
	
	private final void ScrobbleASLFM() {
		//android scrobbler
		Intent bCast = new Intent("com.adam.aslfms.notify.playstatechanged");
		bCast.putExtra("state", 0);
		bCast.putExtra("app-name", getText(R.string.app_name_pro).toString());
		bCast.putExtra("app-package", "ru.albera.radio");
		bCast.putExtra("artist", mCurrentArtist);
		bCast.putExtra("album", "Dubstep Light");
		bCast.putExtra("track", mCurrentTitle);
		bCast.putExtra("duration", 120);
		bCast.putExtra("source", "R");
		sendBroadcast(bCast);
	}
	
	private final void ScrobbleDroid() {
		Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
		i.putExtra("playing", true);
		i.putExtra("artist", mCurrentArtist);
		i.putExtra("track", mCurrentTitle);
		i.putExtra("source", "R");
		sendBroadcast(i);
	}

	@SuppressLint("NewApi")
	@Override
    public void onDestroy() {
    	// Teardown releases the lock, stops the player, unregisters the receiver, clears
    	// ServiceInterface.mService and leaves the foreground, in that order.
    	if(mPlayingLock == null) throw new RuntimeException("There is no wake lock here! Hmm ...");
    	mPlayingLock.release();
    	
    	stop();
    	
		DubstepOnline.bitmap = null;
		
		unregisterReceiver(mNoisyAudioStreamReceiver);
		
    	ServiceInterface.mService = null;
    	
    	stopForeground(true);
    }

}
