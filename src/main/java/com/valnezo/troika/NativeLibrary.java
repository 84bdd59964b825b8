package com.valnezo.troika;

/**
 * JNI bridge to the native engine, which does the drawing and the game logic.
 */
public class NativeLibrary
{
	static
	{
		// Runs on first use of the class, before any native method can be called; a missing
		// library throws UnsatisfiedLinkError here.
		System.loadLibrary("troika");
	}

	public static native void init();
	public static native void step();
	public static native void setViewportProperties(int x, int y, int width, int height);
	public static native void setScreenSize(int width, int height);
	public static native void setScreenDensity(int density);
	public static native void setReturnedFileNameForJustDownloadedFile(String fileName);
	public static native void locationChanged();
}
