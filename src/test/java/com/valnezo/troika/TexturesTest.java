/*
 * Checks texture loading in AssetsManager with Robolectric's native graphics, so PNGs decode to
 * real pixels, against a stub GL that records each glTexImage upload. The known colors of tex.png
 * let uploads and returned bytes be compared byte by byte. The test covers mip levels, the
 * vertical flip of uploads, and raw RGBA bytes for the engine. It also covers alpha merged from a
 * second image, loading from internal and external storage, and 0 for missing files.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.Engine;
import stubs.Gl;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TexturesTest
{
	/** tex.png is 4x2: red, green, blue, white over black, yellow, cyan, magenta, all opaque. */
	private static final int[] TOP_ROW = { 255, 0, 0, 255, 0, 255, 0, 255, 0, 0, 255, 255, 255, 255, 255, 255 };
	/**
	 * Both rows hold R, G, B, A for each pixel, left to right.
	 */
	private static final int[] BOTTOM_ROW = { 0, 0, 0, 255, 255, 255, 0, 255, 0, 255, 255, 255, 255, 0, 255, 255 };

	private MainActivity mActivity;
	private Gl mGl;

	@Before
	public void startApp()
	{
		Engine.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mGl = new Gl();
		mActivity = Launcher.startAppWithSurface(mGl);
	}

	/** The first row of an upload, as the bytes that GL reads from memory. */
	private static int[] firstRowBytes(Gl.TexImage upload)
	{
		// Expects the upload to hold one packed pixel per int in an array-backed IntBuffer.
		int[] pixels = ((IntBuffer) upload.pixels).array();
		// Native byte order reproduces the bytes as they sit in memory, so each int unpacks into
		// its four bytes in upload order.
		ByteBuffer bytes = ByteBuffer.allocate(upload.width * 4).order(ByteOrder.nativeOrder());
		bytes.asIntBuffer().put(pixels, 0, upload.width);
		int[] result = new int[upload.width * 4];
		for (int i = 0; i < result.length; i++)
		{
			// The mask turns signed bytes into 0 to 255.
			result[i] = bytes.get(i) & 0xFF;
		}
		return result;
	}

	private String levels()
	{
		StringBuilder levels = new StringBuilder();
		for (Gl.TexImage upload : mGl.mTexImages)
		{
			levels.append(upload.level).append(':').append(upload.width).append('x').append(upload.height).append(' ');
		}
		return levels.toString().trim();
	}

	@Test
	public void texturesLoadFlippedInRgbaWithTheirLevels() throws Exception
	{
		int texture = AssetsManager.loadTexture("assets/textures/tex.png");
		assertTrue(texture > 0);
		assertEquals(4, AssetsManager.getLastLoadedTextureWidth());
		assertEquals(2, AssetsManager.getLastLoadedTextureHeight());
		// Each level halves both sides, never below 1: 4x2, then 2x1, then 1x1.
		assertEquals("0:4x2 1:2x1 2:1x1", levels());
		// The first uploaded row is the image's bottom row, so uploads are flipped.
		assertArrayEquals(BOTTOM_ROW, firstRowBytes(mGl.mTexImages.get(0)));

		AssetsManager.loadTextureData("assets/textures/tex.png");
		// The engine gets 4 × 2 × 4 = 32 bytes, not flipped, so they start with the top row.
		byte[] data = (byte[]) Engine.calls("setJavaReturnedBytes").get(0).args[0];
		assertEquals(4 * 2 * 4, data.length);
		for (int i = 0; i < TOP_ROW.length; i++)
		{
			assertEquals(TOP_ROW[i], data[i] & 0xFF);
		}

		mGl.mTexImages.clear();
		assertTrue(AssetsManager.loadTextureWithAlpha("assets/textures/tex.png", "assets/textures/alpha.png") > texture);
		assertEquals("0:4x2 1:2x1 2:1x1", levels());
		// The colors match BOTTOM_ROW, while the alpha bytes across that row become 255, 170, 85
		// and 0, taken from alpha.png.
		assertArrayEquals(new int[] { 0, 0, 0, 255, 255, 255, 0, 170, 0, 255, 255, 85, 255, 0, 255, 0 },
				firstRowBytes(mGl.mTexImages.get(0)));

		byte[] png = AssetsManager.getBytesFromInputStream(mActivity.getAssets().open("textures/tex.png"));
		// The PNG is cut by one byte before it is saved, and loading it from internal/ and from
		// external/ must still give a texture.
		png = Arrays.copyOf(png, png.length - 1);
		Files.write(new File(AssetsManager.getInternalMemoryPath(), "in.png").toPath(), png);
		AssetsManager.initExternalStorage();
		Files.write(new File(AssetsManager.mExternalStorageDirectory, "out.png").toPath(), png);
		assertTrue(AssetsManager.loadTexture("internal/in.png") > 0);
		assertTrue(AssetsManager.loadTexture("external/out.png") > 0);
		// Missing files give texture 0, in assets as well as in internal storage.
		assertEquals(0, AssetsManager.loadTexture("assets/textures/none.png"));
		assertEquals(0, AssetsManager.loadTexture("internal/none.png"));
	}
}
