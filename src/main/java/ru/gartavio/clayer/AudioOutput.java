/*
 * Plays decoded PCM through a stereo 16-bit 44.1 kHz AudioTrack, fed from a pool of sample buffers
 * by a background Writer thread. open sizes and resets the pool from the buffer-size preference
 * and starts the Writer. The decoder then fills buffers from obtainBuffer and hands them over with
 * write. The Writer keeps playback paused until a full pool is queued, plays until the queue drops
 * below a low-water mark, and reports the fill level to the listener.
 */
package ru.gartavio.clayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.preference.PreferenceManager;

import java.util.Vector;

import ru.gartavio.clayer.vis.OscView;
import ru.gartavio.clayer.vis.TimerLine;
import ru.ixtelor.dubsteponline.Resources;

public class AudioOutput {
	private static final String TAG = "AudioOutput";
	
	private static final int SAMPLE_RATE = 44100;
	private static final int BUFFER_STATE_EMPTY = 1;
	private static final int BUFFER_STATE_FULL = 2;
	
	private final Object mSync = new Object();
	
	private AudioTrack mAudioTrack;
	
	private BuffersCache mCache;	

	/**
	 * Last percentage sent to the listener; -1 means nothing has been handled since open, which
	 * puts the Writer into the buffering state on its first pass.
	 */
	private volatile int mOldBufferPercentage;

	private boolean mOpened;
	
	private LayerIIIStreamPlayer.OnBufferListener mBufferListener;
	
	private Writer mWriter;

	protected final void setBufferListener(LayerIIIStreamPlayer.OnBufferListener listener) {
		mBufferListener = listener;
	}

	public final void open() {
		synchronized (mSync) {
			if(!mOpened) {
				// The preference is milliseconds stored as a string, 3000 by default; with 3000,
				// frames_needed is 3000 / 26.12245 = 114.8, cut to 114 buffers.
				int buffer_size = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(Resources.mAppContext).getString("buffer_size_pref", "3000"));
				// one frame of 1152 samples lasts about 26.12 ms at 44.1 kHz
				int frames_needed = (int) (buffer_size / 26.12245f);
				
				// CACHE_CAPACITY is static and set by the latest BuffersCache, so the pool is
				// rebuilt only when the wanted size changes.
				if(mCache == null || BuffersCache.CACHE_CAPACITY != frames_needed) {
					mCache = new BuffersCache(frames_needed);
				}	
				mCache.dropBuffers();
				
				int audio_buffer_size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, audio_buffer_size, AudioTrack.MODE_STREAM);
				mOldBufferPercentage = -1;
				
				mWriter = new Writer(mAudioTrack);
				mWriter.start();
				mOpened = true;
			}
		}
	}
	
	public final void close() {
		synchronized (mSync) {
			if(mOpened) {
				mWriter.exit();
				if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
					if (mAudioTrack.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
						try {
							mAudioTrack.pause();
						} catch (Throwable e) {
						}
					}
					try {
						mAudioTrack.flush();
					} catch (Throwable e) {
					}
					try {
						mAudioTrack.stop();
					} catch (Throwable e) {
					}
					mAudioTrack.release();
				}
				mAudioTrack = null;

				mWriter = null;

				mOpened = false;
			}
		}
	}
	
	/**
	 * May return null if no buffer came free during the cache's 100 ms wait; mSync stays held
	 * meanwhile, so open and close block too.
	 */
	public final SamplesBuffer obtainBuffer() {
		synchronized (mSync) {
			return mCache.obtainBuffer();
		}
	}
	
	/**
	 * Needs open first, since mWriter is null before it and after close.
	 */
	public final void write(SamplesBuffer buffer) {
		mWriter.post(buffer);
	}

	public final void notifyWriter() {
		if (mWriter != null) {
			mWriter.notifyThread();
		}
	}
	
	private final void dispatchBufferStateChanged(int buffers_present, int state) {
		// With 57 queued of 114 this gives 50; onPercentage fires only when this integer changes.
		int percentage = buffers_present * 100 / BuffersCache.CACHE_CAPACITY;
		
		if(state == BUFFER_STATE_EMPTY && mBufferListener != null) {
			mBufferListener.onBufferEmpty();
		}
		if(mOldBufferPercentage != percentage) {
			mOldBufferPercentage = percentage;
			if(mBufferListener != null) {
				mBufferListener.onPercentage(percentage);
			}
		}
		if(state == BUFFER_STATE_FULL && mBufferListener != null) {
			mBufferListener.onBufferFull();
		}
	}
	
	private static byte[] ShortToByte_Twiddle_Method(short [] input) 
	{ 
	   int index;
	   int iterations = input.length;

	   byte [] buffer = new byte[input.length * 2];

	   int i = 0;
	   int j = 0;
  
	   for(index = 0; index != iterations; ++index)
	   {
		   buffer[j]   = (byte)(input[i] & 0xff); 
		   buffer[j+1] = (byte)((input[i] & 0xff00) >> 8);   

		   ++i;
		   j += 2;
	   }
	   return buffer;
	}
	
	private class Writer extends Thread {
		private AudioTrack mAudioTrack;
		private final Vector<SamplesBuffer> mQueue = new Vector<SamplesBuffer>();

		private boolean mAlive = true;
		private boolean mWriting = true;
		private boolean mNotified;
		
		private Writer(AudioTrack audioTrack) {
			super("Writer");
			mAudioTrack = audioTrack;
		}
		
		private final void post(SamplesBuffer buffer) {
			mQueue.add(buffer);
			notifyThread();
		}

		private final void notifyThread() {
			synchronized (this) {
				mNotified = true;
				try {
					notify();
				} catch (Throwable E) {
				}
			}
		}

		private final void exit() {
			mAlive = false;
			notifyThread();
		}
		
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);

			while (true) {
				if (mWriting && mOldBufferPercentage == -1) {
					// nothing played yet: start in the buffering state
					mOldBufferPercentage = 0;
					dispatchBufferStateChanged(mQueue.size(), BUFFER_STATE_EMPTY);
					if(mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
						mAudioTrack.pause();
					mWriting = false;
				} else while (mQueue.size() > 0 && mAlive) {
					if(!mWriting) {
						// While buffering, each new buffer only updates the percentage; once the
						// queue holds CACHE_CAPACITY buffers the track plays and onBufferFull
						// fires.
						if(mQueue.size() < BuffersCache.CACHE_CAPACITY) {
							dispatchBufferStateChanged(mQueue.size(), 0);
							break;
						}
						
						mWriting = true;
						if(mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
							mAudioTrack.play();

						dispatchBufferStateChanged(mQueue.size(), BUFFER_STATE_FULL);
					}
					
					// Division comes first, so 114 buffers give max(10, 10) = 10 and 300 give 30;
					// below this the track pauses and buffering restarts, but the buffer in hand
					// is still written.
					if(mQueue.size() < Math.max((BuffersCache.CACHE_CAPACITY / 100) * 10, 10)) {
						if(mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
							mAudioTrack.pause();
						if (mOldBufferPercentage >= 0) {
							dispatchBufferStateChanged(mQueue.size(), BUFFER_STATE_EMPTY);
						}
						mWriting = false;
					}
					
					SamplesBuffer buffer = mQueue.remove(0);
					
					OscView.renderOsc(buffer.mMonoBuffer);
					// Equalization changes mBuffer in place, after the oscilloscope has read the
					// mono copy and before write, which blocks in stream mode until the track
					// takes the data.
					LayerIIIFrame.performEqualization(buffer.mBuffer);
					
					try {
						mAudioTrack.write(buffer.mBuffer, 0, buffer.mBuffer.length);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					
					TimerLine.append(LayerIIIFrame.ms_per_frame());
					
					// Freeing only after the write wakes a caller waiting in obtainBuffer.
					mCache.freeBuffer(buffer);
					
					dispatchBufferStateChanged(mQueue.size(), 0);
					
					if(!mAlive) break;
				}

				if (!mAlive) break;
				synchronized (this) {
					try {
						// This wait has no timeout, so only post, notifyThread or exit can wake
						// the thread. A notice that came while the queue was being checked is
						// kept, so it is not lost.
						if (!mNotified) wait();
						mNotified = false;
					} catch (Throwable E) {
					}
				}
				
				if(!mAlive) break;
			}
			// The Writer stops and releases the track it was given once exit ends the loop.
			mAudioTrack.stop();
			mAudioTrack.release();			

			OscView.resetOsc();
			TimerLine.reset();
		}
	}
}
