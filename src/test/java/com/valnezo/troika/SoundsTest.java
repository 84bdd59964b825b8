/*
 * Exercises SoundsManager and the sound entry points of AssetsManager on Robolectric's shadow
 * MediaPlayer and SoundPool, where every media source reports a 2500 ms duration. Private static
 * state of SoundsManager, namely the loaded sounds, the SoundPool and the named audio players, is
 * read by reflection. Each test starts from a released and stopped manager. The cases cover pool
 * volumes, background players, the music player, audio media from assets and internal storage,
 * muting by saved options, the one-stop keepMusicOn hold and looping.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

import stubs.Gl;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest
{
	private MainActivity mActivity;

	@Before
	public void startApp()
	{
		// MediaInfo(2500, 0) gives every source a 2500 ms duration and no preparation delay, which
		// is why lengths of 2.5 s are expected below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2500, 0));
		mActivity = Launcher.startAppWithSurface(new Gl());
		// SoundsManager keeps static state across tests, so it is released and stopped after each
		// launch.
		SoundsManager.clearAndRelease();
		SoundsManager.stopAllSounds();
	}

	private void saveOption(String name, int value)
	{
		// commit writes synchronously, so the saved volumes are stored before the play calls that
		// follow.
		mActivity.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putInt(name, value).commit();
	}

	private int rawId(String name)
	{
		return mActivity.getResources().getIdentifier(name, "raw", mActivity.getPackageName());
	}

	private static ShadowMediaPlayer music()
	{
		return shadowOf(SoundsManager.mMusicMediaPlayer);
	}

	private static MediaPlayer audioMediaPlayer(String name)
	{
		// The private map of audio players is keyed by the name given to loadAudioMedia.
		Map<String, MediaPlayer> players = ReflectionHelpers.getStaticField(SoundsManager.class, "mAudioMediaPlayers");
		return players.get(name);
	}

	private static ShadowMediaPlayer audioMedia(String name)
	{
		return shadowOf(audioMediaPlayer(name));
	}

	/** Loads the sound effect as the engine does, and waits for the loading thread to hand it to the pool. */
	private SoundPool loadClick() throws InterruptedException
	{
		AssetsManager.loadSound("click");
		Map<String, Integer> sounds = ReflectionHelpers.getStaticField(SoundsManager.class, "mSounds");
		// Loading runs on another thread, so this polls the private sound map for up to 500 × 10
		// ms.
		for (int i = 0; i < 500 && !sounds.containsKey("click"); i++)
		{
			Thread.sleep(10);
		}
		return ReflectionHelpers.getStaticField(SoundsManager.class, "mSoundPool");
	}

	@Test
	public void soundEffectsPlayThroughTheSoundPool() throws InterruptedException
	{
		SoundPool pool = loadClick();
		// Clearing the pool's record of plays leaves only the plays below to be counted.
		shadowOf(pool).clearPlayed();

		AssetsManager.playSound("click");
		AssetsManager.playSoundFromRawFolder("click", 0, 70);

		// Plays are looked up by the raw resource id named click.
		Playback[] playbacks = shadowOf(pool).getResourcePlaybacks(rawId("click")).toArray(new Playback[0]);
		assertEquals(2, playbacks.length);
		// playSound is expected to play at 0.5, and playSoundFromRawFolder with 70 at 0.7, so that
		// argument acts as a percentage.
		assertEquals(0.5f, playbacks[0].leftVolume, 0.001f);
		assertEquals(0.7f, playbacks[1].leftVolume, 0.001f);
	}

	@Test
	public void backgroundMusicPlaysPausesResumesAndStops()
	{
		AssetsManager.playBackgroundSound("music", false, 40);
		assertEquals(1, SoundsManager.mPlayers.size());
		ShadowMediaPlayer player = shadowOf(SoundsManager.mPlayers.get(0));
		assertEquals(State.STARTED, player.getState());
		// The volume argument 40 is expected on the player as 0.4.
		assertEquals(0.4f, player.getLeftVolume(), 0.001f);

		// A player paused by hand before pauseAllSounds stays paused after resumeAllSounds, while
		// one that was playing is paused and then started again.
		SoundsManager.mPlayers.get(0).pause();
		SoundsManager.pauseAllSounds();
		SoundsManager.resumeAllSounds();
		assertEquals(State.PAUSED, player.getState());
		SoundsManager.mPlayers.get(0).start();
		SoundsManager.pauseAllSounds();
		assertEquals(State.PAUSED, player.getState());
		SoundsManager.resumeAllSounds();
		assertEquals(State.STARTED, player.getState());
		SoundsManager.stopAllSounds();
		// stopAllSounds releases the players, which puts them in END, and empties mPlayers.
		assertEquals(State.END, player.getState());
		assertTrue(SoundsManager.mPlayers.isEmpty());
	}

	@Test
	public void musicPlayerPlaysTheLoadedMusic()
	{
		SoundsManager.loadMusic("music");
		SoundsManager.playMusic(mActivity);
		assertEquals(State.STARTED, music().getState());
		// With no saved option, the music plays at 0.5.
		assertEquals(0.5f, music().getLeftVolume(), 0.001f);

		AssetsManager.pauseSound("music");
		assertEquals(State.PAUSED, music().getState());
		AssetsManager.seekSound("music", 1.5f);
		// The main looper's pending work is run after the seek and before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Times are in seconds: 1.5 s into a 2500 ms source, which is 2.5 s long.
		assertEquals(1.5f, AssetsManager.getCurrentTime("music"), 0.001f);
		assertEquals(2.5f, AssetsManager.getSoundLength("music"), 0.001f);
		AssetsManager.resumeSound("music");
		assertEquals(State.STARTED, music().getState());
		AssetsManager.stopSound("music");
		assertEquals(State.STOPPED, music().getState());
	}

	@Test
	public void audioMediaFromAssetsAndInternalStorage() throws Exception
	{
		// Copies the asset's bytes into internal storage, so the same sound can be loaded under
		// the internal/ prefix.
		FileOutputStream out = new FileOutputStream(new File(AssetsManager.getInternalMemoryPath(), "voice.wav"));
		out.write(AssetsManager.getBytesFromInputStream(mActivity.getAssets().open("sounds/fx.wav")));
		out.close();
		SoundsManager.loadAudioMedia("assets/sounds/fx.wav");
		SoundsManager.loadAudioMedia("internal/voice.wav");

		SoundsManager.playAudioMedia("assets/sounds/fx.wav", 0);
		SoundsManager.playAudioMedia("internal/voice.wav", 0);
		assertEquals(State.STARTED, audioMedia("assets/sounds/fx.wav").getState());
		assertEquals(State.STARTED, audioMedia("internal/voice.wav").getState());

		SoundsManager.pauseAudioMedia("internal/voice.wav");
		SoundsManager.seekAudioMedia("internal/voice.wav", 1.25f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.25f, SoundsManager.getAudioMediaCurrentTime("internal/voice.wav"), 0.001f);
		assertEquals(2.5f, SoundsManager.getAudioMediaDuration("internal/voice.wav"), 0.001f);

		SoundsManager.pauseAllAudioMedia();
		assertEquals(State.PAUSED, audioMedia("assets/sounds/fx.wav").getState());
		SoundsManager.resumeAllPausesAudioMedia();
		assertEquals(State.STARTED, audioMedia("assets/sounds/fx.wav").getState());
		SoundsManager.stopAudioMedia("assets/sounds/fx.wav");
		assertEquals(State.STOPPED, audioMedia("assets/sounds/fx.wav").getState());

		SoundsManager.clearAndRelease();
		// After clearAndRelease the name is no longer known, and its duration reads -1.
		assertEquals(-1f, SoundsManager.getAudioMediaDuration("assets/sounds/fx.wav"), 0.001f);
	}

	@Test
	public void savedVolumeOfZeroMutes() throws InterruptedException
	{
		SoundPool pool = loadClick();
		shadowOf(pool).clearPlayed();
		// Saved volumes of 0 in the Options preferences silence both outputs: the pool plays
		// nothing, and the music stays PREPARED and is never started.
		saveOption("soundsVolume", 0);
		saveOption("musicVolume", 0);

		AssetsManager.playSound("click");
		AssetsManager.playSoundFromRawFolder("click", 0, 70);
		SoundsManager.loadMusic("music");
		SoundsManager.playMusic(mActivity);

		assertFalse(shadowOf(pool).wasResourcePlayed(rawId("click")));
		assertEquals(State.PREPARED, music().getState());
	}

	@Test
	public void keepMusicOnHoldsForOneStopOnly()
	{
		SoundsManager.loadMusic("music");
		SoundsManager.playMusic(mActivity);

		// The hold is used up by the first stopMusicIfMust, and the second one pauses the music
		// and does not stop it.
		SoundsManager.keepMusicOn(mActivity);
		SoundsManager.stopMusicIfMust();
		assertEquals(State.STARTED, music().getState());
		SoundsManager.stopMusicIfMust();
		assertEquals(State.PAUSED, music().getState());
	}

	@Test
	public void audioMediaRules()
	{
		SoundsManager.loadAudioMedia("assets/sounds/fx.wav");
		SoundsManager.loadAudioMedia("assets/video/intro.mp4");
		MediaPlayer fx = audioMediaPlayer("assets/sounds/fx.wav");

		// With 2 the player does not loop, and with 1 it does.
		SoundsManager.playAudioMedia("assets/sounds/fx.wav", 2);
		assertFalse(fx.isLooping());
		SoundsManager.playAudioMedia("assets/sounds/fx.wav", 1);
		assertTrue(fx.isLooping());
		// A name that was never loaded gives a duration of -1.
		assertEquals(-1f, SoundsManager.getAudioMediaDuration("assets/sounds/none.wav"), 0.001f);

		SoundsManager.pauseAllAudioMedia();
		SoundsManager.resumeAllPausesAudioMedia();
		assertEquals(State.STARTED, audioMedia("assets/sounds/fx.wav").getState());
		// resumeAllPausesAudioMedia restarts only players that pauseAllAudioMedia paused, so the
		// video that was never played stays INITIALIZED.
		assertEquals(State.INITIALIZED, audioMedia("assets/video/intro.mp4").getState());
	}
}
