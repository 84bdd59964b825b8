/*
 * Checks AssetsManager's file helpers with external storage reported as mounted and the app on a
 * test GL surface. It covers loading assets into the engine, existence checks across assets and
 * external storage, wildcard listing, and copying APK folders into internal storage without
 * overwriting. It also covers counting .3xl files in internal storage, and deleting. Two more
 * tests cover findClosestPOT and listing from the memory card folder.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.Engine;
import stubs.Gl;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class FilesTest
{
	private MainActivity mActivity;

	@Before
	public void startApp()
	{
		Engine.clear();
		// External storage has to report mounted for the external paths used below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mActivity = Launcher.startAppWithSurface(new Gl());
	}

	private static File write(File folder, String name, String text) throws Exception
	{
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void gameFilesAreFoundLoadedListedAndCopied() throws Exception
	{
		AssetsManager.loadFile("assets/data/hello.txt");
		AssetsManager.loadFile("assets/data/none.txt");
		// A loaded asset reaches the engine with a zero byte appended, and a missing one as a
		// single zero byte.
		assertArrayEquals("Gniezno\n\0".getBytes(), (byte[]) Engine.calls().get(0).args[0]);
		assertArrayEquals(new byte[1], (byte[]) Engine.calls().get(1).args[0]);

		AssetsManager.initExternalStorage();
		write(new File(AssetsManager.mExternalStorageDirectory), "level.3xl", "level");
		// Names under assets/ are checked in the APK assets, and a bare name is found in the
		// external storage folder it was written to; the answer is 1 or 0.
		assertEquals(1, AssetsManager.doesFileExist("assets/data/hello.txt"));
		assertEquals(0, AssetsManager.doesFileExist("assets/data/none.txt"));
		assertEquals(1, AssetsManager.doesFileExist("level.3xl"));
		assertEquals(0, AssetsManager.doesFileExist("none.3xl"));
		assertTrue(AssetsManager.isTextureAvailable("level.3xl"));
		// Matching names are each followed by ';'.
		assertEquals("alpha.png;tex.png;", AssetsManager.getFilesList("assets/textures/*.png"));

		File internal = new File(AssetsManager.getInternalMemoryPath());
		AssetsManager.copyAPKDirContentsToInternalStorage();
		File video = new File(internal, "video/intro.mp4");
		// The first copy brings video/intro.mp4 at its asset size of 24 bytes. Once it is
		// overwritten, a second copy leaves the file as it is.
		assertEquals(24, video.length());
		write(internal, "video/intro.mp4", "kept");
		AssetsManager.copyAPKDirContentsToInternalStorage();
		assertEquals("kept", new String(Files.readAllBytes(video.toPath())));

		write(internal, "a.3xl", "a");
		write(internal, "b.txt", "b");
		write(internal, "c.3xl", "c");
		// Only .3xl files count, so b.txt is left out. The test sorts the two names and does not
		// rely on their order.
		assertEquals(2, AssetsManager.getFilesNumberFromInternal());
		String[] names = { AssetsManager.getInternalFileName(0), AssetsManager.getInternalFileName(1) };
		Arrays.sort(names);
		assertArrayEquals(new String[] { "a.3xl", "c.3xl" }, names);

		assertTrue(AssetsManager.existsFile("b.txt"));
		AssetsManager.deleteFile("b.txt");
		assertFalse(AssetsManager.existsFile("b.txt"));
	}

	@Test
	public void closestPowerOfTwo()
	{
		// Exact powers stay, 300 goes down to 256 and not up to 512, 3000 comes back unchanged and
		// 0 gives 1.
		assertEquals(256, AssetsManager.findClosestPOT(256));
		assertEquals(256, AssetsManager.findClosestPOT(300));
		assertEquals(3000, AssetsManager.findClosestPOT(3000));
		assertEquals(1, AssetsManager.findClosestPOT(0));
	}

	@Test
	public void memoryCardListing() throws Exception
	{
		// With no matching folder the answer is the text "No Files", not an empty string.
		assertEquals("No Files", AssetsManager.getFilesListFromMemoryCard("levels/*.png"));
		// The memory card folder is Android/data/<package> under external storage.
		File levels = new File(Environment.getExternalStorageDirectory(), "Android/data/" + mActivity.getPackageName() + "/levels");
		levels.mkdirs();
		write(levels, "one.png", "1");
		assertEquals("one.png;", AssetsManager.getFilesListFromMemoryCard("levels/*.png"));
	}
}
