/*
 * Robolectric tests of how TroikaSensorManager turns sensor events into a 4x4 rotation matrix for
 * the current display rotation. Setup launches the app, turns the display to 90 degrees, clears
 * the static first-reading flag and fills the static matrix with 7s, so a matrix that no event
 * wrote is recognisable. Each test adds its sensors to the shadow sensor manager before
 * initSensors, sends events, and compares the matrix with the flat-device expectations for each
 * display rotation. The rotation-vector path sets the first-reading flag; the accelerometer and
 * magnetic path waits until both sensors have reported, and leaves the flag false.
 */
package com.valnezo.troika.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.valnezo.troika.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest
{
	/** The device lying flat with its top to the north, seen from a display turned by 90 degrees. */
	private static final float[] FLAT_AT_90 = { 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * The same flat device at 180 degrees: both horizontal axes are negated, and z and w are
	 * unchanged.
	 */
	private static final float[] FLAT_AT_180 = { -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * At 270 degrees the first two rows of FLAT_AT_90 appear with their signs flipped.
	 */
	private static final float[] FLAT_AT_270 = { 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	private MainActivity mActivity;
	private ShadowSensorManager mSensors;

	@Before
	public void startApp()
	{
		mActivity = Launcher.startApp();
		mSensors = shadowOf((SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE));
		shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The flag is static and a previous test may have set it; the rotation-vector test checks
		// that it turns true.
		TroikaSensorManager.mIsFirstCorrectReading = false;
		// A rotation matrix entry lies between -1 and 1, so any cell still holding 7 shows that no
		// event wrote the matrix.
		Arrays.fill(TroikaSensorManager.mRotationMatrixFromSensor, 7f);
	}

	private Sensor addSensor(int type)
	{
		Sensor sensor = ShadowSensor.newInstance(type);
		mSensors.addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values)
	{
		// The built event goes to every listener registered with the shadow manager, which
		// includes the app's after initSensors.
		mSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	private void sendAt(int displayRotation, Sensor sensor, float... values)
	{
		// The display rotation changes just before the event, so the matrix must be remapped on
		// each event and not fixed at init.
		shadowOf(mActivity.getWindowManager().getDefaultDisplay()).setRotation(displayRotation);
		send(sensor, values);
	}

	@Test
	public void rotationVectorGivesTheMatrixForTheDisplay()
	{
		Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
		TroikaSensorManager.initSensors();
		// The quaternion (0, 0, 0, 1), with w last, is the identity: the device lies flat with its
		// top to the north, which at display rotation 90 gives FLAT_AT_90.
		send(rotation, 0, 0, 0, 1);

		assertArrayEquals(FLAT_AT_90, TroikaSensorManager.mRotationMatrixFromSensor, 0.0001f);
		assertTrue(TroikaSensorManager.mIsFirstCorrectReading);
		sendAt(Surface.ROTATION_270, rotation, 0, 0, 0, 1);
		assertArrayEquals(FLAT_AT_270, TroikaSensorManager.mRotationMatrixFromSensor, 0.0001f);
		sendAt(Surface.ROTATION_180, rotation, 0, 0, 0, 1);
		assertArrayEquals(FLAT_AT_180, TroikaSensorManager.mRotationMatrixFromSensor, 0.0001f);
		TroikaSensorManager.deinitSensors();
		// deinitSensors must unregister the static listener instance from the sensor manager.
		assertFalse(mSensors.hasListener(TroikaSensorManager.mTroikaSensorManager));
	}

	@Test
	public void accelerometerAndMagneticFieldGiveTheMatrixOnceBothReported()
	{
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		TroikaSensorManager.initSensors();

		// Gravity lies entirely along z, so the device is flat; an accelerometer reading on its
		// own must leave the matrix untouched.
		send(accelerometer, 0, 0, 9.81f);
		assertMatrixUntouched();
		// A field pointing north along y and down along z, together with the earlier gravity,
		// gives the identity orientation, remapped here for 90 degrees.
		send(magnetic, 0, 30, -40);
		assertArrayEquals(FLAT_AT_90, TroikaSensorManager.mRotationMatrixFromSensor, 0.0001f);
		assertFalse(TroikaSensorManager.mIsFirstCorrectReading);
		// Only the magnetic sensor reports again, so the new matrix at 180 degrees must reuse the
		// stored accelerometer reading.
		sendAt(Surface.ROTATION_180, magnetic, 0, 30, -40);
		assertArrayEquals(FLAT_AT_180, TroikaSensorManager.mRotationMatrixFromSensor, 0.0001f);
	}

	private static void assertMatrixUntouched()
	{
		float[] untouched = new float[16];
		Arrays.fill(untouched, 7f);
		// Sixteen 7s, the value setup wrote, are compared with zero tolerance, so any write at all
		// fails the check.
		assertArrayEquals(untouched, TroikaSensorManager.mRotationMatrixFromSensor, 0f);
	}
}
