/*
 * Keeps a 4x4 rotation matrix for the display's current orientation in the static
 * mRotationMatrixFromSensor. The constructor stores the instance in mTroikaSensorManager.
 * initSensors needs mActivity set and that instance already created, and registers it on the UI
 * thread for the rotation vector sensor, or for the accelerometer and magnetic field sensors when
 * that sensor is absent. onSensorChanged picks its path by whether mRotationVectorSensor was
 * found, builds a matrix, remaps it to the screen rotation and overwrites the shared matrix.
 * deinitSensors unregisters the same instance.
 */
package com.valnezo.troika.androidutils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.valnezo.troika.MainActivity;

public class TroikaSensorManager implements SensorEventListener {

	public static MainActivity mActivity;
    public static SensorManager mSensorManager = null;
	static public Sensor mRotationVectorSensor = null;
	/**
	 * Sixteen floats hold a 4x4 matrix; each update overwrites it in place, so readers keep the
	 * same array.
	 */
	static public float[] mRotationMatrixFromSensor = new float[16];
	
	public static TroikaSensorManager mTroikaSensorManager;
	
	/**
	 * Turns true after the first rotation vector matrix is remapped; the accelerometer path never
	 * sets it.
	 */
	public static boolean mIsFirstCorrectReading = false;
	public static float[] mOrientation = new float[3];
	
	protected static final float EPSILON = 0.000001f;
	
	static boolean gyroExists = false;
	
	private float[] accels;
    private float[] mags;
    /**
     * Set on the first accelerometer reading and never cleared, so once both arrays exist every
     * later accelerometer or magnetic event recomputes the matrix.
     */
    private boolean sensorReady;
    
	public TroikaSensorManager()
	{
		mTroikaSensorManager = this;
	}

	
	static void deinitSensors()
	{
		try {
            // Exceptions are swallowed, so calling this before initSensors has set mSensorManager
            // has no visible effect.
            mSensorManager.unregisterListener(mTroikaSensorManager);
		} catch (Exception e) {}
	}

	
	static void initSensors()
    {
		// All registration runs inside the Runnable, so any exception is caught and logged there
		// instead of reaching the caller.
		mActivity.runOnUiThread(new Runnable() {     public void run() {
			try
			{
				mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
				mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
				// The rotation vector uses SENSOR_DELAY_FASTEST; the fallback pair uses the slower
				// SENSOR_DELAY_GAME.
				if(mRotationVectorSensor != null) mSensorManager.registerListener(mTroikaSensorManager, 
		                mRotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
				
				// no rotation vector sensor: fall back to accelerometer + magnetic field
				if(mRotationVectorSensor == null)
				{
					Log.w("RRR","SM rotationvector null, goinc acc + mf");
					mSensorManager.registerListener(mTroikaSensorManager, 
							mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
					mSensorManager.registerListener(mTroikaSensorManager, 
							mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
				}
                Log.w("RRR","SM :mSensorManager: "+mSensorManager.toString());
                Log.w("RRR","SM: :mRotationVectorSensor null?: "+(mRotationVectorSensor == null));
			}
			catch(Exception e)
			{
				Log.w("RRR","SM: init error");
				Log.e("RRR","RRR init sensors: ",e);
			}
            Log.w("RRR","SM: init 4");
		}});
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		
		// Tests the sensor found at init time rather than the event, so when a rotation vector
		// sensor exists, only its events are used and all others are ignored.
		if(mRotationVectorSensor != null)
		{
			if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
			{
				Display display = mActivity.getWindowManager().getDefaultDisplay(); 
		    	float[] rotationMatrix = new float[16];
				float[] values = event.values;
		    	int axisX = SensorManager.AXIS_X;
		        int axisY = SensorManager.AXIS_Y;
		    	SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
		    	
		    	// These cases map device axes to screen axes; ROTATION_180 flips both X and Y.
		    	int rotation = 0;
		        try
		        {
		        	rotation = display.getRotation();  
		        	switch (rotation) {  
		        	case Surface.ROTATION_0:  
		        		axisX = SensorManager.AXIS_X;  
		        		axisY = SensorManager.AXIS_Y;  
		        		break;  
		            case Surface.ROTATION_90:  
		                axisX = SensorManager.AXIS_Y;  
		                axisY = SensorManager.AXIS_MINUS_X;   
		                break;  
		            case Surface.ROTATION_180:  
		                axisX = SensorManager.AXIS_MINUS_X;  
		                axisY = SensorManager.AXIS_MINUS_Y;  
		                break;  
		            case Surface.ROTATION_270:  
		            	axisX = SensorManager.AXIS_MINUS_Y;  
		                axisY = SensorManager.AXIS_X;  
		                break;
		          }  
		        }
		        catch(Throwable t)
		        {
		        	// Setting this is overridden right after the try, so a rotation lookup
		        	// failure still counts as a correct reading and the default axes are used.
		        	mIsFirstCorrectReading = false;
		        }
		        // Writes the screen-aligned matrix into the shared array; with the default X and Y
		        // axes, as for ROTATION_0, the result equals rotationMatrix.
		        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, mRotationMatrixFromSensor);   
		        mIsFirstCorrectReading = true;
			}
		}
		else
		{
			switch (event.sensor.getType()) 
		    {
		        case Sensor.TYPE_ACCELEROMETER:
		            // Copies the values so the stored reading keeps its numbers whatever later
		            // happens to the event's array.
		            accels = event.values.clone();
		            sensorReady = true;
		            break;
		            
		        case Sensor.TYPE_MAGNETIC_FIELD:
		            mags = event.values.clone();
		            break;
		    }

		    // Needs one reading of each kind; until a magnetic event has arrived, accelerometer
		    // events do nothing more.
		    if (mags != null && accels != null && sensorReady) 
		    {
		    	Display display = mActivity.getWindowManager().getDefaultDisplay(); 
		    	
		        float[] rotationMatrix = new float[16];
		        float[] inclinationMatrix = new float[16];

		        // Returns false when no matrix can be built from the two readings, and the shared
		        // matrix then keeps its previous value.
		        boolean rotated = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accels, mags);
		        if (rotated) 
		        {
		        	int axisX = SensorManager.AXIS_X;
		            int axisY = SensorManager.AXIS_Y;

			        // Same mapping as the rotation vector path, but there is no try here, so a
			        // failing rotation lookup escapes onSensorChanged.
			        int rotation = display.getRotation();  
			        switch (rotation) {  
			        	case Surface.ROTATION_0:  
			        		axisX = SensorManager.AXIS_X;  
			        		axisY = SensorManager.AXIS_Y;  
			        		break;  
			            case Surface.ROTATION_90:  
			                axisX = SensorManager.AXIS_Y;  
			                axisY = SensorManager.AXIS_MINUS_X;   
			                break;  
			            case Surface.ROTATION_180:  
			                axisX = SensorManager.AXIS_MINUS_X;  
			                axisY = SensorManager.AXIS_MINUS_Y;  
			                break;  
			            case Surface.ROTATION_270:  
			            	axisX = SensorManager.AXIS_MINUS_Y;  
			                axisY = SensorManager.AXIS_X;  
			                break;
			        }  
			        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, mRotationMatrixFromSensor);   
		        }
		    }
		}
	}
	
	

}
