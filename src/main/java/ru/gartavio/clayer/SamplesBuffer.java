/*
 * Holds a fixed-size sample array and a half-size mono array, sized for the largest MP3 frame,
 * that can be copied wholesale from one instance to another.
 */
package ru.gartavio.clayer;

public class SamplesBuffer
{
    public static final int BUFFERSIZE = 2304; //Usually MP3 layer 3 frame is no more than 2304 samples
    public static final int MONO_BUFFERSIZE = BUFFERSIZE / 2;

    public int mBuffersCacheHash;

    protected boolean mBusy = false;
    protected short[] mBuffer = new short[BUFFERSIZE];
    protected short[] mMonoBuffer = new short[MONO_BUFFERSIZE];

    protected SamplesBuffer() {/*Ignore...*/}

    /**
     * Copies the source's full arrays, so both buffers must keep the standard sizes.
     */
    public void copySamplesFrom(SamplesBuffer buffer) {
        System.arraycopy(buffer.mBuffer, 0, mBuffer, 0, buffer.mBuffer.length);
        System.arraycopy(buffer.mMonoBuffer, 0, mMonoBuffer, 0, buffer.mMonoBuffer.length);
    }
}
