/*
 * Builds and drives the radio player's main screen. onCreate wires the play, stop, stream, share,
 * save and menu buttons, loads or removes the ad banner, and records a screen view through a
 * lazily created analytics tracker. Playback is started and stopped through ServiceInterface, and
 * the screen reads the service's static fields (current track, artist, playback state) to decide
 * which buttons and cover to show. Later changes arrive as Signals events through the onEvent hook
 * inherited from ModiActivity. These events call the same updateShareButton,
 * updatePlaybackControlls and updateCover helpers that onCreate uses, and visualizer visibility is
 * reread from shared preferences on every onStart.
 */
package ru.ixtelor.dubsteponline.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import ru.albera.radio.R;
import ru.ixtelor.dubsteponline.DubstepOnline;
import ru.ixtelor.dubsteponline.controls.SuperBlur;
import ru.ixtelor.dubsteponline.dialogs.ContextMenu;
import ru.ixtelor.dubsteponline.dialogs.ContextMenu.MenuItem;
import ru.ixtelor.dubsteponline.dialogs.EqDialog;
import ru.ixtelor.dubsteponline.dialogs.PlaylistDialog;
import ru.ixtelor.dubsteponline.dialogs.SleepDialog;
import ru.ixtelor.dubsteponline.service.DubstepService;
import ru.ixtelor.dubsteponline.service.DubstepService.PlaybackState;
import ru.ixtelor.dubsteponline.service.ServiceInterface;
import ru.ixtelor.dubsteponline.tools.AboutDialogCreator;
import ru.ixtelor.dubsteponline.tools.AlbumArt;
import ru.ixtelor.dubsteponline.tools.AlbumArt.ArtSource;
import ru.ixtelor.dubsteponline.tools.Signals;
import ru.ixtelor.dubsteponline.tools.StreamChooser;

public class MainActivity extends ModiActivity {
	/**
	 * Last value read from the "visualPref" preference by getPrefs; true when the preference is
	 * unset.
	 */
	boolean visualizerPreference;
	private static final String TAG = "MainActivity";
    /**
     * Created by onCreateDialog when the progress_bar_type id is requested.
     */
    private ProgressDialog pDialog;
    
    /**
     * Dialog id matched in onCreateDialog.
     */
    private static final int progress_bar_type = 0; 
    
    /**
     * Child 0 is displayed when no cover is available, child 1 once a cover bitmap has been set;
     * updateCover does the switching.
     */
    private ViewSwitcher mCoverSwitcher;
    /**
     * Gets the same bitmap as the cover image, or null whenever the cover is cleared.
     */
    private SuperBlur mBlurredCoverArt;

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * Cache of one tracker per TrackerName, filled on first request by getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    private Tracker tracker;
    
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Returns the cached tracker for the id, creating it on first use. APP_TRACKER is built from
     * PROPERTY_ID, GLOBAL_TRACKER from the global_tracker XML, and any other id, which here means
     * ECOMMERCE_TRACKER, from the ecommerce_tracker XML. Synchronized so two threads asking for
     * the same id at once cannot both create and store a tracker.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = 
        		     (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(PROPERTY_ID)
                     : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker)
                     : analytics.newTracker(R.xml.ecommerce_tracker);
            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// The window pixel format is set before super.onCreate and setContentView build the view
    	// hierarchy.
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    	super.onCreate(savedInstanceState);
    	GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
    	GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        // One app-view hit named MainActivity is sent each time the activity is created, including
        // when a configuration change recreates it.
        tracker = getTracker(TrackerName.APP_TRACKER);
        tracker.setScreenName("MainActivity");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        setContentView(R.layout.main);
    	      
        // While this screen is in front, the hardware volume keys adjust the music stream even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
              
        mCoverSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        mBlurredCoverArt = (SuperBlur) findViewById(R.id.blurred_cover);
        
        // With ad removal bought, the banner is removed from its parent so it takes no layout
        // space. Otherwise an ad is requested and the view is stored in the static
        // DubstepOnline.mAdsView.
        if (DubstepOnline.mAdsDisablerPurchased) { /* remove ad view */
            View ads = findViewById(R.id.adView);
            ViewGroup parent = (ViewGroup)ads.getParent();
            parent.removeView(ads);
        }
        else {
            AdView adView = (AdView) this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            DubstepOnline.mAdsView = adView;
        }
              
        Button play_button = (Button) findViewById(R.id.play_btn);
        Button stop_button = (Button) findViewById(R.id.stop_btn);
        Button stream_switch_button = (Button) findViewById(R.id.stream_btn);
        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        ImageButton save_button = (ImageButton) findViewById(R.id.save_button);
        
        stream_switch_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                StreamChooser.buildDialog(MainActivity.this).show();
            }
        });
        
        share_button.setOnClickListener(new View.OnClickListener() {
            
			@Override
            public void onClick(View view) {
                // Sharing needs a non-empty track title, and a null or empty title shows a toast
                // instead. The shared text is the first string, a space, the title in double
                // quotes, a space, then the second string, for example: first part + " \"Artist -
                // Song\" " + second part.
                if ( !TextUtils.isEmpty(DubstepService.mCurrentTrack) ) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
                        getText(R.string.share_text_first) + " \"" + DubstepService.mCurrentTrack + "\" " + getText(R.string.share_text_second));
                    startActivity(Intent.createChooser(sharingIntent, "Dubstep Light"));
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.share_nothing, Toast.LENGTH_LONG).show();
                }
            }
        });
        
        save_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // The number in each MenuItem is the code the switch below matches on id, not
                // the display position. YouTube appears second but uses 4. Keep the numbers and
                // the cases in step.
                final ContextMenu menu = new ContextMenu(view);
            	menu.put(new MenuItem("Google Play Music", 0));
                menu.put(new MenuItem("YouTube", 4));
                menu.put(new MenuItem("Beatport", 1));
                menu.put(new MenuItem("SoundCloud", 2));
                menu.put(new MenuItem("Amazon", 3));
                menu.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View item_view, int position, long id) {
						// The popup is dismissed before any activity is started, so it is not left
						// on screen when the user comes back.
						menu.dismiss();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// Each case opens a search on a store or site through ACTION_VIEW.
						// Uri.encode escapes the track name so that spaces and ampersands stay
						// inside the query value; for example, "A & B" becomes A%20%26%20B. An id
						// with no matching case builds an intent that is never started.
						switch ((int) id) {
						case 0: {
							intent.setData(Uri.parse("https://market.android.com/search?q="
                                    + Uri.encode(DubstepService.mCurrentTrack) + "&c=music&featured=MUSIC_STORE_SEARCH"));
							startActivity(intent);
						}	
							break;
						case 1: {
                            intent.setData(Uri.parse("http://www.beatport.com/search?query="
                                    + Uri.encode(DubstepService.mCurrentTrack)));
                            startActivity(intent); 
                        }                        
							break;
						case 2: {
                            intent.setData(Uri.parse("http://soundcloud.com/search?q="
                                    + Uri.encode(DubstepService.mCurrentTrack)));
                            startActivity(intent);
                        }                            
							break;
						case 3: {
                            intent.setData(Uri.parse("http://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Ddigital-music&field-keywords="
                                    + Uri.encode(DubstepService.mCurrentTrack)));
                            startActivity(intent);
                        }                            
							break;
						case 4: {
                            intent.setData(Uri.parse("http://www.youtube.com/results?search_query="
                                    + Uri.encode(DubstepService.mCurrentTrack)));
                            startActivity(intent);
                        }                            
							break;
						}
					 }
             });
             // The save button is only visible while a track title is known (see
             // updateShareButton), so these searches normally run with a non-empty name.
             menu.show();
        }
        });
                             
        ImageButton menu_button = (ImageButton) findViewById(R.id.menu_button);
        menu_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                final ContextMenu menu = new ContextMenu(view);
                // As in the save menu, the numbers are switch codes, not positions. The list reads
                // playlist, equalizer, sleep timer, settings, about, exit, and these map to codes
                // 0, 4, 5, 1, 2, 3.
                menu.put(new MenuItem(getText(R.string.playlist_menu).toString(), 0));
                menu.put(new MenuItem(getText(R.string.equalizer).toString(), 4));
                menu.put(new MenuItem(getText(R.string.sleepTimer).toString(), 5));
                menu.put(new MenuItem(getText(R.string.settings).toString(), 1));
                menu.put(new MenuItem(getText(R.string.about_menu).toString(), 2));
                menu.put(new MenuItem(getText(R.string.exit_menu).toString(), 3));
                menu.setOnItemClickListener(new OnItemClickListener() {
                    @Override
					public void onItemClick(AdapterView<?> parent, View item_view, int position, long id) {
						menu.dismiss();
						switch ((int) id) {
						case 0: {
							// The playlist dialog is only built when there is a connected active
							// network; otherwise a toast is shown.
							ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                            if (activeNetwork != null && activeNetwork.isConnected()) {
                                new PlaylistDialog(MainActivity.this);
                            }
                            else {
                                Toast.makeText(MainActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                            }
						}	
							break;
						case 1: {
                            Intent settingsActivity = new Intent(getBaseContext(),
                                    Preferences.class);
                            startActivity(settingsActivity);
                        }                        
							break;
						case 2: 
                            AboutDialogCreator.buildDialog(MainActivity.this).show();
							break;
						case 3: {
                            // Exit finishes the activity and stops the playback service. It then
                            // kills the whole process 500 ms later from a runnable posted to the
                            // main thread, which gives the finish and the service stop time to be
                            // processed first. Anything else still running in the process ends
                            // with it.
                            MainActivity.this.finish();
                            stopService(new Intent(MainActivity.this, DubstepService.class));
							mCoverSwitcher.postDelayed(new Runnable() {
                                
                                @Override
                                public void run() {
                                    android.os.Process.killProcess(
                                            android.os.Process.myPid() );
                                }
                            }, 500);                          
                        }
                            
							break;
						case 4: 
							EqDialog.show(MainActivity.this);
							break;
						case 5: {
							SleepDialog.show(MainActivity.this);
						}	
							break;
						}
  				 	}
                });
            	menu.show();
            }
        });
        
        play_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Play is only attempted when the system reports a connected active network.
                // getActiveNetworkInfo returns null when there is none, and the null check covers
                // that case.
                ConnectivityManager conMgr = (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    ServiceInterface.play(MainActivity.this);
                }
                else {
                    Toast.makeText(MainActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
            }
        });
        
        stop_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                ServiceInterface.stop(MainActivity.this);
                // A stop by the user also resets the sleep timer.
                SleepDialog.resetSleepTimer();
            }
        });
      
        // The activity can be created while the service is already playing, so the buttons and
        // cover are synced with the service's static state here rather than waiting for the next
        // signal. The cover is only loaded when the state is PLAYING.
        updateShareButton();
        updatePlaybackControlls(DubstepService.mPlaybackState);
        if (DubstepService.mPlaybackState == PlaybackState.PLAYING) {
            updateCover(false, true);
        }      
    }
    
    /**
     * A track title that is null or empty hides both the share and save buttons, and any non-empty
     * title shows both.
     */
    private void updateShareButton() {
        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        ImageButton save_button = (ImageButton) findViewById(R.id.save_button);
        share_button.setVisibility(TextUtils.isEmpty(DubstepService.mCurrentTrack) ? View.GONE : View.VISIBLE);
        save_button.setVisibility(!TextUtils.isEmpty(DubstepService.mCurrentTrack) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * The share and save buttons are refreshed as well. Play is visible only in STOPPED, and every
     * other state shows stop instead, so exactly one of the two is on screen. state must not be
     * null, because equals is called on it.
     */
    private void updatePlaybackControlls(PlaybackState state) {
        updateShareButton();
        Button play_button = (Button) findViewById(R.id.play_btn);
        Button stop_button = (Button) findViewById(R.id.stop_btn);
        play_button.setVisibility(state.equals(PlaybackState.STOPPED) ? View.VISIBLE : View.GONE);
        stop_button.setVisibility(state.equals(PlaybackState.STOPPED) ? View.GONE : View.VISIBLE);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case progress_bar_type: 
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Downloading to Music/Dubstep Light/");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(true);
            pDialog.show();
            return pDialog;
        default:
            return null;
        }
    }
        
    /**
     * When force_clear is true, both images are emptied and child 0 is shown without any art
     * lookup. Otherwise the cover for DubstepService.mCurrentArtist is fetched through AlbumArt. A
     * hit fills both images and shows child 1, and a miss clears them and shows child 0.
     */
    private void updateCover(boolean force_clear, boolean show_instantly) {
                
        ImageView cover_holder = (ImageView) findViewById(R.id.cover_art);
        
        if (force_clear) {
            if (mCoverSwitcher.getDisplayedChild() != 0) {
            	mCoverSwitcher.setDisplayedChild(0);
            }
            cover_holder.setImageDrawable(null); 
            mBlurredCoverArt.setSource(null);
        }
        else {
            Bitmap cover_art = AlbumArt.retrieveArt(new ArtSource(DubstepService.mCurrentArtist), false, true);
            if (cover_art != null) {
                // Halving the bitmap density makes the drawable's intrinsic size twice its pixel
                // size. On a 480 dpi screen, a 300-pixel cover gets density 240 and is laid out as
                // 600 pixels.
                cover_art.setDensity(DubstepOnline.context.getResources().getDisplayMetrics().densityDpi / 2);
                cover_holder.setImageBitmap(cover_art);
                mBlurredCoverArt.setSource(cover_art);
                mCoverSwitcher.setDisplayedChild(1);
            }
            else {
                cover_holder.setImageDrawable(null);
            	mBlurredCoverArt.setSource(null);
                mCoverSwitcher.setDisplayedChild(0);
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Preferences are reread in onStart rather than onCreate, so a visualizer setting changed
        // in Preferences takes effect as soon as this screen is visible again.
        getPrefs();
    }
    
    @Override
    public void onStop() {
      super.onStop();
    }
    
    private void getPrefs() {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        visualizerPreference = appSharedPrefs.getBoolean("visualPref", true);
        // GONE rather than INVISIBLE, so a hidden osc_view also gives up its layout space.
        findViewById(R.id.osc_view).setVisibility(visualizerPreference ? View.VISIBLE : View.GONE);
    }
        
    /**
     * SIGNAL_PLAYBACK_STATE_CHANGED carries a PlaybackState in args[0], and a stop also clears
     * the cover. SIGNAL_COVERS_DB_UPDATED carries a Boolean success in args[0]: failure clears the
     * cover and success reloads it. A null there would fail on unboxing.
     * SIGNAL_TRACK_NAME_UPDATED refreshes the share and save buttons.
     */
    @Override
    protected void onEvent(int code, Object... args) {
        switch (code) {
            case Signals.SIGNAL_PLAYBACK_STATE_CHANGED: {
                PlaybackState playback_state = (PlaybackState) args[0];
                updatePlaybackControlls(playback_state);
                // A stop clears the cover right away. Other states leave the current cover in
                // place until a covers update arrives.
                if (playback_state.equals(PlaybackState.STOPPED)) {
                    updateCover(true, false);
                }
            }
                break;
            case Signals.SIGNAL_COVERS_DB_UPDATED: {
            	boolean success = (Boolean) args[0];
                updateCover(!success, false);
            }
                break;
            case Signals.SIGNAL_TRACK_NAME_UPDATED: {
                updateShareButton();
            }
                break;
            // Any other signal code is ignored by this screen.
            default:
            	/* do nothing */
        }
    }
    
}
