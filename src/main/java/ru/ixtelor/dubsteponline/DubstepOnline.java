/*
 * Runs once when the process starts and wires up what no screen starts by itself: it restores the
 * saved equalizer, registers for media buttons and a remote control client, feeds a media session
 * from playback and track signals on Lollipop and newer, starts an update check, and sets up
 * billing. Shared state lives in public static fields that screens and the service read, such as
 * the ad flags, the billing helper and the current cover. Billing results arrive later through
 * callbacks, so the ad flags start false and change only when setup, the inventory query or a
 * purchase reports.
 */
package ru.ixtelor.dubsteponline;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.android.vending.billing.IabHelper;
import com.google.android.gms.ads.AdView;

import ru.gartavio.clayer.LayerIIIFrame;
import ru.ixtelor.dubsteponline.service.CallsCatcher;
import ru.ixtelor.dubsteponline.service.DubstepService;
import ru.ixtelor.dubsteponline.tools.AlbumArt;
import ru.ixtelor.dubsteponline.tools.ArrayUtils;
import ru.ixtelor.dubsteponline.tools.NewMediaSession;
import ru.ixtelor.dubsteponline.tools.RemoteControlEventReceiver;
import ru.ixtelor.dubsteponline.tools.Signals;
import ru.ixtelor.dubsteponline.tools.UpdateChecker;

/**
 * The application: its start joins the parts that nothing else starts (equalizer restore, call
 * catcher, media buttons, media session, update check and billing).
 */
public class DubstepOnline extends Application {

    /**
     * Set in onCreate; code that reads it before then gets null.
     */
    public static Context context;

    /**
     * Set by the inventory query at startup and by a successful "disable_ads" purchase.
     */
    public static boolean mAdsDisablerPurchased;
    public static boolean mBillingAvailable;
    /**
     * Removed from its parent when the ad-free purchase succeeds; may be null.
     */
    public static AdView mAdsView;

    public static IabHelper mHelper;
    public static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    public static RemoteControlClient myRemoteControlClient;

    /**
     * The current cover, for the media session's metadata.
     */
    public static Bitmap bitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Resources' version and density helpers read mAppContext, so it is set before anything
        // else runs.
        Resources.mAppContext = context;

        // The saved string holds the bands, then the gain; ArrayUtils fills LayerIIIFrame.mEQBands
        // in place and returns the gain. A malformed string is ignored, but bands parsed before
        // the failure keep their new values and the gain is not changed.
        String eq_params = PreferenceManager.getDefaultSharedPreferences(context).getString("eq_params_new", null);
        if (eq_params != null) {
            try {
                LayerIIIFrame.adjustGain(ArrayUtils.deserializeEQParams(eq_params, LayerIIIFrame.mEQBands));
            } catch (Exception e) {}
        }

        new CallsCatcher(context);

        AudioManager audio_manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ComponentName receiver = new ComponentName(this, RemoteControlEventReceiver.class);
        audio_manager.registerMediaButtonEventReceiver(receiver);
        Intent media_button_intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver);
        // Media button presses from the remote control client arrive as a broadcast to
        // RemoteControlEventReceiver.
        myRemoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, media_button_intent, 0));
        audio_manager.registerRemoteControlClient(myRemoteControlClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NewMediaSession.CreateNewMediaSession();
            Signals.addCatcher(this, new Signals.Catcher() {
                @Override
                public void onEvent(int code, Object... args) {
                    switch (code) {
                        case Signals.SIGNAL_PLAYBACK_STATE_CHANGED:
                            NewMediaSession.SignalPlaybackStateChanged(args);
                            break;
                        case Signals.SIGNAL_COVERS_DB_UPDATED:
                            // When the first argument is false, the cover is cleared to null.
                            bitmap = (Boolean) args[0] ? AlbumArt.retrieveArt(new AlbumArt.ArtSource(DubstepService.mCurrentArtist), false, true) : null;
                            // the metadata is built with the new cover below
                        case Signals.SIGNAL_TRACK_NAME_UPDATED:
                            NewMediaSession.MediaMetadataBuilder(bitmap, DubstepService.mCurrentArtist, DubstepService.mCurrentTitle);
                            break;
                    }
                }
            });
        }

        UpdateChecker.checkForUpdates();

        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabHelper.IabResult result, IabHelper.Purchase purchase) {
                if (result.isSuccess() && "disable_ads".equals(purchase.getSku())) {
                    mAdsDisablerPurchased = true;
                    if (mAdsView != null && mAdsView.getParent() != null)
                        ((ViewGroup) mAdsView.getParent()).removeView(mAdsView);
                }
            }
        };
        mHelper = new IabHelper(context);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabHelper.IabResult result) {
                // If setup fails, the inventory is not queried and mAdsDisablerPurchased stays as
                // it was.
                mBillingAvailable = result.isSuccess();
                if (mBillingAvailable)
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabHelper.IabResult result, IabHelper.Inventory inventory) {
                            // Overwrites the flag, so a failed query reads as not purchased.
                            mAdsDisablerPurchased = result.isSuccess() && inventory.hasPurchase("disable_ads");
                        }
                    });
            }
        });
    }
}
