/*
 * Plays sound files on three numbered channels (0, 1, 2) through one shared instance, with each
 * channel holding its own MediaPlayer and saved loop, pause, volume and path state. play() sends a
 * request to the matching per-channel method. That method trims the path, releases the channel's
 * old player and gets a new, started one from loadAndPlay, which reads the file from the expansion
 * file or from the app assets. While the game activity is not visible, play() does not play
 * anything; it queues one request per channel along with that channel's current volume.
 * playMusicThatWasStartedInBackground later replays and empties that queue.
 */
package com.pelvotia.gamelib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GGEMediaPlayer {
	
	private static final String TAG = "GGEMediaPlayer";

	/**
	 * Created eagerly when the class loads; the constructor is private, so getInstance() is the
	 * only way to reach it.
	 */
	private static final GGEMediaPlayer instance = new GGEMediaPlayer();
	
	/** объекты для проигрывания
	 * три канала - три плеера
	 */
	private MediaPlayer mFirstPlayer	= null;
	
	private MediaPlayer mSecondPlayer	= null;
	
	private MediaPlayer mThirdPlayer	= null;
	
	// состояние каналов: зацикленность, пауза, громкость
	private boolean mFirstChannelLooped		= false;
	private boolean mFirstChannelPaused		= false;
	/**
	 * Holds only the left value passed to setVolume. It starts at 0, so a request queued before
	 * any setVolume call is replayed at volume 0.
	 */
	private float   mFirstChannelVolume		= 0;
	
	private boolean mSecondChannelLooped	= false;
	private boolean mSecondChannelPaused	= false;
	private float   mSecondChannelVolume	= 0;
	
	private boolean mThirdChannelLooped		= false;
	private boolean mThirdChannelPaused		= false;
	private float   mThirdChannelVolume		= 0;
	
	/**
	 * These are the trimmed paths, which are the exact strings loadAndPlay receives.
	 */
	private String mFirstChannelPath;
	private String mSecondChannelPath;
	private String mThirdChannelPath;
	
	/**
	 * A play request saved while the activity is hidden, holding everything needed to replay it
	 * later.
	 */
	private class TrackInfo {
		public int playerNumber = -1;
		public String path = "";
		public boolean bLoops = false;
		public float volume = 0;
		
		/**
		 * Only the channel number is compared, so the queue holds at most one request per channel.
		 * A later request queued for a channel replaces the earlier one.
		 */
		@Override
		public boolean equals(Object obj) {
			TrackInfo other = (TrackInfo)obj;
			if (this.playerNumber == other.playerNumber) {
				return true;
			}
			return false;
		}
	}
	

	/**
	 * Because equals compares only the channel number, this list holds at most one entry for each
	 * of channels 0 to 2.
	 */
	private static final List<TrackInfo> musicThatWasStartedInBackground = new ArrayList<TrackInfo>();

	
	private GGEMediaPlayer() {
		
	}
	
	/** load the music data and start to play it
	 * @param channelPath	the path to the media file
	 * @param isLooping		whether the playback loops
	 * @return the MediaPlayer, started if loading succeeded
	 */
	private MediaPlayer loadAndPlay(String channelPath, boolean isLooping) {
		
		// A player is returned even when loading fails, so the caller always gets an object that
		// release() can free, though it may be unprepared.
		MediaPlayer mediaPlayer = new MediaPlayer();
		
		/**
		 * изменяем расширение .m4a на .wav
		 */
		if(channelPath.indexOf(".m4a") != -1){
			// Cuts at the first ".m4a" and drops everything after it. For example,
			// "music/theme.m4a" becomes "music/theme.wav".
			channelPath = channelPath.substring(0, channelPath.indexOf(".m4a"));
			channelPath += ".wav";
		}			
		
		AssetFileDescriptor afd = null;
		try {
			// Both sources give an AssetFileDescriptor, and the file may be a slice of a larger
			// package. That is why setDataSource is given the start offset and length and not just
			// the descriptor.
			if (GameActivity.getInstance().isExtensionDownloaded())
			{
				afd = GameActivity.getInstance().getMainExpansionFile().getAssetFileDescriptor(channelPath);
			}
			else			
			{
				afd = GameActivity.getInstance().getAssets().openFd(channelPath);
			}
			/* чтобы следующий блок кода не выполнялся при ошибке */
			if (afd == null) {
				
				Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer1: error loading %1$s", channelPath));
			}
			else {
				mediaPlayer.setLooping(isLooping);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				
				// prepare() blocks until the player is ready, so start() can follow at once.
				mediaPlayer.prepare();				
				mediaPlayer.start();
			}
		} catch (Exception  e) {
			// Failures are only logged. The caller still gets the player back, unstarted.
			Log.v("BLAM_DEBUG", String.format("BlamMediaPlayer2: error loading %1$s: %2$s", channelPath, e));
		} finally {
			// The descriptor is closed on every outcome, including a failed load.
			if (afd != null) {
                try {
                	afd.close();
                } catch (IOException e) {
                	
                }
            }
		}
		return mediaPlayer;
	}
	
	public static GGEMediaPlayer getInstance() {
		return instance;
	}
	
	/**
	 * @param playerNumber 	- номер проигрывателя (канал 0, 1, 2)
	 * @param path			- путь до звукового файла
	 * @param bLoops		- зациклить воспроизведение
	 * */
	public void play(int playerNumber, String path, boolean bLoops) {
		
		if (!GameActivity.getInstance().isVisible())
		{
			// Null or empty paths are not queued while hidden, so any earlier request already
			// queued for that channel stays.
			if (path != null && !path.equals(""))
			{
				TrackInfo ts = new TrackInfo();
				
				ts.playerNumber = playerNumber;
				ts.path = path;
				ts.bLoops = bLoops;
				
				// The volume is captured now. On replay it is applied after the new player starts,
				// replacing any setVolume made for this channel after queuing.
				switch (ts.playerNumber) {
				case 0:
					ts.volume = mFirstChannelVolume;
					break;
					
				case 1:
					ts.volume = mSecondChannelVolume;
					break;
					
				case 2:
					ts.volume = mThirdChannelVolume;
					break;
				}
				// The earlier request for the channel is removed and the new one appended, so
				// replay order follows when each channel was last queued. For example, play(1,"a")
				// then play(1,"b") leaves only "b".
				musicThatWasStartedInBackground.remove(ts);
				musicThatWasStartedInBackground.add(ts);
			}
			return;
		}
		
		// Numbers outside 0 to 2 do nothing.
		switch (playerNumber) {
		case 0:
			playFirstChannel(path, bLoops);
			break;
			
		case 1:
			playSecondChannel(path, bLoops);
			break;
			
		case 2:
			playThirdChannel(path, bLoops);
			break;
		}
	}

	
	public void playFirstChannel(String firstChPath, boolean bLoops) {
		
		// For example, "x/res/sounds/click.m4a" becomes "click.m4a", and "x/res/music/theme.m4a"
		// becomes "music/theme.m4a", keeping the music folder. Any other path is kept unchanged.
		int stringPos = firstChPath.indexOf("res/sounds/");
		if(stringPos != -1 ) {
			
			firstChPath = firstChPath.substring(
					stringPos + "res/sounds/".length(),
					firstChPath.length());
		}
		else {
			/* проверка для случая, если звуковые данные лежат не в /sounds, а 
			 * в папке /music
			 */
			if (firstChPath.indexOf("res/music/") != -1)
			{
				firstChPath = firstChPath.substring(
						firstChPath.indexOf("res/") + "res/".length(),
						firstChPath.length());
			}
		}
		this.mFirstChannelPath = firstChPath;
		this.mFirstChannelLooped = bLoops;
		
		// The old player is released before loading, so the channel never holds two players. With
		// an empty path the channel is left silent and mFirstPlayer is null.
		release(0);
		if (mFirstChannelPath != null && !mFirstChannelPath.equals("")) {
			mFirstPlayer = loadAndPlay(mFirstChannelPath, mFirstChannelLooped);
		}
	}

	
	public void playSecondChannel(String secondChPath, boolean bLoops) {
		
		// Same trimming, release and load as playFirstChannel, applied to channel 1.
		int stringPos = secondChPath.indexOf("res/sounds/");
		if(stringPos != -1 ) {
			
			secondChPath = secondChPath.substring(
					stringPos + "res/sounds/".length(),
					secondChPath.length());
		}
		else {
			/* проверка для случая, если звуковые данные лежат не в /sounds, а 
			 * в папке /music
			 */
			if (secondChPath.indexOf("res/music/") != -1)
			{
				secondChPath = secondChPath.substring(
						secondChPath.indexOf("res/") + "res/".length(),
						secondChPath.length());
			}
		}
		
		this.mSecondChannelPath = secondChPath;
		this.mSecondChannelLooped = bLoops;
		
		release(1);
		if (mSecondChannelPath != null && !mSecondChannelPath.equals("")) {
			mSecondPlayer = loadAndPlay(mSecondChannelPath,
					mSecondChannelLooped);
		}
	}

	/** настраиваем канал воспроизведения
	 * @param thirdChPath	путь до звукового файла
	 * @param bLoops		зациклить воспроизведение */
	public void playThirdChannel(String thirdChPath, boolean bLoops) {
		
		// Same trimming, release and load as playFirstChannel, applied to channel 2.
		int stringPos = thirdChPath.indexOf("res/sounds/");
		if(stringPos != -1 ) {
			
			thirdChPath = thirdChPath.substring(
					stringPos + "res/sounds/".length(),
					thirdChPath.length());
		}
		else {
			/* проверка для случая, если звуковые данные лежат не в /sounds, а 
			 * в папке /music
			 */ 
			if (thirdChPath.indexOf("res/music/") != -1)
			{
				thirdChPath = thirdChPath.substring(
						thirdChPath.indexOf("res/") + "res/".length(),
						thirdChPath.length());
			}
		}
		
		this.mThirdChannelPath = thirdChPath;
		this.mThirdChannelLooped = bLoops;
		release(2);
		if (mThirdChannelPath != null && !mThirdChannelPath.equals("")) {
			mThirdPlayer = loadAndPlay(mThirdChannelPath, mThirdChannelLooped);
		}
	}
	
	public void setVolume(int playerNumber, float fLeftVolume, float fRightVolume) {
		switch (playerNumber) {
		case 0:
			if (mFirstPlayer != null) {
				mFirstPlayer.setVolume(fLeftVolume, fRightVolume);
			}
			// The saved left value is read only by play() when it queues a background request.
			// Players created later by the play methods are not given it.
			mFirstChannelVolume = fLeftVolume;
			break;
			
		case 1:
			if (mSecondPlayer != null) {
				mSecondPlayer.setVolume(fLeftVolume, fRightVolume);
			}
			mSecondChannelVolume = fLeftVolume;
			break;
			
		case 2:
			if (mThirdPlayer != null) {
				mThirdPlayer.setVolume(fLeftVolume, fRightVolume);
			}
			mThirdChannelVolume = fLeftVolume;
			break;
		default:
			break;
		}
	}
	
	public void stop(int playerNumber) {
		
		// isPlaying and stop can throw IllegalStateException when the player is in a state that
		// disallows them; the catch logs it and ignores it.
		try {
			switch (playerNumber) {
			case 0:
				// A paused player is not playing, so it is skipped here and keeps its paused flag,
				// which still lets resume() restart it.
				if (mFirstPlayer != null && mFirstPlayer.isPlaying()) 
				{
					mFirstPlayer.stop();
				}
				break;
				
			case 1:
				if (mSecondPlayer != null && mSecondPlayer.isPlaying()) 
				{
					mSecondPlayer.stop();
				}
				break;
				
			case 2:
				if (mThirdPlayer != null && mThirdPlayer.isPlaying()) 
				{
					mThirdPlayer.stop();
				}
				break;
				
			default:
				break;
			}
		}
		catch(IllegalStateException e)
		{
			Log.d(TAG, "stop(" + playerNumber + ") " + e.getMessage());
		}
	}

	public void resume(int playerNumber) {
		
		try {
		
			switch (playerNumber) {
			case 0:
				// start() runs only when pause() set the flag. The flag is cleared in every case,
				// so a second resume does nothing.
				if (mFirstPlayer != null && mFirstChannelPaused) 
				{
					mFirstPlayer.start();
				}
				mFirstChannelPaused = false;
				break;
				
			case 1:
				if (mSecondPlayer != null && mSecondChannelPaused) 
				{
					mSecondPlayer.start();
				}
				mSecondChannelPaused = false;
				break;
				
			case 2:
				if (mThirdPlayer != null && mThirdChannelPaused) 
				{
					mThirdPlayer.start();
				}
				mThirdChannelPaused = false;
				break;
				
			default:
				break;
			}
		}
		catch(IllegalStateException e)
		{
			Log.d(TAG, "resume(" + playerNumber + ") " + e.getMessage());
		}
	}

	/**
	 * The paused flag is set only when a playing player was paused, so resume() starts only what
	 * pause() stopped.
	 */
	public void pause(int playerNumber) {
		try {
		
			switch (playerNumber) {
			case 0:
				if (mFirstPlayer != null && mFirstPlayer.isPlaying()) 
				{
					mFirstPlayer.pause();
					mFirstChannelPaused = true;
				}
				break;
				
			case 1:
				if (mSecondPlayer != null && mSecondPlayer.isPlaying()) 
				{
					mSecondPlayer.pause();
					mSecondChannelPaused = true;
				}
				break;
				
			case 2:
				if (mThirdPlayer != null && mThirdPlayer.isPlaying()) 
				{
					mThirdPlayer.pause();
					mThirdChannelPaused = true;
				}
				break;
				
			default:
				break;
			}
		}
		catch(IllegalStateException e)
		{
			Log.d(TAG, "pause(" + playerNumber + ") " + e.getMessage());
		}
		
	}
	
	public void release(int playerNumber) {
		try {
		
			switch (playerNumber) {
			case 0:
				// The field is set to null so that later stop, pause, resume and setVolume calls
				// skip this channel. The paused flag is left unchanged.
				if (mFirstPlayer != null) 
				{
					mFirstPlayer.release();
				}
				
				mFirstPlayer = null;
				break;
				
			case 1:
				if (mSecondPlayer != null) 
				{
					mSecondPlayer.release();
				}
				
				mSecondPlayer = null;
				break;
				
			case 2:
				if (mThirdPlayer != null) 
				{
					mThirdPlayer.release();
				}
				
				mThirdPlayer = null;
				break;
				
			default:
				break;
			}
		}
		catch(IllegalStateException e)
		{
			Log.d(TAG, "release(" + playerNumber + ") " + e.getMessage());
		}
	}
	

	public void playMusicThatWasStartedInBackground() {
		
		if (!musicThatWasStartedInBackground.isEmpty()) 
		{
			// Each entry is played and then removed, so the queue ends up empty.
			Iterator<TrackInfo> iter = musicThatWasStartedInBackground.iterator();
			TrackInfo ts;

			while (iter.hasNext()) 
			{
			    ts = iter.next();
	    	    play(ts.playerNumber, ts.path, ts.bLoops);
	    	    // The volume must follow play(), because play() replaces the channel's player, and
	    	    // a volume set earlier would only reach the old one.
	    	    setVolume(ts.playerNumber, ts.volume, ts.volume);
			    iter.remove();
	    	}
		}
		
	}
	
}
