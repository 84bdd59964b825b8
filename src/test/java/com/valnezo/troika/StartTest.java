/*
 * Drives TroikaRenderer by hand on a stub GL to check the one-time engine start and the landscape
 * viewport. The static already-initialized flag and the engine record are reset first, so the
 * start calls show up in this run.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.qualcomm.QCAR.QCAR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Engine;
import stubs.Gl;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsAndRendersInLandscape()
	{
		TroikaRenderer.mApplicationAlreadyInitialized = false;
		Engine.clear();
		TroikaRenderer renderer = Launcher.rendererOf(Launcher.startApp());
		Gl gl = new Gl();

		renderer.onSurfaceCreated(gl.gl, null);
		// A portrait 480x800 surface gives an 800x480 viewport, with the sides swapped to
		// landscape. The engine gets viewport, size and density 160 once, before init.
		renderer.onSurfaceChanged(gl.gl, 480, 800);
		renderer.onDrawFrame(gl.gl);
		// A later landscape size goes to GL as it is but is not sent to the engine again.
		// setQCARProperties passes on the latest size, 1280x720.
		renderer.onSurfaceChanged(gl.gl, 1280, 720);
		renderer.onDrawFrame(gl.gl);
		TroikaRenderer.setQCARProperties();

		assertArrayEquals(new int[] { 0, 0, 800, 480 }, gl.mViewports.get(0));
		assertArrayEquals(new int[] { 0, 0, 1280, 720 }, gl.mViewports.get(1));
		assertEquals("[setViewportProperties(0, 0, 800, 480), setScreenSize(800, 480), setScreenDensity(160), init(), step(), step()]",
				Engine.calls().toString());
		assertEquals(1280, QCAR.mSurfaceWidth);
		assertEquals(720, QCAR.mSurfaceHeight);
	}
}
