/*
 * Pulls MPEG audio frames out of an input stream that may carry text metadata blocks at a fixed
 * byte interval. Each 4-byte header is parsed into the public static h_* fields and a frame size,
 * and the frame is copied into mFrameBytes for the native decoder. All state is static, so only
 * one stream can be handled at a time. prepareForStreamStart (and reset between streams) comes
 * first; readFrame fills mFrameBytes, sendToDecoder passes it to native code, and decodeFrame
 * hands it a SamplesBuffer. Stream reads go through readImpl, which splices out metadata blocks
 * and notifies the listener.
 */
package ru.gartavio.clayer;

import android.util.Log;

import java.io.InputStream;
import java.util.Arrays;

import ru.gartavio.clayer.vis.TimerLine;

public class LayerIIIFrame
{
	private static final String TAG = "LayerIIIFrame";
	
	/**
	 * Sliding 4-byte window holding the candidate header; after each frame it already holds the
	 * next frame's first four bytes.
	 */
	private static final byte[] mHeaderStringBuf = new byte[4];

	/**
	 * Stream bytes consumed since the last metadata block; only counted while mMetadataInterval is
	 * positive.
	 */
	private static int mBytesReaded;
	/**
	 * True until the first frame pair is confirmed; while true, isSyncMark accepts any header with
	 * the 11 sync bits set instead of matching mSyncWord.
	 */
	private static boolean mInitial;
	/**
	 * Whether mHeaderStringBuf already holds the bytes read right after the previous frame, so
	 * readFrame must not read a fresh window.
	 */
	private static boolean mHeaderReady;
	/**
	 * Header bits locked from the first confirmed frame: the sync, version and sample-rate fields,
	 * with the other fields cleared.
	 */
	private static int mSyncWord;
	private static boolean mSyncWordChannels;
	private static InputStream mIS;
	/**
	 * Number of audio bytes between metadata blocks; zero or negative turns metadata splitting
	 * off.
	 */
	private static int mMetadataInterval;
	
	private static LayerIIIStreamPlayer.OnMetaDataListener mMetaDataListener;
	private static String mLastMetaData;
	
	//Bitrate values
	public static final int[][][] mBitrates =
	{{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000,128000, 144000,160000, 176000, 192000, 224000, 256000, 0 },
	  {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,64000, 80000,96000, 112000, 128000, 144000, 160000, 0 },
	  {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,64000, 80000,96000, 112000, 128000, 144000, 160000, 0 }},

	 {{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000,320000, 352000, 384000, 416000, 448000, 0 }, //Layer1
	  {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000,128000, 160000,192000, 224000, 256000, 320000, 384000, 0 }, //Layer2
	  {0, 32000, 40000, 48000, 56000, 64000, 80000, 96000,112000, 128000,160000, 192000, 224000, 256000, 320000, 0 }}, //Layer3

	 {{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000,128000, 144000,160000, 176000, 192000, 224000, 256000, 0 },
	  {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,64000, 80000,96000, 112000, 128000, 144000, 160000, 0 },
	  {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,64000, 80000,96000, 112000, 128000, 144000, 160000, 0 }}};
	
	/**
	 * Milliseconds per 1152-sample frame, indexed by the sample-rate field; for index 0, 1152 *
	 * 1000 / 44100 ≈ 26.12 ms.
	 */
	private static final float[] ms_per_frame_array = {(1152.0f * 1000f) / 44100.0f,
         							(1152.0f * 1000f) / 48000.0f,
         							(1152.0f * 1000f) / 32000.0f};

	//Frequency values
	
	public static final int[][] mFrequencies = {{22050, 24000, 16000, 1}, //MPEG2
										{44100, 48000, 32000, 1}, //MPEG1
										{11025, 12000, 8000, 1} //MPEG2.5
										};
	
	/**
	 * Values of the two-bit sample-rate field; they index the columns of mFrequencies and the
	 * entries of ms_per_frame_array.
	 */
	public static final int FOURTYFOUR_POINT_ONE = 0;
	public static final int FOURTYEIGHT = 1;
	public static final int THIRTYTWO = 2;
	
	// MODE values
	
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;
	
	// END - Mode values
	
	public static final byte[] mFrameBytes = new byte[1736];

	///////////// Header values - valid for header decoding functions ////////////////
	
	public static int h_version;
	public static int h_layer;
	public static int h_protection_bit;
	public static int h_bitrate_index;
	public static int h_sample_frequency;
	public static int h_padding_bit;
	public static int h_mode;
	public static int h_mode_extension;
	public static int h_intensity_stereo_bound;
	public static boolean h_copyright;
	public static boolean h_original;
	/**
	 * Bytes in the frame after its 4-byte header, as set by calculate_framesize; negative when the
	 * bitrate index yields no size.
	 */
	public static int mFramesize;
	public static int h_number_of_subbands;
	public static int h_headerstring;

	///////// END Header values declaration //////////////
	
	public static int mSlots;
	
	public static boolean mFrameReaded;
	
	/**
	 * Five equalizer gains, always sent together with mGain to the native side whenever any one of
	 * them changes.
	 */
	public static final float[] mEQBands = new float[] { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f };
	public static float mGain = 1.0f;
	
    static
    {
    	// Loaded when the class initializes, before any native method here can be called.
    	System.loadLibrary("mpegaudio");
    }
    
    private static final int BUFFER_INT_SIZE = 1736 / 4 - 1;
    
    public static final long FIRST_HEADER_NOT_FOUND = 0x100000000L;

    private static final int SYNC_MASK = 0xFFF80C00;
	
	/**
	 * Starts a new stream: initializes the native decoder, stores the stream and reopens the
	 * generic sync search by setting mInitial. It does not clear header fields or metadata
	 * counters; reset does that.
	 */
	public final static void prepareForStreamStart( InputStream is )
	{
		initDecoder(2);
		
		mIS = is;
		mInitial = true;
	}
	
	/**
	 * Returns parsed header fields, buffers and counters to their start values, turns metadata
	 * splitting off with -1 and calls native clean().
	 */
	public final static void reset()
	{
		h_intensity_stereo_bound = 0;
		h_number_of_subbands = 0;
		h_sample_frequency = 0;
		h_mode = 0;
		h_version = 0;
		h_mode_extension = 0;
		h_padding_bit = 0;
		h_bitrate_index = 0;
		h_protection_bit = 0;
		h_layer = 0;
		h_headerstring = 0;
		h_original = false;
		h_copyright = false;
		
		Arrays.fill( mFrameBytes, (byte)0 );
		Arrays.fill( mHeaderStringBuf, (byte)0 );
		
		mFramesize = 0;
		mSlots = 0;
		mLastMetaData = null;
		
		mInitial = true;
		mFrameReaded = false;
		mHeaderReady = false;
		mSyncWord = 0;
		mSyncWordChannels = false;
		mMetadataInterval = -1;
		mBytesReaded = 0;
		
		clean();
	}
	
	public final static void setMetadataInterval( int interval )
	{
		mMetadataInterval = interval;
	}
	
	/**
	 * Installs the metadata listener; with get_now_if_present it receives the last metadata at
	 * once, if any has been seen.
	 */
	protected final static void setMetaDataListener( LayerIIIStreamPlayer.OnMetaDataListener l, boolean get_now_if_present )
	{
		mMetaDataListener = l;
		
		if ( get_now_if_present && mMetaDataListener != null && mLastMetaData != null )
			mMetaDataListener.onMetaData(mLastMetaData);
	}
	
	protected final static void notifyMetaDataListener()
	{
		if ( mMetaDataListener != null && mLastMetaData != null )
			mMetaDataListener.onMetaData(mLastMetaData);
	}
	
	/**
	 * Reads one metadata block: a length byte counting 16-byte units, then that many bytes of
	 * text. A length byte of 2 reads 32 bytes; a length byte of 0 leaves mLastMetaData unchanged
	 * and notifies no one.
	 */
	private final static void readMetaData() throws Throwable
	{
		int length = readFully() * 16;
		
		if ( length > 0 )
		{
			byte[] buf = new byte[length];
			
			readFully(buf, 0, length);
			
			// Decoded as UTF-8; trim then strips leading and trailing spaces and zero bytes.
			String metadata = new String(buf, "UTF-8");
			
			mLastMetaData = metadata.trim();
			
			Log.d(TAG, "Meta info handled: " + mLastMetaData );

			TimerLine.reset();
			
			if ( mMetaDataListener != null )
				mMetaDataListener.onMetaData(mLastMetaData);
		}
	}
	
	/**
	 * Reads one raw byte without metadata counting; end of stream becomes a RuntimeException
	 * instead of -1.
	 */
	private final static int readFully() throws Throwable
	{
		int b = mIS.read();
		
		if ( b < 0 )
			throw new RuntimeException("readFully failed. Stream corrupted or end reached.");
		
		return b;
	}
	
	/**
	 * Loops until exactly len bytes are read, since one InputStream.read may return fewer; end of
	 * stream throws. With len 0 a single zero-length read is made.
	 */
	private final static void readFully( byte[] buf, int off, int len ) throws Throwable
	{
		int cumm = 0;
		
		do
		{
			int readed = mIS.read(buf, off + cumm, len - cumm);
			
			if ( readed < 0 )
				throw new RuntimeException("readFully failed. Stream corrupted or end reached.");
			
			cumm += readed;
			
		} while ( cumm < len );
	}
	
	/**
	 * Skips exactly amount bytes by repeating InputStream.skip until the total is reached.
	 */
	private final static void skipFully( int amount ) throws Throwable
	{
		int cumm = 0;
		
		do
		{
			int readed = (int) mIS.skip(amount - cumm);
			
			cumm += readed;
			
		} while ( cumm < amount );
	}

	private final static int readImpl() throws Throwable
	{
		if ( mMetadataInterval > 0 )
		{
			if ( mBytesReaded + 1 == mMetadataInterval )
			{
				mBytesReaded = 0;
				
				return readFully();
			}
			else if ( mBytesReaded + 1 > mMetadataInterval )
			{
				mBytesReaded = 1;
				
				return readFully();
			}
			else
				mBytesReaded++;
		}
		
		return readFully();
	}
	
	/**
	 * Reads len stream bytes into buf, removing a metadata block that falls inside them so buf
	 * holds only audio bytes. Example: interval 16000, 15998 counted, len 4: two bytes are read,
	 * the block is consumed, two more bytes follow and the count becomes 2.
	 */
	private final static void readImpl( byte[] buf, int off, int len ) throws Throwable
	{
		if ( mMetadataInterval > 0 )
		{
			// With >=, a block starting right after the last requested byte is consumed now:
			// afterMetadata is 0 and the count restarts at 0.
			if ( mBytesReaded + len >= mMetadataInterval )
			{
				int beforeMetadata = mMetadataInterval - mBytesReaded;
				
				int afterMetadata = len - beforeMetadata;
				
				readFully(buf, off, beforeMetadata);
				
				readMetaData();
				
				readFully(buf, off + beforeMetadata, afterMetadata );
				
				mBytesReaded = afterMetadata;
				
				return;
			}
			else
				mBytesReaded += len;
		}
		
		readFully( buf, off, len );
	}
	
	private final static void skipImpl( int len ) throws Throwable
	{
		if ( mMetadataInterval > 0 )
		{
			if ( mBytesReaded + len >= mMetadataInterval )
			{
				int beforeMetadata = mMetadataInterval - mBytesReaded;
				
				int afterMetadata = len - beforeMetadata;
				
				skipFully(beforeMetadata);
				
				readMetaData();
				
				skipFully(afterMetadata);
			}

			mBytesReaded++;
		}
		
		skipFully(len);
	}
	
	/**
	 * Fills mFrameBytes with one frame and returns only once that frame is followed by a header
	 * passing isSyncMark, which weeds out sync-like patterns inside audio data. If the following
	 * header fails, scanning resumes from those four bytes and the frame just read is overwritten.
	 */
	protected final static void readFrame() throws Throwable
	{
		boolean is_sync;
		
		do
		{
			if ( !mHeaderReady )
				readHeaderString();
			
			// Slides the window one byte at a time until it looks like a header.
			do
			{
				is_sync = isSyncMark( packHeader() );
				
				if ( !is_sync )
					shiftHeaderString();
			}
			while( !is_sync );
			
			readFrameImpl( false );
	
			// Reads the next frame's header now so its validity confirms the current frame;
			// mHeaderReady keeps it for the next call.
			readHeaderString();
			mHeaderReady = true;
			
			is_sync = isSyncMark( packHeader() );
				
			if ( is_sync && mInitial )
			{
				mInitial = false;
				
				// The first confirmed pair locks the sync word; later headers must match its
				// version and sample-rate bits.
				setSyncWord( (packHeader()) & ~0x7F3FF );
			}
		}
		while( !is_sync );
	}
	
	/**
	 * Packs the window big-endian into one int. Bytes are signed, so each shifted value is masked
	 * to its own 8 bits to drop sign extension; bytes FF FB 90 64 give 0xFFFB9064.
	 */
	private final static int packHeader()
	{
		int headerstring = 0;
		
		headerstring |= ((int)mHeaderStringBuf[0] << 24) &~0x00FFFFFF;
		headerstring |= ((int)mHeaderStringBuf[1] << 16) & 0x00FF0000;
		headerstring |= ((int)mHeaderStringBuf[2] << 8) & 0x0000FF00;
		headerstring |= ((int)mHeaderStringBuf[3]) & 0x000000FF;
		
		return headerstring;
	}
	
	private final static int packHeader( int a, int b, int c, int d )
	{
		int headerstring = 0;
		
		headerstring |= (a << 24) &~0x00FFFFFF;
		headerstring |= (b << 16) & 0x00FF0000;
		headerstring |= (c << 8) & 0x0000FF00;
		headerstring |= d & 0x000000FF;
		
		return headerstring;
	}
	
	private final static void readHeaderString() throws Throwable
	{
    	readImpl(mHeaderStringBuf, 0, 4);
	}
	
	/**
	 * Drops the oldest byte and appends one new byte, advancing the search by one stream position.
	 */
	private final static void shiftHeaderString() throws Throwable
	{
		mHeaderStringBuf[0] = mHeaderStringBuf[1];
		mHeaderStringBuf[1] = mHeaderStringBuf[2];
		mHeaderStringBuf[2] = mHeaderStringBuf[3];
		
		readImpl(mHeaderStringBuf, 3, 1);
	}
	
	/**
	 * Looks for the ASCII tag "ID3" starting at offset 0 or 1 of the header window and skips the
	 * tag through skipID3v2.
	 */
	private final static boolean checkID3v2() throws Throwable
	{
		boolean result = false;
		
		if( mHeaderStringBuf[0] == 0x49 && mHeaderStringBuf[1] == 0x44 && mHeaderStringBuf[2] == 0x33 )
		{
			result = true;
			
			skipID3v2(1);
		}
		
		if( mHeaderStringBuf[1] == 0x49 && mHeaderStringBuf[2] == 0x44 && mHeaderStringBuf[3] == 0x33 )
		{
			result = true;
			
			skipID3v2(0);
		}
		
		if(result) Log.e("Frame", "*** ID3v2 present!");
		
		return result;
	}
	
	private final static void skipID3v2( int offset ) throws Throwable
	{
		Log.e("Frame", "Skipping id3 chunk");

		byte[] id3header = new byte[4];
		short preskip = 2;
		
		preskip -= offset;

		skipImpl(preskip);
		readImpl(id3header, 0, 4);
		
		// Each of the four size bytes contributes 7 bits, and 10 is added to the total.
		int id3chunk_size = (id3header[0] << 21 ) + (id3header[1] << 14)
							+ (id3header[2] << 7) + id3header[3] + 10;

		skipImpl(id3chunk_size);
	}
	
    private final static boolean isSyncMark(int header)
    {
    	boolean result = false;
    	
    	// Before lock-in only the top 11 bits must all be set.
    	if ( mInitial )
    		result = (header & ~((1 << 21) - 1)) == (0x7ff << 21);
    	else
    		result = (header & ~0x7F3FF) == mSyncWord && ((header & 0xC0) == 0xC0) == mSyncWordChannels;
    	
    	// Rejects sample-rate index 3, layer bits 00 and version bits 01; index 3 would divide by
    	// the 1 stored in column 3 of mFrequencies, and layer 00 would give h_layer 0.
    	return result && (((header >>> 10) & 3) != 3) && (((header >>> 17) & 3) != 0) && (((header >>> 19) & 3) != 1 );
    }
    
    private final static void setSyncWord( int headerstring )
    {
    	mSyncWord = headerstring & ~0xC0;
    	mSyncWordChannels = (headerstring & 0xC0) == 0xC0;
    }
    
	/**
	 * Copies the header into mFrameBytes[0..3], decodes its fields into the h_* statics, sizes the
	 * frame, then reads (or with skip_frame skips) the mFramesize bytes that follow the header.
	 */
	private final static void readFrameImpl( boolean skip_frame ) throws Throwable
    {
    	mFrameBytes[0] = mHeaderStringBuf[0];
    	mFrameBytes[1] = mHeaderStringBuf[1];
    	mFrameBytes[2] = mHeaderStringBuf[2];
    	mFrameBytes[3] = mHeaderStringBuf[3];
    	
    	h_headerstring = packHeader();

		//Process header string
		
		// MPEG-2.5 headers have bit 20 clear; their row in the tables is 2
		h_version =	((h_headerstring>>>20) & 1) == 0 ? 2 : ((h_headerstring>>>19) & 1);

		h_sample_frequency = (h_headerstring >>> 10) & 3; // sample frequency
		// Layer bits 01, 10, 11 map to layers 3, 2, 1: the subtraction binds before & 3, and (4 -
		// x) & 3 depends only on the low two bits of x. For 0xFFFB9064 the bits are 01, giving 3.
		h_layer = 4-(h_headerstring>>>17) & 3;
		h_protection_bit = ((h_headerstring>>>16) & 0x01);
		h_bitrate_index = ((h_headerstring>>>12) & 0x0F);
		h_padding_bit = ((h_headerstring>>>9) & 0x01);
		h_mode = ((h_headerstring >>> 6) & 0x03);
		h_mode_extension = ((h_headerstring >>> 4) & 0x03);

		// In joint stereo the bound is subband 4, 8, 12 or 16 for mode extension 0 to 3.
		if (h_mode == 1)
			h_intensity_stereo_bound = (h_mode_extension << 2) + 4;
			else h_intensity_stereo_bound = 0;
		
		if (((h_headerstring >>>3 ) & 1)==1)
			h_copyright = true;
		if (((h_headerstring >>> 2) & 1)==1)
			h_original = true;
		
		//Calculate number of subbands (intensity_stereo_bound in case of joint_stereo)
		if (h_layer == 1) 
			h_number_of_subbands = 32;
		else {
			// Per-channel bitrate index: outside single-channel mode, 4 maps to 1 and other
			// indexes drop by 4. Index 9 in stereo at 44.1 kHz gives 5, hence 27 subbands.
			int channel_bitrate = h_bitrate_index;
			// calculate bitrate per channel:
			if (h_mode != 3) {
				if (channel_bitrate == 4) channel_bitrate = 1;
				else channel_bitrate -=4;
			}
			if ((channel_bitrate == 1) || (channel_bitrate == 2)) {
				if (h_sample_frequency == THIRTYTWO) h_number_of_subbands=12;
				else h_number_of_subbands=8;
			} else if ((h_sample_frequency == FOURTYEIGHT) || ((channel_bitrate >=3) && (channel_bitrate <= 5)))
				h_number_of_subbands = 27;
			else h_number_of_subbands = 30;
		}
		if (h_intensity_stereo_bound>h_number_of_subbands)
			h_intensity_stereo_bound = h_number_of_subbands;
	
		calculate_framesize();
    	
    	// Bitrate index 0 or 15 has table entry 0, so the size is at most 1 - 4 and nothing is
    	// read after the header.
    	if ( mFramesize >= 0 )
    	{
    		if ( skip_frame )
    			skipImpl(mFramesize);
    		else
    			readImpl(mFrameBytes, 4, mFramesize);
    	}
    }
	
	public static void traceBytes()
	{
		Log.e(TAG, Integer.toHexString(mFrameBytes[4]) + " / " + Integer.toHexString(mFrameBytes[5]) + " / " + Integer.toHexString(mFrameBytes[6]) + " / " + Integer.toHexString(mFrameBytes[7]) + " / " );
	}
	
	/**
	 * Frame length from bitrate and sample rate, stored minus the 4 header bytes; also sets
	 * mSlots. MPEG-1 Layer III at 128000 bit/s and 44100 Hz without padding: 128000 * 144 / 44100
	 * = 417, stored as 413.
	 */
	private static int calculate_framesize()
	{
		if (h_layer == 1)
		{
			mFramesize = mBitrates[h_version][0][h_bitrate_index] * 12 / mFrequencies[h_version][h_sample_frequency];
			if (h_padding_bit != 0)  mFramesize++;
	     	// one slot is 4 bytes long
	     	
			mFramesize = mFramesize << 2;                //Layer 1
			mSlots = 0;
		}
		else
		{
			// A Layer III frame of MPEG-2 and 2.5 holds 576 samples, half of MPEG-1's 1152
			mFramesize = mBitrates[h_version][h_layer -1][h_bitrate_index] * (h_layer == 3 && h_version != 1 ? 72 : 144) / mFrequencies[h_version][h_sample_frequency];  //Layer 2 & 3
		
			// Padding adds one byte here. For the 417-byte joint-stereo example with protection
			// bit 1, mSlots is 417 - 32 - 0 - 4 = 381.
			if (h_padding_bit != 0) mFramesize++;            //Layer 2 & 3
			//slot calculations: frame size minus side info, CRC and header
	     	mSlots = mFramesize - (h_mode == 3 ? 17 : 32) - (h_protection_bit != 0 ? 0 : 2) - 4;
		}
		
		// The header already sits in the window, so only the remainder is left to read.
		mFramesize -= 4;
		
		return mFramesize;
	}
	
	/**
	 * Valid only after a header is parsed; before that h_layer is 0 and the index becomes -1.
	 */
	public static int bitrate()
	{
		return mBitrates[h_version][h_layer -1][h_bitrate_index];
	}
	
	public final static int frequency()
	{
		return mFrequencies[h_version][h_sample_frequency];
	}
	
	/**
	 * 44.1 kHz uses float division and prints "44.1 kHz"; 48 and 32 kHz use integer division and
	 * print "48 kHz" and "32 kHz".
	 */
	public final static String sample_frequency_string()
	{
		String result = " ";

		switch (h_sample_frequency)
		{
			case FOURTYFOUR_POINT_ONE : result = frequency() / 1000f + " kHz"; break; 
			case FOURTYEIGHT : result = frequency() / 1000 + " kHz"; break;
			case THIRTYTWO : result = frequency() / 1000 + " kHz"; break;
			default:result = "Unknown";break;
		}
		
		return result;
	}
	
	public final static String stereo_mode_string() 
	{
		String result = "Unknown";
		
		switch (h_mode) 
		{
			case STEREO : result = "Stereo"; break;
			case JOINT_STEREO : result = "Joint stereo"; break;
			case DUAL_CHANNEL : result = "Dual channel"; break;
			case SINGLE_CHANNEL : result = "Single channel"; break;
		}
		
		return result;
	}
	
	/**
	 * Indexed by the sample-rate field alone; index 1 gives 1152 * 1000 / 48000 = 24 ms.
	 */
	public final static float ms_per_frame()
	{
		return ms_per_frame_array[h_sample_frequency];
	}
	
	/**
	 * Hands the frame filled by readFrame() to the native readFrame(byte[]); the two share a name,
	 * but only this one takes the buffer.
	 */
	protected final static void sendToDecoder()
	{
		readFrame(mFrameBytes);
	}
	
	protected final static void cleanDecoder()
	{
		clean();
	}
	
	/**
	 * Each band setter stores its value and resends all five bands with the current gain.
	 */
	public final static void adjustEQBand1( float val )
	{
		mEQBands[0] = val;
		
		adjustEQBandsAndGain( mEQBands, mGain );
	}
	
	public final static void adjustEQBand2( float val )
	{
		mEQBands[1] = val;
		
		adjustEQBandsAndGain( mEQBands, mGain );
	}
	
	public final static void adjustEQBand3( float val )
	{
		mEQBands[2] = val;
		
		adjustEQBandsAndGain( mEQBands, mGain );
	}
	
	public final static void adjustEQBand4( float val )
	{
		mEQBands[3] = val;
		
		adjustEQBandsAndGain( mEQBands, mGain );
	}
	
	public final static void adjustEQBand5( float val )
	{
		mEQBands[4] = val;
		
		adjustEQBandsAndGain( mEQBands, mGain );
	}
	
	public final static void adjustGain( float val )
	{
		mGain = val;
		
		adjustEQBandsAndGain( mEQBands, mGain );
	}
	
	/**
	 * Passes the SamplesBuffer's mBuffer and mMonoBuffer arrays to the native decoder.
	 */
	protected final static void decodeFrame( SamplesBuffer sb )
	{
		decodeFrame( sb.mBuffer, sb.mMonoBuffer );
	}
	
	protected native static void decodeFrame( short[] data, short[] monoData );
	protected native static void clean();
	public native static void performEqualization( short[] data );
	protected native static void adjustEQBandsAndGain( float[] bands, float gain );
    private native static void readFrame( byte[] data );
    private native static void initDecoder( int effect_max_length );

}
