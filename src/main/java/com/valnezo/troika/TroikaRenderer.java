package com.valnezo.troika;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.qualcomm.QCAR.QCAR;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drawing happens in the native library; this class only passes surface size and density to it and
 * initializes it.
 */
public class TroikaRenderer implements GLSurfaceView.Renderer
{
    /** Whether the native application has already been initialized */
    public static boolean mApplicationAlreadyInitialized = false;
   
    /** The Activity of the Application */
    private static Activity mContext;
    
    /** GL view */
    public GLSurfaceView mView;
    
	 /** GL interface */
    public GL10 mGl;
    
    /** Stores if the Renderer should use a translucent background */
    private boolean mTranslucentBackground;
    
	/** Height of the view port */
    public static int mViewportHeight;
    
    /** Width of the view port */
    public static int mViewportWidth;
      
    /** Native frame rendering method */
    public native void renderFrame();
     
	public TroikaRenderer(Activity act) {
		mContext = act;
    }
	
    public void onDrawFrame(GL10 gl)
    {      
        // Call native rendering method.
        NativeLibrary.step();
    }
     
	/** Set the surface properties when creating or re-creating it */
    public static void setQCARProperties() {
		// Call Vuforia function to (re)initialize rendering after first use
        // or after OpenGL ES context was lost (e.g. after onPause/onResume)
    	QCAR.onSurfaceChanged(mViewportWidth, mViewportHeight);
    	// Vuforia expects the viewport size to be set before its rendering is reinitialized.
    	QCAR.onSurfaceCreated();
    }
     
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        int tempWidth, tempHeight;

        /** set view port, always in landscape orientation */
        if (height > width) {
        	tempWidth = height;
        	tempHeight = width;
        }
        else {
        	tempWidth = width;
        	tempHeight = height;	
        }

        gl.glViewport(0, 0, tempWidth, tempHeight);
        
        mViewportWidth = tempWidth;
        mViewportHeight = tempHeight;
        
       Log.w("RRR", "Android screen density 1: " + mContext.getResources().getDisplayMetrics().densityDpi);
       
        // Screen size and density are given to the native side only on the first surface change;
        // later size changes only update the GL viewport and the static fields.
        if (!mApplicationAlreadyInitialized) {
        	Log.w("RRR", "setViewportProperties");
        	NativeLibrary.setViewportProperties(0, 0, tempWidth, tempHeight);
        	Log.w("RRR", "setScreenSize");
        	NativeLibrary.setScreenSize(tempWidth, tempHeight);
        	Log.w("RRR", "setDensity");
        	NativeLibrary.setScreenDensity(mContext.getResources().getDisplayMetrics().densityDpi);
        	Log.w("RRR", "init");
			// init() comes last, after viewport, size and density have been set.
			NativeLibrary.init();
            mApplicationAlreadyInitialized = true;
       }
       Log.w("RRR", "Android screen size: " + tempWidth + " " + tempHeight);
       Log.w("RRR", "Android screen density: " + mContext.getResources().getDisplayMetrics().densityDpi);
    }
         
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	Log.w("RRR", "OnSurfaceCreated");
    	// AssetsManager is given the GL context every time the surface is created, since a new
    	// surface may come with a new context.
    	AssetsManager.init(mContext, gl);
    	mGl = gl;
        // Set the background color to black ( rgba ).
        if(mTranslucentBackground)
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        else
            gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        Log.w("RRR", gl.glGetString(GL10.GL_EXTENSIONS));
    }
}
