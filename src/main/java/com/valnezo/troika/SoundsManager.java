/*
 * Plays the app's audio in four ways, all held in static state. First, a map from filename to
 * MediaPlayer holds audio media loaded from APK assets, internal or external storage, or a plain
 * path, and the *AudioMedia methods look up players by that same string. Second, a single shared
 * music player is loaded from raw resources. Third, a list keeps the background players that
 * playBackgroundMusic creates. Fourth, a SoundPool holds short raw sounds loaded on worker
 * threads. init must run first, because it sets mMainAct and creates the pool, the sound map and
 * the music player. Pause/resume pairs record what they paused, so resume restarts only those
 * players.
 */
package com.valnezo.troika;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoundsManager {
	
	/**
	 * Keys are the exact strings passed to loadAudioMedia. Every lookup must use the same
	 * spelling; otherwise get returns null and the call's catch block logs the failure.
	 */
	private static HashMap<String, MediaPlayer> mAudioMediaPlayers = new HashMap<String, MediaPlayer>();
	/**
	 * Filled by pauseAllAudioMedia and emptied by resumeAllPausesAudioMedia.
	 */
	private static List<MediaPlayer> mPausedAudioPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Filled by pauseAllSounds from mPlayers and emptied by resumeAllSounds.
	 */
	private static List<MediaPlayer> mPausedPlayers = new ArrayList<MediaPlayer>();
	
	@SuppressLint("NewApi")
	public static void loadAudioMedia(final String filename) {
		
		Log.w("RRR", "JJJ: Loading audio media: " + filename);
		
		// A filename that is already loaded is skipped, so calling this again keeps the first
		// player and does not reread the file.
		if (!mAudioMediaPlayers.containsKey(filename)) {
			
			try {
				final File file = new File(filename);
				// Grants read permission to all users, not only the owner. Any failure is ignored
				// and loading continues.
				if (file.exists())
					file.setReadable(true, false);
			}
			catch (Exception ex) {
			}
	
			try {
				final MediaPlayer mp = new MediaPlayer();
				// The prefixes are matched anywhere in the string, and "assets" is tested first.
				// For example, "assets/sfx/hit.ogg" opens "sfx/hit.ogg" through mMainAct's assets,
				// so init must have set mMainAct.
				if (filename.contains("assets")) {
					final String insideAssetsfilename = filename.replaceAll("assets\\/", "");
					final AssetFileDescriptor afd = mMainAct.getAssets().openFd(insideAssetsfilename);
					final FileDescriptor fd = afd.getFileDescriptor();
					mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
					afd.close();
				}
				else if (filename.contains("internal/")) {
					// For example, "internal/music/a.mp3" becomes the internal memory path plus
					// "/music/a.mp3".
					mp.setDataSource(AssetsManager.getInternalMemoryPath() + "/" + filename.replace("internal/", ""));
					Log.w("RRR", "Audio media from" + "internal: " + AssetsManager.getInternalMemoryPath() + "/" + filename.replace("internal/", ""));
				}
				else if (filename.contains("external/")) {
					mp.setDataSource(AssetsManager.getExternalMemoryPath() + "/" + filename.replace("external/", ""));
				}
				else {
					Log.w("RRR", "Audio media path: " + filename);
					// A plain path is opened as a stream and its descriptor is handed over. The
					// stream is closed once setDataSource returns.
					final FileInputStream fileInputStream = new FileInputStream(filename);
					mp.setDataSource(fileInputStream.getFD());
					fileInputStream.close();
				}
				
				// The player is not prepared here; playAudioMedia prepares it before start. It
				// enters the map only if every step succeeded, so a failure leaves no entry.
				mp.setLooping(false);
				
				mAudioMediaPlayers.put(filename, mp);
				Log.w("RRR", "JJJ: Audio loaded!  " + filename + " " + mAudioMediaPlayers.size());
				
			}
			catch (Exception ex) {
				Log.e("RRR", "Autduio loading error: " + filename, ex);
			}
		}
	}
	public static void clearAndRelease() {
		try {
			// Each player is released and its entry removed through the iterator, which avoids a
			// ConcurrentModificationException.
			Iterator<Map.Entry<String, MediaPlayer>> it = mAudioMediaPlayers.entrySet().iterator(); 
		
			while (it.hasNext()) {
				it.next().getValue().release();
				it.remove();
			}
			
			mAudioMediaPlayers.clear();
		} 
		catch (Exception ex) { 
			Log.e("RRR", "clearAndRelease", ex);
		}
	}
	
	public static void playAudioMedia(final String filename, final int looping) {
		
		Log.w("RRR", "Playing audio media: " + filename);
		
		try {
			final MediaPlayer mp = mAudioMediaPlayers.get(filename);
			// A value of 1 loops; any other value plays once.
			mp.setLooping(looping == 1);
			try {
				// After stopAudioMedia the player must be prepared again before start. On a player
				// that is already prepared, prepare throws; the exception is logged and start
				// still runs.
				mp.prepare();
			}
			catch (Exception e) {
				Log.e("RRR", "Autduio prepare exception: " + filename, e);
			}
			mp.start();
		}
		catch (Exception ex) {
			Log.e("RRR", "Playing audio error: " + filename, ex);
		}
	}
	
	public static void pauseAudioMedia(final String filename) {
		
		try {
			final MediaPlayer mp = mAudioMediaPlayers.get(filename);
			
			if (mp.isPlaying())
				mp.pause();
		}
		catch (Exception ex) {
			Log.e("RRR", "Pausing audio error: " + filename, ex);
		}
	}
	
	public static float getAudioMediaDuration(final String filename) {
		
		try {
			
			final MediaPlayer mp = mAudioMediaPlayers.get(filename);
			// Converts milliseconds to seconds, e.g. 2500 becomes 2.5. A result of -1 means the
			// name was not loaded or the call failed.
			return (float)mp.getDuration() / 1000.0f;
		}
		catch (Exception ex) {
			Log.e("RRR", "getAudioMediaDuration audio error: " + filename, ex);
		}
		
		return -1.0f;
	}
	
	public static void stopAudioMedia(final String filename) {
		
		try {
			final MediaPlayer mp = mAudioMediaPlayers.get(filename);
			
			
			if (mp.isPlaying())
				mp.stop();
		}
		catch (Exception ex) {
			Log.e("RRR", "Stop audio error: " + filename, ex);
		}
	}
	
	public static void seekAudioMedia(final String filename, final float time) {
		
		try {
			final MediaPlayer mp = mAudioMediaPlayers.get(filename);
			// Converts seconds to milliseconds and truncates: 1.2345 becomes 1234.
			mp.seekTo((int)(time * 1000.0f));
		}
		catch (Exception ex) {
			Log.e("RRR", "seekAudioMedia audio error: " + filename, ex);
		}
	}
	
	public static float getAudioMediaCurrentTime(final String filename) {
		
		try {
			final MediaPlayer mp = mAudioMediaPlayers.get(filename);
			return (float)mp.getCurrentPosition() / 1000.0f;
		}
		catch (Exception ex) {
			Log.e("RRR", "getAudioMediaCurrentTime audio error: " + filename, ex);
		}
		
		// Failure returns 0 here, while getAudioMediaDuration returns -1.
		return 0.0f;
	}
	
	public static void pauseAllAudioMedia() {
		
		// Only playing players are recorded, so ones the caller had already paused stay paused on
		// resume.
		for (String playerName : mAudioMediaPlayers.keySet()) {
			
			try {
				final MediaPlayer mp = mAudioMediaPlayers.get(playerName);
				if (mp.isPlaying()) {
					mPausedAudioPlayers.add(mp);
					mp.pause();					
				}
			}
			catch (Exception ex) {
			
			}
		}
	}
	
	public static void resumeAllPausesAudioMedia() {
		
		for (MediaPlayer mp : mPausedAudioPlayers) {
		
			try {
				// A paused player is already prepared, so prepare() may fail here
				try {
					mp.prepare();
				}
				catch (Exception e) {
				}
				mp.start();
			}
			catch (Exception ex) {
			
			}
		}
		
		// Clearing the list stops a later resume from restarting these players a second time.
		mPausedAudioPlayers.clear();
	}

	public static MainActivity mMainAct;
	private static boolean mKeepMusicOn;
	/**
	 * Maps a raw sound name to its SoundPool sample id. It is concurrent because loadSound writes
	 * to it from worker threads.
	 */
	private static ConcurrentHashMap<String, Integer> mSounds;	
	private static SoundPool mSoundPool = null;
	/**
	 * Shared by loadMusic, playMusic, keepMusicOn and the *Sound(name) methods, which ignore their
	 * name argument.
	 */
	static MediaPlayer mMusicMediaPlayer = null;
	/**
	 * Each playBackgroundMusic call adds a new player; stopAllSounds releases them.
	 */
	public static List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private static float mBackgroudVolume = 1.0f;
	private static float mSoundVolume = 1.0f;

	static int getMusicVolume(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("Options",
				Context.MODE_PRIVATE);
		// Returns 50 when no value has been saved.
		return prefs.getInt("musicVolume", 50);
	}

	static int getSoundsVolume(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("Options",
				Context.MODE_PRIVATE);
		return prefs.getInt("soundsVolume", 50);
	}

	public static void loadMusic(String aFileName) {
		try {
			// reset returns the player to idle so that a new data source can be set. init must
			// have created the player.
			mMusicMediaPlayer.reset();
			// The name is a raw resource name without extension. getIdentifier returns 0 when the
			// name is not found, and opening that id then fails into the log.
			int resId = mMainAct.getResources().getIdentifier(aFileName, "raw",
					mMainAct.getPackageName());
			AssetFileDescriptor afd = mMainAct.getResources().openRawResourceFd(resId);
			mMusicMediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			mMusicMediaPlayer.prepare();
		} catch (Exception e) {
			Log.e("Sound error", "Load music error: " + aFileName, e);
		}
	}

	public static void init(Activity context, int aFilesNumber) {
		try {
			mMainAct = (MainActivity) context;
			// The pool and the map are created once, and a later init only replaces mMainAct. The
			// pool plays at most 8 streams at a time.
			if (mSoundPool == null) {
				mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
				mSounds = new ConcurrentHashMap<String, Integer>();
			}
			if (mMusicMediaPlayer == null) {
				mMusicMediaPlayer = new MediaPlayer();
			}
		} catch (Exception ex) {
			Log.e("Sound error", "Sound error", ex);
		}
	}

	public static void playBackgroundMusic(Activity context, String aFileName,
			boolean aLoop, int aBackgroundVolume) {
		// The percentage is scaled, e.g. 80 gives 0.8 on both channels of the new player.
		mBackgroudVolume = (float) aBackgroundVolume / 100.0f;
		try {
			int resId = context.getResources().getIdentifier(aFileName, "raw",
					context.getPackageName());
			AssetFileDescriptor afd = context.getResources()
					.openRawResourceFd(resId);
			if (afd != null) {
				try {
					// Earlier players keep playing alongside this one until stopAllSounds.
					MediaPlayer player = new MediaPlayer();
					player.setVolume(mBackgroudVolume, mBackgroudVolume);
					player.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					afd.close();
					player.prepare();
					player.setLooping(aLoop);
					player.start();
					mPlayers.add(player);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				try {
					throw new IOException("Unable to open file");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Log.e("Sound error", "Background music error: " + aFileName, e);
		}
	}

	public static void playMusic(Activity context) {
		try {
			int v = getMusicVolume(context);
			// A saved volume of 0 keeps the music silent. A player that is already playing is not
			// restarted.
			if (v > 0) {
				if (!mMusicMediaPlayer.isPlaying()) {
					mMusicMediaPlayer.setVolume(((float) v) / 100.0f,
							((float) v) / 100.0f);
					mMusicMediaPlayer.start();
				}
			}
		} catch (Exception e) {
		}
	}

	private static void stopMusic() {
		try {
			mMusicMediaPlayer.pause();
		} catch (Exception e) {
			Log.e("rrr", "Pause sound ex", e);
		}
	}

	public static void keepMusicOn(Activity context) {
		int v = getMusicVolume(context);
		if (v > 0) {
			// Sets a flag that the next stopMusicIfMust call consumes, which keeps music playing
			// across that call.
			mKeepMusicOn = true;
			mMusicMediaPlayer.setVolume(((float) v) / 100.0f,
					((float) v) / 100.0f);
		} else
			mKeepMusicOn = false;
	}

	public static void stopMusicIfMust() {
		if (!mKeepMusicOn)
			stopMusic();
		// The flag is reset after each check, so the next call pauses unless keepMusicOn runs
		// again first.
		mKeepMusicOn = false;
	}

	public static void playSoundFromRawFolder(String sound, int aLoop,
			Activity context, int aSoundVolume) {
		// The preference only gates playback; aSoundVolume sets the actual volume. For example, 70
		// plays at 0.7, but a saved preference of 0 mutes it.
		mSoundVolume = (float) aSoundVolume / 100.0f;
		int s = getSoundsVolume(context);
		if (s > 0 && mSounds != null) {
			if (mSounds.containsKey(sound)) {
				// aLoop is passed to SoundPool as the loop count. A sound whose loadSound has not
				// yet stored an id is skipped silently.
				mSoundPool.play(mSounds.get(sound), mSoundVolume, mSoundVolume,
						1, aLoop, 1.0f);
			}
		}
	}
	
	public static void stopAllSounds() {
		
		// Iterates backwards so that remove(i) does not shift indices not yet visited.
		for (int i = mPlayers.size() - 1; i >= 0; --i) {
			
			if (mPlayers.get(i).isPlaying()) {
				mPlayers.get(i).stop();
			}
			mPlayers.get(i).release();
			
			mPlayers.remove(i);
		}
		
		if (!mPlayers.isEmpty()) {
			mPlayers.clear();
		}
	}
	
	public static void pauseAllSounds() {
		for (int i = mPlayers.size() - 1; i >= 0; --i) {
			if (mPlayers.get(i).isPlaying()) {
				mPausedPlayers.add(mPlayers.get(i));
				mPlayers.get(i).pause();						
			}
		}
	}
	
	public static void resumeAllSounds() {
		// Only players that pauseAllSounds() paused are started again.
		for (int i = mPlayers.size() - 1; i >= 0; --i) {
			if (mPausedPlayers.contains(mPlayers.get(i))) {
				mPlayers.get(i).start();
			}
		}
		mPausedPlayers.clear();
	}

	public static void playSound(String sound, Activity context) {
		int s = getSoundsVolume(context);
		if (s > 0 && mSounds != null) {
			if (mSounds.containsKey(sound)) {
				// Volume comes from the preference, e.g. 50 gives 0.5. The sound plays at priority
				// 1, with no loop, at normal rate.
				mSoundPool.play(mSounds.get(sound), ((float) s) / 100.0f,
						((float) s) / 100.0f, 1, 0, 1.0f);
				Log.v("", "Java played :" + sound);
			}
		}
	}
	
	public static void stopSound(String sound) {
			try {
				// The name is ignored; this and the methods below act on the shared music player.
				mMusicMediaPlayer.stop();
			} catch (Exception ex) {
				
			}
	}
	
	public static void pauseSound(String sound) {
			try {
				mMusicMediaPlayer.pause();
			} catch (Exception ex) {
			}
	}
	
	public static void resumeSound(String sound) {
			try {
				mMusicMediaPlayer.start();
			} catch (Exception ex) {
			}
	}
	
	public static float getSoundLength(String sound) {
		try {
			// Converts milliseconds to seconds, returning 0 on failure.
			return (float)mMusicMediaPlayer.getDuration() / 1000.0f;
		} catch (Exception ex) {
		}
		
		return 0.0f;
	}
	public static float getCurrentTime(String sound) {
		try {
			return (float)mMusicMediaPlayer.getCurrentPosition() / 1000.0f;
		} catch (Exception ex) {
		}
		
		return 0.0f;
	}
	
	public static void seekSound(final String sound, float time) {
			try {
				mMusicMediaPlayer.seekTo((int)(time * 1000.0f));
			} catch (Exception ex) {
			}
	}

	public static void loadSound(final String aFileName, final Activity context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int resId = context.getResources().getIdentifier(aFileName,
							"raw", context.getPackageName());
					// The id is stored only after this thread runs. playSound calls made earlier
					// find no key and play nothing. mSounds must exist, otherwise the exception is
					// swallowed.
					mSounds.put(aFileName, mSoundPool.load(context, resId, 1));
				} catch (Exception e) {
				}
			}
		}).start();
	}
}
