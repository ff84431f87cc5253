/*
 * Keeps one static MediaSession. CreateNewMediaSession must run before the other two methods,
 * because they dereference mMediaSession. DubstepService playback states map onto session states:
 * PLAYING becomes STATE_PLAYING, BUFFERING or CONNECTING becomes STATE_BUFFERING (both keep the
 * session active), and any other state becomes STATE_STOPPED with the session inactive.
 * MediaMetadataBuilder publishes the current artist, title and art.
 */
package ru.ixtelor.dubsteponline.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import ru.ixtelor.dubsteponline.DubstepOnline;
import ru.ixtelor.dubsteponline.service.DubstepService;

public class NewMediaSession {
    public static MediaSession mMediaSession;

    //Playing state
    @SuppressLint("NewApi")
    public static final void SignalPlaybackStateChanged(Object... args) {
        // The varargs form takes the payload of a playback signal. args[0] must be a
        // DubstepService.PlaybackState, or the cast throws.
        DubstepService.PlaybackState new_state = (DubstepService.PlaybackState) args[0];
        PlaybackState.Builder sbuilder;
        if (new_state.equals(DubstepService.PlaybackState.PLAYING)) {
            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }
            // The same flags are set in all three branches, so media buttons and transport
            // controls stay routed to this session while it is stopped too.
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            sbuilder = new PlaybackState.Builder();
            // Position -1 is PlaybackState.PLAYBACK_POSITION_UNKNOWN, which suits a live stream
            // with no seekable position; speed 1 means normal rate.
            sbuilder.setState(PlaybackState.STATE_PLAYING, -1, 1);
            mMediaSession.setPlaybackState(sbuilder.build());

        } else if (new_state.equals(DubstepService.PlaybackState.BUFFERING) || new_state.equals(DubstepService.PlaybackState.CONNECTING)) {
            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            sbuilder = new PlaybackState.Builder();
            sbuilder.setState(PlaybackState.STATE_BUFFERING, -1, 1);
            mMediaSession.setPlaybackState(sbuilder.build());

        } else {
            // Checking isActive first means setActive is called only when the state actually
            // changes.
            if (mMediaSession.isActive()) {
                mMediaSession.setActive(false);
            }
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            sbuilder = new PlaybackState.Builder();
            sbuilder.setState(PlaybackState.STATE_STOPPED, -1, 1);
            mMediaSession.setPlaybackState(sbuilder.build());
        }

    }

    //setup media session, it would be enabled/disabled in event above
    @SuppressLint("NewApi")
    public static void CreateNewMediaSession() {
        // Needs DubstepOnline.context to be set. Each call replaces the session held in
        // mMediaSession.
        mMediaSession = new MediaSession(DubstepOnline.context, "NoiseFM_Session");
    }


    @SuppressLint("NewApi")
    public static final void MediaMetadataBuilder(Bitmap bitmap, String current_artist, String current_title) {
        MediaMetadata.Builder mbuilder = new MediaMetadata.Builder();
        // The artist fills the display title and the title fills the subtitle, so the system shows
        // the artist on the first line.
        mbuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, current_artist);
        mbuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, current_title);
        mbuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, current_artist);
        mbuilder.putString(MediaMetadata.METADATA_KEY_TITLE, current_title);
        mbuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
        mMediaSession.setMetadata(mbuilder.build());
    }
}
