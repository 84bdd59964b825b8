/*
 * Stand-in for the AR SDK's QCAR class, which no package registry serves. It has only the
 * calls that TroikaRenderer makes, and keeps the surface size it was given.
 */
package com.qualcomm.QCAR;

public class QCAR
{
	public static int mSurfaceWidth;
	public static int mSurfaceHeight;
	public static boolean mSurfaceCreated;

	public static void onSurfaceChanged(int width, int height)
	{
		mSurfaceWidth = width;
		mSurfaceHeight = height;
	}

	public static void onSurfaceCreated()
	{
		mSurfaceCreated = true;
	}
}
