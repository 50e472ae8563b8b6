/*
 * Plays raw PCM bytes through an AudioTrack on the music stream. The constructor maps sample rate,
 * channel count and bit depth to track settings, and it uses the minimum buffer size as the
 * largest write. play() starts the track, and writeSamples hands the bytes to a low-priority
 * thread that writes them chunk by chunk, then releases the track. stop, pause and release set a
 * shared volatile flag that the writer checks before each chunk, and release also frees the track.
 */
package com.pelvotia.gamelib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class GGESound {

	private volatile AudioTrack mAudioTrack;
	
	/**
	 * The minimum buffer size in bytes. It is both the track's buffer size and the largest chunk
	 * written in one call.
	 */
	private int mMinBufferSize;
	/**
	 * Bytes divided by bytes per sample. For example, a 4096-byte buffer at 16-bit gives 2048.
	 * play() uses this as the loop end point.
	 */
	private int mFrameCount;
	
	/**
	 * Never set to true, so the track is always created in stream mode and
	 * writeSamples always uses the writer thread.
	 */
	private boolean mLoops = false;

	/**
	 * Starts true, and the writer loop quits as soon as it sees true. play() must therefore run
	 * before writeSamples, or the thread exits at once and releases the track.
	 */
	private volatile boolean mIsStoped;
	
	private Thread mThread;
	
	private static final int MAX_INSTANCE_COUNT = 7;
	
	/**
	 * Shared by all instances and counts releases. The post-increment compares the old value, so
	 * old values 0 to 7 pass, and the ninth release runs System.gc() and resets the count.
	 */
	private static int mInstanceCount = 0;
	
	public GGESound(int nSampleRate, int nChannels, int nBitsPerSample,
			int nBufferSize, boolean bLoops) {
		
		// Any depth other than 16 is treated as 8-bit.
		int bitsPerSample = (nBitsPerSample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		int channels = (nChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
				
		mMinBufferSize = AudioTrack.getMinBufferSize(nSampleRate, channels, bitsPerSample);
		
		mFrameCount = mMinBufferSize / ((nBitsPerSample == 16) ? 2 : 1);
		
		mAudioTrack = createTrack(nSampleRate, nChannels, nBitsPerSample);
		
		mIsStoped = true;
		
		mThread = null;
	}
	
	private AudioTrack createTrack(int nSampleRate, int nChannels, int nBitsPerSample) {
	
	int bitsPerSample = (nBitsPerSample == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
	int channels = (nChannels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		AudioTrack track = null;
		
		try {
			
			// If construction throws, null is returned, which is why every method checks
			// mAudioTrack for null.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, channels, bitsPerSample, mMinBufferSize, (mLoops == false) ? AudioTrack.MODE_STREAM : AudioTrack.MODE_STATIC);
		}
		catch (Exception e) {
			
		}
		return track;
	}
			
	/**
	 * Each call starts a new writer thread and replaces mThread. When that thread finishes it
	 * releases the track, so later calls do nothing. The thread keeps its own reference, since
	 * release() on another thread clears the field.
	 */
	public void writeSamples(final byte audioData[], final int nSize) {
		
		if (mAudioTrack != null) {
			
			if (mLoops == false) {
				
				final AudioTrack track = mAudioTrack;
				Runnable runnable = new Runnable() {
		            public void run() {
		            	
		            	/*
		            	 * set the lowest priority for the writer thread
		            	 * */
		            	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		            	
		            	int result = 0;
		        		int offset = 0;
		        		int size = nSize;
		        		
		        		// The write size is capped at the buffer size, and offset and size advance
		        		// by what was actually written. For example, with 10000 bytes and a 4096
		        		// buffer the writes are 4096, 4096 and 1808.
		        		while (size > 0) {
		        			// Setting the flag here also makes isPlaying() return false once the
		        			// writer gives up.
		        			if ((mIsStoped == true) || (track.getState() == AudioTrack.STATE_UNINITIALIZED)) {
		        				
		        				mIsStoped = true;
		        				break;
		        			}
		        			
		        			result = track.write(audioData, offset, Math.min(size, mMinBufferSize));
		        			
		        			if (result == AudioTrack.ERROR_BAD_VALUE || result == AudioTrack.ERROR_INVALID_OPERATION) {
		        				
		        				Log.d("GGESound", "writeData error code: " + result);
		        				
		        				mIsStoped = true;
		        				break;
		        			}
		        			offset += result;
		        			size -= result;
		        		}
		        		release();
		            }
		        };
		        // The previous writer, if any, is not joined. All writers check the same stop
		        // flag.
		        mThread = new Thread(runnable);
				mThread.start();
			}
			else {
				
				mAudioTrack.write(audioData, 0/*offsetInByte*/, mMinBufferSize);
			}
		}
	}
	
	public void setVolume(float fLeftVolume, float fRightVolume) {
		
		if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			
			mAudioTrack.setStereoVolume(fLeftVolume, fRightVolume);  
		}
	}
	
	public void setPitch(int nPitch) {
		
	}
		
	public void play() {

		if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			
			// Clearing the flag lets a writer started afterwards run its loop.
			mIsStoped = false;
			
			if (mLoops == true) {
				
				mAudioTrack.setLoopPoints(0, mFrameCount, -1);
			}
			else {
				
				mAudioTrack.setLoopPoints(0, mFrameCount, 0);
			}
			
			mAudioTrack.play();
		}
	}
	
	public void stop() {
		
		// The AudioTrack itself is not paused here. The writer quits at its next chunk check and
		// releases the track, after which play() finds mAudioTrack null and does nothing.
		interruptThread();
	}
	
	public void pause() {
		
		interruptThread();
	}
	
	public synchronized void release() {
		
		interruptThread();
		
		if (mAudioTrack != null) {
			
			try
			{
				// An uninitialized track is not flushed, but every track is released and dropped.
				if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
					
					mAudioTrack.flush();
					mAudioTrack.pause();
				}
				mAudioTrack.release();
				mAudioTrack = null;
			}
			catch(NullPointerException e)
			{
				
			}
			
			if (mInstanceCount++ > MAX_INSTANCE_COUNT) {
				
				mInstanceCount = 0;
				System.gc();
			}
		}
	}
	
	public boolean isPlaying() {
		
		// True from play() until the stop flag is set or the track is released.
		if (mAudioTrack != null && mIsStoped == false) {
			
			return true;
		}
		return false;
	}
	
	private void interruptThread() {
		
		mIsStoped = true;
		try
		{
			if (mThread != null) {
				
				// The writer loop never checks the interrupt status, so it is the flag set above
				// that ends it at the next chunk.
				mThread.interrupt();
				mThread = null;
			}
		}
		catch(NullPointerException e1)
		{
			
		}
	}
}
