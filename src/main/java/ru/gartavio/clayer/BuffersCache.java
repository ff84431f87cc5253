/*
 * Keeps a fixed pool of SamplesBuffer objects, each flagged busy while lent, under one static
 * lock. obtainBuffer lends the first free one, freeBuffer returns it and wakes one waiter, and
 * dropBuffers frees and zeroes the whole pool.
 */
package ru.gartavio.clayer;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.Random;

public class BuffersCache {
	/**
	 * Static, so it holds the size of the last pool built, for every instance.
	 */
	protected static int CACHE_CAPACITY = 0;
	
	private static final Object mOrderSync = new Object();
	
	private SamplesBuffer[] mCache;
	
	protected BuffersCache(int capacity) {
		CACHE_CAPACITY = capacity;
		mCache = new SamplesBuffer[CACHE_CAPACITY];
		for(int i = 0; i < mCache.length; i++)
			mCache[i] = new SamplesBuffer();
		synchronized (mOrderSync) {
			mOrderSync.notify();
		}
	}
	
	public SamplesBuffer obtainBuffer() {
		synchronized (mOrderSync) {
			for(SamplesBuffer buf: mCache)
				if(!buf.mBusy) {
					buf.mBusy = true;
					return buf;
				}
			try {
				// After this wait the method returns null even if a buffer came free, so callers
				// must try again.
				mOrderSync.wait(100);  
			} catch (Throwable E) {}
		}
		return null;
	}
	
	protected void freeBuffer(SamplesBuffer buffer) {
		synchronized (mOrderSync) {
			buffer.mBusy = false;
			mOrderSync.notify();
		}
	}
	
	protected void dropBuffers() {
		Random rnd = new Random(SystemClock.elapsedRealtime());
		int hash = rnd.nextInt();

		synchronized (mOrderSync) {
			for (SamplesBuffer buf : mCache) {
				buf.mBusy = false;
				buf.mBuffersCacheHash = hash;
				Arrays.fill(buf.mBuffer, (short) 0);
				Arrays.fill(buf.mMonoBuffer, (short) 0);
			}
			mOrderSync.notify();
		}
	}
}
