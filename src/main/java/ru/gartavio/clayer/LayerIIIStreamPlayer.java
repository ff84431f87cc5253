/*
 * Streams MP3 audio over HTTP and runs one process-wide playback session through static state
 * guarded by the class lock. play() moves STOPPED to CONNECTING and starts a Starter thread, which
 * opens the connection and checks the response. Unless stopped meanwhile, the Starter hands the
 * stream to LayerIIIFrame and starts a Player thread, moving to BUFFERING. The Player reads,
 * decodes and writes frames into the shared AudioOutput, whose buffer callbacks switch between
 * BUFFERING and PLAYING. stop() or any connection or decoding error tears everything down through
 * stopPlayer and returns to STOPPED, and errors also reach the error listener; TrackInfo splits
 * stream metadata into artist and title.
 */
package ru.gartavio.clayer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ixtelor.dubsteponline.Resources;

public class LayerIIIStreamPlayer
{
    /**
     * Codes passed to OnErrorListener.onError: this one for failures while the Starter connects
     * and checks the stream, the next for failures in the Player once streaming.
     */
    public static final int ERROR_CANT_CONNECT = 0;
    public static final int ERROR_CONNECTION_FAILURE = 1;

    public static enum State
    {
        STOPPED,
        CONNECTING,
        BUFFERING,
        PLAYING;
    }

    /**
     * One output shared by every session: launchPlayer opens it, stopPlayer closes it, and its
     * buffer callbacks drive the BUFFERING and PLAYING states.
     */
    private static final AudioOutput mOutput = new AudioOutput();
    private static String mStreamURL;
    private static HttpURLConnection mConnection;
    private static InputStream mInput;
    private static Starter mStarter;
    private static Player mPlayer;

    static
    {
        // The output's buffer events are filtered by the current state before they reach the
        // user's listener, so events outside a live session are dropped or, for an empty buffer,
        // turned into a state change.
        mOutput.setBufferListener(new OnBufferListener() {

            // Percentages pass through only while streaming; they read the state without the class
            // lock because they change nothing.
            public void onPercentage(int percentage) {
                if (mState.equals(State.PLAYING) || mState.equals(State.BUFFERING))
                    if (mBufferListener != null)
                        mBufferListener.onPercentage(percentage);
            }

            public void onBufferEmpty() {
                // An empty buffer during CONNECTING also moves the state to BUFFERING. The check
                // and the change hold the class lock, so a stop cannot come between them.
                synchronized (LayerIIIStreamPlayer.class) {
                    if (mState.equals(State.PLAYING) || mState.equals(State.CONNECTING)) {
                        setState(State.BUFFERING);
                        if (mBufferListener != null)
                            mBufferListener.onBufferEmpty();
                    }
                }
            }

            // A full buffer ends buffering: BUFFERING becomes PLAYING, and a full buffer in any
            // other state is ignored.
            public void onBufferFull() {
                synchronized (LayerIIIStreamPlayer.class) {
                    if (mState.equals(State.BUFFERING)) {
                        setState(State.PLAYING);
                        if (mBufferListener != null)
                            mBufferListener.onBufferFull();
                    }
                }
            }
        });
    }

    private static OnBufferListener mBufferListener;
    private static OnStateListener mStateListener;
    private static OnErrorListener mErrorListener;

    private static State mState = State.STOPPED;

    /**
     * The Starter reads the URL when it runs, so a change takes effect on the next play(), not on
     * a running session.
     */
    public static final synchronized void setSourceURL(String stream_url) {
        mStreamURL = stream_url;
    }

    public static final void setBufferListener(OnBufferListener listener) {
        mBufferListener = listener;
    }

    public static final void setMetaDataListener(OnMetaDataListener listener, boolean get_now_if_present) {
        LayerIIIFrame.setMetaDataListener(listener, get_now_if_present);
    }

    public static final void setStateListener(OnStateListener listener) {
        mStateListener = listener;
    }

    public static final void setErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public static final void notifyMetaDataListener() {
        LayerIIIFrame.notifyMetaDataListener();
    }

    /**
     * Callers hold the class lock, so the state listener runs under it and on whichever thread
     * changed the state: the caller of play or stop, the Starter, the Player, or the thread
     * delivering buffer events.
     */
    private static final void setState(State state) {
        mState = state;
        if (mStateListener != null)
            mStateListener.onStateChanged(mState);
    }

    public static final synchronized State getState() {
        return mState;
    }

    public static final synchronized boolean isConnecting() {
        return mState.equals(State.CONNECTING);
    }

    public static final synchronized boolean isBuffering() {
        return mState.equals(State.BUFFERING);
    }

    public static final synchronized boolean isPlaying() {
        return mState.equals(State.PLAYING);
    }

    public static final synchronized boolean isStopped() {
        return mState.equals(State.STOPPED);
    }

    /**
     * Only a stopped player starts; calls while connecting, buffering or playing are ignored, so
     * repeated calls never open a second connection.
     */
    public static final synchronized void play() {
        if (isStopped()) {
            setState(State.CONNECTING);
            mStarter = new Starter();
            mStarter.start();
        }
    }

    public static final synchronized void stop() {
        if (!isStopped())
            stopPlayer();
    }

    /**
     * Runs on the Starter thread under the class lock, after mInput is set. The frame reader gets
     * the stream and the metadata interval before the Player thread starts reading, and the output
     * is opened before the Player can write to it; BUFFERING comes last because the output has no
     * data yet.
     */
    private static final synchronized void launchPlayer(int md_interval, HttpURLConnection connection) {
        LayerIIIFrame.prepareForStreamStart(mInput);
        LayerIIIFrame.setMetadataInterval(md_interval);
        mOutput.open();
        mPlayer = new Player("Player thread", connection);
        mPlayer.start();
        setState(State.BUFFERING);
    }

    /**
     * The state goes to STOPPED first, so an error report that takes the lock after this finds
     * STOPPED and is dropped. The threads are told to exit before the input is closed, so the read
     * failure that the close causes in the Player is not reported.
     */
    private static final synchronized void stopPlayer() {
        setState(State.STOPPED);
        if (mPlayer != null)
            mPlayer.exit();
        if (mStarter != null)
            mStarter.exit();
        mOutput.close();
        // Close failures are ignored because the session is ending; the Player disconnects its own
        // connection when it finishes.
        if (mInput != null) try {
            mInput.close();
        } catch (Throwable t) {
            //Ignore...
        }
        mInput = null;
        LayerIIIFrame.reset();
    }

    /**
     * Reports only errors from a running session: the first error stops it, so later errors from
     * the same session find STOPPED and neither stop nor notify again.
     */
    private static final synchronized void dispatchErrorHandled(int code, Throwable t) {
        if (!mState.equals(State.STOPPED)) {
            stopPlayer();
            Log.e("LayerIIIStreamPlayer", "Error occured: "+code, t);
            if (mErrorListener != null)
                mErrorListener.onError(code);
        }
    }

    private static class Starter extends Thread
    {
        /**
         * Cleared by exit(), which only stopPlayer calls, under the class lock; the launch check
         * below reads it under the same lock.
         */
        private boolean mAlive = true;

        private void exit() {
            mAlive = false;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            // This start's own connection and stream: a stopped start may still be connecting
            // while a later one runs, so neither is shared until the launch.
            HttpURLConnection connection = null;
            try {
                // A null or malformed URL throws here, and the catch below reports it as
                // ERROR_CANT_CONNECT.
                URL url = new URL(mStreamURL);
                connection = (HttpURLConnection) url.openConnection();
                String used_user_agent = "NoiseFM-PRO/v." + Resources.getVersionName() + "/Android " + Build.VERSION.RELEASE + "/" + Build.BRAND + "/" + Build.MODEL;
                connection.setRequestProperty("User-Agent", used_user_agent);
                // Asks the server, by the ICY streaming convention, to interleave metadata blocks
                // with the audio; the interval comes back in the icy-metaint header.
                connection.addRequestProperty("Icy-MetaData", "1");
                // Connecting may take up to 9 s. The 15 s read timeout also applies to reads from
                // this connection's input stream while the Player streams, so a stall that long
                // ends in an error.
                connection.setConnectTimeout(9000);
                connection.setReadTimeout(15000);
                connection.connect();
                // Any status other than 200 fails the start through the catch below.
                int response_code = connection.getResponseCode();
                if (response_code != HttpURLConnection.HTTP_OK)
                    throw new RuntimeException("Stream is not accessible: HTTP " + response_code);
                Map<String, List<String>> map = connection.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : map.entrySet())
                    Log.v("LayerIIIStreamPlayer:Response", "Entry: " + entry.getKey() + "='" + resolveHeaderValue(entry.getValue()) + "'");
                // Any content type starting with "audio" is accepted, whatever its subtype. A
                // missing Content-Type header makes getHeaderField return null, so the trim throws
                // and the start fails as ERROR_CANT_CONNECT.
                String content_type = connection.getHeaderField("Content-Type").trim().toLowerCase();
                if (!content_type.startsWith("audio") && !content_type.equals("audio/mpeg") &&
                    !content_type.equals("audio/x-mpeg") && !content_type.equals("audio/mp3") &&
                    !content_type.equals("audio/x-mp3") && !content_type.equals("audio/mpeg3") &&
                    !content_type.equals("audio/x-mpeg3") && !content_type.equals("audio/mpg") &&
                    !content_type.equals("audio/x-mpg") && !content_type.equals("audio/x-mpegaudio")) {
                    throw new RuntimeException("Stream is not an mpeg stream: " + mStreamURL);
                }
                // Stays -1 when the header is absent or not a number; the parse failure is
                // swallowed, so a missing header does not fail the start.
                int md_interval = -1;
                try {
                    md_interval = Integer.parseInt(connection.getHeaderField("icy-metaint"));
                } catch (Throwable t) {
                    //Ignore...
                }
                InputStream input = connection.getInputStream();
                // If stop was called while connecting, the player is not launched and the
                // connection is closed. The check holds the class lock, so a stop cannot come
                // between it and the launch.
                synchronized (LayerIIIStreamPlayer.class) {
                    if (mAlive) {
                        mConnection = connection;
                        mInput = input;
                        launchPlayer(md_interval, connection);
                    } else
                        connection.disconnect();
                }
            } catch (Throwable t) {
                // Only this start's own connection is disconnected; the error then goes through
                // dispatchErrorHandled, which ignores it when the state is already STOPPED.
                if (connection != null)
                    connection.disconnect();
                dispatchErrorHandled(ERROR_CANT_CONNECT, t);
            }
            mAlive = false;
        }
    }

    private static class Player extends Thread
    {
        /**
         * Volatile because exit() is called on another thread while run() polls the flag without a
         * lock.
         */
        private volatile boolean mAlive = true;
        // The connection its Starter opened, not a later start's.
        private final HttpURLConnection mPlayerConnection;

        private Player(String name, HttpURLConnection connection) {
            super(name);
            mPlayerConnection = connection;
        }

        private void exit() {
            mAlive = false;
        }

        @Override
        public void run() {
            SamplesBuffer buffer = null;
            try {
                // The loop ends only through exit, which breaks after decoding, or through an
                // exception from reading, decoding or writing.
                while (true)
                {
                    LayerIIIFrame.readFrame();
                    LayerIIIFrame.sendToDecoder();
                    // Polls until the output hands out a free buffer, giving up once exit is
                    // called; the frame is still decoded, and the check below then breaks before
                    // anything is written.
                    while ((buffer == null) && mAlive)
                        buffer = mOutput.obtainBuffer();
                    LayerIIIFrame.decodeFrame(buffer);
                    if (!mAlive) break;
                    mOutput.write(buffer);
                    buffer = null;
                }
                mAlive = false;
            } catch (Throwable t) {
                // After exit the error comes from the stop, and the state may already belong to
                // a new start, so it is not reported.
                if (mAlive)
                    dispatchErrorHandled(ERROR_CONNECTION_FAILURE, t);
            }
            // The player's connection is disconnected whenever the Player ends, whether normally
            // or by error.
            try {
                mPlayerConnection.disconnect();
            } catch (Throwable t) {
                //Ignore...
            }
        }
    }

    /**
     * Joins a header's values with ';' for logging, so ["a", "b"] gives "a;b", and returns marker
     * strings for a null or empty list.
     */
    private static String resolveHeaderValue(List<String> values) {
        if (values == null)
            return "NULL";
        if (values.size() == 0)
            return "ZERO_SIZE";
        StringBuilder buf = new StringBuilder();
        for (String val : values)
            buf.append(val).append(';');
        if (buf.length() > 0)
            buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }

    public static interface OnBufferListener
    {
        public void onBufferFull();
        public void onBufferEmpty();
        public void onPercentage(int percentage);
    }

    public static interface OnMetaDataListener
    {
        public void onMetaData(String metaData);
    }

    public static interface OnStateListener
    {
        public void onStateChanged(State state);
    }

    public static interface OnErrorListener
    {
        public void onError(int code);
    }

    /**
     * Splits the first StreamTitle='...' entry of an ICY metadata line into artist and title,
     * using "Unknown" for any part it cannot find.
     */
    public static class TrackInfo
    {
        /**
         * The non-greedy group stops at the first "';", so for "StreamTitle='A -
         * B';StreamUrl='x';" group 2 is "A - B".
         */
        private static final Pattern METADATA_ENTRY_PATTERN = Pattern.compile("(StreamTitle)=\\'(.{0,}?)\\';");

        private String mArtist;
        private String mTitle;

        public TrackInfo(String meta_data_line) {
            if (meta_data_line == null || meta_data_line.trim().length() == 0) {
                mArtist = "Unknown";
                mTitle = "Unknown";
            } else {
                String stream_title = null;
                Matcher m = METADATA_ENTRY_PATTERN.matcher(meta_data_line);
                if (m.find())
                    stream_title = m.group(2);
                if (stream_title == null || stream_title.trim().length() <= 0) {
                    mArtist = "Unknown";
                    mTitle = "Unknown";
                    return;
                }
                // Splits on " - " when it appears after index 0, and otherwise on the first space.
                // "Artist - Song" gives Artist and Song, and "Artist Song Name" gives Artist and
                // "Song Name". "Single", or a title that starts with the delimiter, gives Unknown
                // for both.
                String used_delimiter = " - ";
                int separator_idx = stream_title.indexOf(used_delimiter);
                if (separator_idx <= 0) {
                    used_delimiter = " ";
                    separator_idx = stream_title.indexOf(used_delimiter);
                }
                if (separator_idx <= 0) {
                    mArtist = "Unknown";
                    mTitle = "Unknown";
                    return;
                }
                mArtist = stream_title.substring(0, separator_idx).trim();
                mTitle = stream_title.substring(separator_idx + used_delimiter.length()).trim();
                // A part that trims to empty becomes Unknown, so "Artist - " gives artist Artist
                // and title Unknown.
                if (mArtist.length() == 0)
                    mArtist = "Unknown";
                if (mTitle.length() == 0)
                    mTitle = "Unknown";
            }
        }

        /**
         * The result is always "artist - title", for example "Unknown - Unknown" when nothing was
         * parsed.
         */
        public final String forDisplay() {
            return mArtist + " - " + mTitle;
        }

        public final String getArtist() {
            return mArtist;
        }

        public final String getTitle() {
            return mTitle;
        }
    }
}
