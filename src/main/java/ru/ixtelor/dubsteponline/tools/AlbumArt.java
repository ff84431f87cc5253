package ru.ixtelor.dubsteponline.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Album art utils
 */
public class AlbumArt {

    /**
     * Identifies art by artist name. The cache key is the name's hashCode, so two names with equal
     * hashes share one entry.
     */
    public static class ArtSource {

        private final String mSource;//Song author

        public ArtSource(String track_artist) {
            mSource = track_artist;
        }

        private String getArtSource() {
            return mSource;
        }

        private int getArtUID() {
            return mSource.hashCode();
        }

    }

    /**
     * Returns cached art by provided artist name (if any)
     *
     * @param src                Art source (track artist)
     * @param send_signal        If(true) -> Notify client about it?
     * @param req_if_not_present If(true) -> Request art remotely if not found in the cache
     * @return Found Art :: (null == NOT Found)
     */
    public static Bitmap retrieveArt(ArtSource src,
                                     final boolean send_signal,
                                     boolean req_if_not_present) {
        // No artist means no art. Names containing "Noise FM" are never looked up either.
        if (src.mSource == null) {
            return null;
        }

        if (src.mSource != null) {
            if (src.mSource.indexOf("Noise FM") >= 0) {
                return null;
            }
        }

        // Only the most recent artist is cached. A match returns its bitmap, which is null while
        // its request is pending or after the request failed, and the signal tells which.
        synchronized (mLastArt_Lock) {
            if (src.getArtUID() == mLastArtUID) {
                //Send signal?
                if (send_signal) {
                    Signals.sendSignalASync(Signals.SIGNAL_COVERS_DB_UPDATED, mLastUsedArt != null);
                }
                return mLastUsedArt;
            }
        }

        // Only one request runs at a time. While one is pending, other artists get null and are
        // not queued, and without req_if_not_present nothing is requested or recorded. Starting a
        // request also returns null; the bitmap comes from a later call made after
        // SIGNAL_COVERS_DB_UPDATED.
        synchronized (mLastArt_Lock) {
            if (mPending || !req_if_not_present) {
                return null;
            }
            mPending = true;
            mLastArtUID = src.getArtUID();
            mLastUsedArt = null;
            //Request art
            performArtRequest(src);
        }

        return null;
    }

    /**
     * Runs on the art thread, so requests are made one after another. The signal carries true only
     * when a bitmap was decoded.
     */
    private static void performArtRequest(final ArtSource src) {
        MT.postArt(  new Runnable() {
            public void run() {
                final Bitmap result = performArtRequestImpl(src);
                //Notify result
                synchronized (mLastArt_Lock) {
                    mLastArtUID = src.getArtUID();
                    mLastUsedArt = result;
                    mPending = false;
                    //Send results
                    {
                        Signals.sendSignalASync(Signals.SIGNAL_COVERS_DB_UPDATED, result != null);
                    }

                }
            }
        });
    }

    /**
     * Any failure is logged and gives null, including a missing or non-image Content-Type and
     * running out of memory while decoding.
     */
    private static Bitmap performArtRequestImpl(ArtSource src) {
        InputStream in = null;
        HttpURLConnection conn = null;
        Bitmap bitmap = null;

        try {
            URL url = new URL("http://covers.example/art/getart.php?artist=" + URLEncoder.encode(src.getArtSource(), "UTF-8") + "&file");

            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            //Establish
            conn.getHeaderFields();
            // This header lookup relies on the getHeaderFields() call above, which opens the
            // connection.
            String content_type = conn.getHeaderField("Content-Type");
            {
                in = new BufferedInputStream(conn.getInputStream());
                // getErrorJson reads only from streams that support mark, and BufferedInputStream
                // does.
                in.mark(512);//Mark for json parsing
            }
            if (content_type == null) {
                throw new IOException("Content-Type header is not defined in the response:\n" + getErrorJson(conn, in));
            } else {
                //Check if image?
                if (content_type.indexOf("image") < 0) {
                    throw new IOException("Content-Type '" + content_type + "' (non image/*) is not supported:\n" + getErrorJson(conn, in));
                }
            }

            //Received art
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (OutOfMemoryError oom) {
                Log.w("AlbumArt", "Error while decoding image data: not enough space in RAM");
            }
            if (bitmap == null) {
                throw new RuntimeException("Album art is not available or couldn't be decoded:\n" + getErrorJson(conn, in));
            } else {
                Log.w("AlbumArt", "Album art received: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }

        } catch (Throwable e) {
            Log.w("AlbumArt", "Retrieve art bitmap error", e);
            bitmap = null;
        } finally {
            try {
                in.close();
            } catch (Throwable e) {

            }
            if (conn != null) {
                conn.disconnect();
            }
            in = null;
            conn = null;
        }

        return bitmap;
    }

    /**
     * If possible, then read the json from the connection content and return it in a single line
     */
    private static String getErrorJson(HttpURLConnection conn, InputStream stream) {
        String error;

        try {
            // Any failure here yields a fixed placeholder text. This covers a non-JSON body, an
            // empty first line and a read error.
            if (!stream.markSupported()) {
                error = "Mark is not supported, thus json cannot be read.";
            } else {
                String content_type = conn.getHeaderField("Content-Type");
                if ((content_type != null) && (content_type.indexOf("application/json") >= 0)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    error = reader.readLine();
                    if (error == null || error.length() == 0) {
                        throw new IOException("Json text is empty");
                    }
                } else {
                    throw new IOException("Invalid content_type to get json from");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            error = "No error json available";
        }

        return error;
    }

    /**
     * Guards mLastArtUID, mLastUsedArt and mPending together.
     */
    private static final Object mLastArt_Lock = new Object();

    //Art last received
    private static int mLastArtUID = 0;
    private static Bitmap mLastUsedArt = null;

    //Art request
    private static boolean mPending = false;

}
