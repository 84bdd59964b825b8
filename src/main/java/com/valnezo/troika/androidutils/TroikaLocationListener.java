/*
 * Tracks the device position and passes each new fix to native code. The static mActivity must be
 * set first, because the constructor uses it to get the location manager and registers itself for
 * network and GPS updates. init() then reads that manager, so the constructor must already have
 * run. Fixes arrive in onLocationChanged, which fills the shared two-element mReturnedLocation
 * that getLocation() hands out, and then calls into NativeLibrary.
 */
package com.valnezo.troika.androidutils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.valnezo.troika.MainActivity;
import com.valnezo.troika.NativeLibrary;

public class TroikaLocationListener implements  LocationListener {

	public static MainActivity mActivity;
	public static Location mCurrentLocation;

	public static LocationManager mLocationManager;
	public static double[] mReturnedLocation = new double[2];
	
	public TroikaLocationListener()
	{
		mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status
		boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// Both providers deliver to the same onLocationChanged, at most every 5000 ms or 10 m, so
		// the latest fix from either one wins.
		if(isNetworkEnabled) mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,5000,10,this);
		if(isGPSEnabled)mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000,10,this);		
	}
	
	void deinitSensors()
	{
		mLocationManager.removeUpdates(this);
	}

	static void init()
    {
		try
		{
	        // Seeds mCurrentLocation only, preferring the network's last fix over GPS;
	        // mReturnedLocation stays unchanged until a real update arrives.
	        Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        if(location == null) location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        if(location == null)
	        {
	        	// no known location yet: fall back to a fixed default position
	        	Criteria criteria = new Criteria();
	            criteria.setAccuracy(Criteria.ACCURACY_FINE);
	            String provider = mLocationManager.getBestProvider(criteria, true);
	        	location = new Location(provider);
	        	location.setLatitude(52.335339);
	        	location.setLongitude(19.268303);
	        }
	        if(location!=null)
	        {
	        	mCurrentLocation = new Location(location);
	        }
		}
		catch(Exception e)
		{
			// Any failure, including a manager that is still null because the constructor has not
			// run, is only logged, and mCurrentLocation keeps its old value.
			Log.e("RRR","RRR init location listener: ",e);			
		}
    }
	
	static double[] getLocation()
	{
		// Returns the same array each time, so callers see later updates in place: index 0 is
		// latitude, index 1 longitude.
		return mReturnedLocation;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		// Both coordinates are written before the native call, so the new pair is already in place
		// when native code is notified.
		mReturnedLocation[0] = location.getLatitude();
		mReturnedLocation[1] = location.getLongitude();
		NativeLibrary.locationChanged();
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
        case LocationProvider.OUT_OF_SERVICE:
                Log.v("PROVIDER", "provider out of service");
                break;

        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.v("PROVIDER", "provider temporarily unavailable");
                break;

        case LocationProvider.AVAILABLE:
                Log.v("PROVIDER", "provider available");
                break;

        }	
	}


}
