/*
 * Fetches a page with an HTTP GET on a new background thread and passes the UTF-8 body, or null on
 * any failure, to a listener. Each request uses its own DefaultHttpClient, which is shut down when
 * the request ends.
 */
package ru.ixtelor.dubsteponline.tools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpDownloader {


    public static interface OnResultListener {
        public void onResult(String text);
    }

    /**
     * The lock covers only creating and starting the thread, so several requests can run at once.
     * onResult is called on the worker thread, not the UI thread.
     */
    public static synchronized void getPage(final String url, final OnResultListener result_listener) {
        //Request runs on its own low-priority thread
        Thread t = new Thread() {
            public void run() {
                String result = performRequest(url);
                result_listener.onResult(result);
            }
        };
        // Minimum priority keeps downloads from competing with playback and UI threads.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();


    }

    /**
     * Returns null when the status is not 200 OK or when any exception is thrown, because result
     * is assigned only after the body has been read.
     */
    private static final String performRequest(String url) {
        String result = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();

        try {
            httpclient.setCookieStore(null);

            HttpGet request = new HttpGet(url);
            HttpResponse response = httpclient.execute(request);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Thrown so the catch below handles a bad status like any other failure, leaving
                // result null.
                throw new RuntimeException("Can't get access to: " + url);
            }

            HttpEntity entity = response.getEntity();
            // Decodes as UTF-8 whatever charset the response declares.
            result = new String(EntityUtils.toByteArray(entity), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the connection, also one whose error response was not read.
            httpclient.getConnectionManager().shutdown();
        }

        return result;
    }

}
