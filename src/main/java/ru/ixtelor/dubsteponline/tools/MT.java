/*
 * Gives two posting queues. One runs tasks on the main looper. The other runs tasks on a single
 * "ArtQueue" HandlerThread, started once when the class loads, so art tasks run one at a time in
 * posting order off the UI thread.
 */
package ru.ixtelor.dubsteponline.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Multithreading helper
 */
public class MT {

    //Posts Runnable object to UI thread
    private static Handler mUI_Queue = new Handler(Looper.getMainLooper());

    //Used to handle the art updates
    private static Handler mArtQueue = null;

    static {
        //Initialize art queue
        HandlerThread thread = new HandlerThread("ArtQueue");
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        thread.start();
        mArtQueue = new Handler(thread.getLooper());
    }//static

    //*** MAIN THREAD ***//
    public static void postUI(Runnable task) {
        // A zero delay queues the task behind those already posted.
        mUI_Queue.postDelayed(task, 0);
    }

    public static void postUI(Runnable task, long delay) {
        mUI_Queue.postDelayed(task, delay);
    }

    public static void removeUI(Runnable task) {
        // Removes only copies of this same Runnable that have not run yet; one already running is
        // not stopped.
        mUI_Queue.removeCallbacks(task);
    }

    //*** ART THREAD ***//
    public static void postArt(Runnable task) {
        // Tasks posted here run one after another, so a long art task delays every task queued
        // after it.
        mArtQueue.postDelayed(task, 0);
    }

    public static void postArt(Runnable task, long delay) {
        mArtQueue.postDelayed(task, delay);
    }

    public static void removeArt(Runnable task) {
        mArtQueue.removeCallbacks(task);
    }

}
