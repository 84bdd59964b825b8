/*
 * Robolectric tests of TroikaLocationListener. A simulated GPS fix must reach both the listener's
 * stored location and the engine's locationChanged. init must seed the current location from the
 * network provider's last known fix, or from a fixed position when there is none. Each test starts
 * with an empty Engine record and a freshly launched MainActivity, and the first test relies on
 * that launch having registered a listener with the location manager.
 */
package com.valnezo.troika.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Engine;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
	@Before
	public void startApp()
	{
		// The Engine record is static, so clearing it keeps calls from an earlier test out of the
		// exact-list assertion below.
		Engine.clear();
		Launcher.startApp();
	}

	@Test
	public void locationUpdatesReachTheEngine()
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.5347);
		location.setLongitude(17.5826);
		shadowOf(TroikaLocationListener.mLocationManager).simulateLocation(location);
		// Idling the main looper runs whatever callbacks the simulated fix posted; without it the
		// assertions could run before any update arrived.
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(new double[] { 52.5347, 17.5826 }, TroikaLocationListener.getLocation(), 0.0001);
		// The record must hold exactly one locationChanged, so the app start after the clear may
		// make no other engine call.
		assertEquals("[locationChanged()]", Engine.calls().toString());

		((TroikaLocationListener) shadowOf(TroikaLocationListener.mLocationManager).getLocationUpdateListeners().get(0)).deinitSensors();
		assertTrue(shadowOf(TroikaLocationListener.mLocationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void initFallsBackToTheFixedPosition()
	{
		TroikaLocationListener.init();
		assertEquals(52.335339, TroikaLocationListener.mCurrentLocation.getLatitude(), 0.000001);
		assertEquals(19.268303, TroikaLocationListener.mCurrentLocation.getLongitude(), 0.000001);

		Location known = new Location(LocationManager.NETWORK_PROVIDER);
		known.setLatitude(50.0);
		// After a last known network fix is set, a second init must take its latitude instead of
		// the fixed one.
		shadowOf(TroikaLocationListener.mLocationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
		TroikaLocationListener.init();
		assertEquals(50.0, TroikaLocationListener.mCurrentLocation.getLatitude(), 0.000001);
	}
}
