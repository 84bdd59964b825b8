/*
 * Plays raw-resource videos in a single view that is added to and removed from the main activity's
 * container. The constructor records the instance in mStaticMe, so the static control methods need
 * it to have run first; before that, their NullPointerException is caught and logged. Each control
 * method posts its view work through runOnUiThread. playVideo picks its steps from mCurrentState
 * and the mHasBeenStopped flag, which stopVideo and hideVideo set and the restart paths clear. The
 * last size and margins are kept in statics so that a restart can apply them again.
 */
package com.valnezo.troika.androidutils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valnezo.troika.MainActivity;

import java.io.File;

public class TroikaVideoView extends VideoView {
	
	public MainActivity mMainAct;
	private static TroikaVideoView mStaticMe = null;
	public static boolean mHasBeenStopped = false;
	public static String mVideoFileName = "";
	private static String mExternalStorageDirectory;
	static int mX;
	static int mY;
	static int mcX;
	static int mcY;
	
	public enum VideoState
    {
		STATE_IDLE,
        STATE_PLAYING,
        STATE_STOPED,
        STATE_PAUSED,
        STATE_HIDDEN
    };
	/**
	 * Starts as IDLE in the constructor and is changed only by the tasks that stopVideo and
	 * pauseVideo post.
	 */
	VideoState mCurrentState;
	
	public TroikaVideoView(MainActivity context)
	{
		super(context);
		mCurrentState = VideoState.STATE_IDLE;
		mMainAct = context;
		mStaticMe = this;
		
		 // Runs after mStaticMe is set, because it reads the package name through that field.
		 initExternalStorage();
		
		setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
			
			}
		});
	}

	/**
	 * x and y become the layout width and height, and cx and cy the left and top margins; for
	 * example, (640, 360, 20, 40) gives a 640 by 360 view placed 20 right and 40 down.
	 */
	public static void setSizeAndPosition(int x, int y, int cx, int cy)
	{
		try
		{
			// Stored so the restart branch in playVideo can apply the same layout again.
			mX = x;
			mY = y;
			mcX = cx;
			mcY = cy;
			
			final int capturedX = x;
			final int capturedY = y;
			final int capturedCx = cx;
			final int capturedCy = cy;
			
			mStaticMe.mMainAct.runOnUiThread(new Runnable() {
			     public void run() {
			    	RelativeLayout.LayoutParams mSurfaceViewLayoutParams = new RelativeLayout.LayoutParams(capturedX, capturedY);
					Log.v("","java video: "+capturedCx+"  "+capturedCy+" "+capturedX+" "+capturedY);
					mSurfaceViewLayoutParams.setMargins(capturedCx, capturedCy, 0, 0);
					mStaticMe.setLayoutParams(mSurfaceViewLayoutParams);
			     }
			});
		}
		catch(Exception e)
		{
			Log.e("RRR","VIDEO ERROR",e);
		}
	}

	public static void stopVideo()
	{
		// The flag is set at once on the calling thread, while mCurrentState changes only when the
		// posted task runs.
		mHasBeenStopped = true;
		try
		{
			mStaticMe.mMainAct.runOnUiThread(new Runnable() {
			     public void run() {
					   mStaticMe.stopPlayback();
					   mStaticMe.mCurrentState = VideoState.STATE_STOPED;
			     }
			});
		}
		catch(Exception e)
		{
			Log.e("RRR","VIDEO ERROR",e);
		}
		
	}
	
	public static void pauseVideo()
	{
		try
		{
			mStaticMe.mMainAct.runOnUiThread(new Runnable() {
			     public void run() {
			    	 mStaticMe.pause();
			    	 mStaticMe.mCurrentState = VideoState.STATE_PAUSED;
			     }
			});
		}
		catch(Exception e)
		{
			Log.e("RRR","VIDEO ERROR",e);
		}
	}
	
	public static void showVideo(){
		try
		{
			mStaticMe.mMainAct.runOnUiThread(new Runnable() {
			     public void run() {
							if(mStaticMe.getParent() == null)
							{
								Log.v("","java video add and show");
								mStaticMe.mMainAct.mMainContainer.addView(mStaticMe);
								mStaticMe.setVisibility(View.VISIBLE);
								mStaticMe.setZOrderOnTop(true);
								mStaticMe.bringToFront();
							}
							else
							{
								Log.v("","java video show");
								mStaticMe.setVisibility(View.VISIBLE);
								mStaticMe.setZOrderOnTop(true);
								mStaticMe.bringToFront();
							}
			     }
			});
		}
		catch(Exception e)
		{	
			Log.e("RRR","VIDEO ERROR",e);
		}
	}
	
	public static void hideVideo(){
		try
		{
			mStaticMe.mMainAct.runOnUiThread(new Runnable() {
			     public void run() {
			    	 // Stops and detaches without touching mCurrentState, so the next playVideo
			    	 // still branches on the state set before hiding, and each branch that plays
			    	 // re-adds a detached view.
			    	 mStaticMe.stopPlayback();
			    	 mHasBeenStopped = true;
			    	 if(mStaticMe.getParent() != null)
						{
							Log.v("","java video remove");
							mStaticMe.mMainAct.mMainContainer.removeView(mStaticMe);
							mStaticMe.setZOrderOnTop(false);
						}

			     }
			});
		}
		catch(Exception e)
		{	
			Log.e("RRR","VIDEO ERROR",e);
		}
	}

	
	public static void playVideo()
	{
		try
		{
			mStaticMe.mMainAct.runOnUiThread(new Runnable() {
			     public void run() {
		
			    	 // Starting playback never changes mCurrentState, so the state stays IDLE or
			    	 // PAUSED across repeated plays.
			    	 switch (mStaticMe.mCurrentState){
				     	
				     	case STATE_IDLE:
				     		
				     		if(mStaticMe.getParent() == null)
							{
								Log.v("","java state idle has no parent");
								mStaticMe.mMainAct.mMainContainer.addView(mStaticMe);
							}
				     		 Log.v("","java state idle");
				     		mStaticMe.setVisibility(View.VISIBLE);
							mStaticMe.setZOrderOnTop(true);
							mStaticMe.bringToFront();
							mStaticMe.start();
							
				     		break;
				     	case STATE_STOPED:
				     		Log.v("","java state stopped");
				     		if(mStaticMe.getParent() == null)
							{
								mStaticMe.mMainAct.mMainContainer.addView(mStaticMe);
								mStaticMe.setZOrderOnTop(true);
							}
				     		// Reloads the resource URI from the stored name before start(); the
				     		// name is already stripped, so setVideo leaves it as is.
				     		setVideo(mVideoFileName);
				     		mStaticMe.start();
				     		mHasBeenStopped = false;
				     		break;
				     	case STATE_PAUSED:
				     		// True after stopVideo or hideVideo has run stopPlayback, so this
				     		// branch reattaches, reloads the URI, restarts and applies the stored
				     		// size again; otherwise a plain start() resumes.
				     		if(mHasBeenStopped)
				     		{
				     			if(mStaticMe.getParent() == null)
								{
									Log.v("","java state stopped has no parent");
									mStaticMe.mMainAct.mMainContainer.addView(mStaticMe);
								}
								mStaticMe.setVisibility(View.VISIBLE);
								mStaticMe.setZOrderOnTop(true);
								mStaticMe.bringToFront();
								setVideo(mVideoFileName);
								mStaticMe.start();
								mHasBeenStopped = false;
								setSizeAndPosition(mX, mY, mcX, mcY);
			     		}
				     		else
				     		{
				     			Log.v("","java state paused hasn't been stopped");
					     		mStaticMe.start();
				     		}
			     			Log.v("","java state paused");
				     		break;
				     	case STATE_HIDDEN:	     		
				     		Log.v("","java hidden");
				     		break;
				     }
			     }
			});
		}
		catch(Exception e)
		{
			Log.e("RRR","VIDEO ERROR",e);
		}
	}
	
	public static void setVideo(String aVideoFileName)
	{
		try
		{
			// Strips the folder and extension so the bare name matches a raw resource; for
			// example, "assets/video/intro.mp4" becomes "intro". Every occurrence is removed, not
			// just a prefix or suffix.
			mVideoFileName = aVideoFileName.replace("video/", "");
			mVideoFileName = mVideoFileName.replace(".mp4", "");
			mVideoFileName = mVideoFileName.replace("assets/", "");
			// Copied into a final local so the posted task uses this call's name even if
			// mVideoFileName changes meanwhile.
			final String finalVideoFileName = mVideoFileName;
			mStaticMe.mMainAct.runOnUiThread(new Runnable() {
			     public void run() {
					try
					  {
						  final String PACKAGE_NAME = mStaticMe.mMainAct.getPackageName();
						  // getIdentifier returns 0 when no raw resource has that name, and the
						  // URI is then built with 0 as the id.
						  final int resID = mStaticMe.mMainAct.getResources().getIdentifier(finalVideoFileName, "raw", PACKAGE_NAME);
						  Uri videouri = Uri.parse("android.resource://" + PACKAGE_NAME + "/" + resID);
						  mStaticMe.setVideoURI(videouri);
					  }
					  catch(Exception e)
					  {
						Log.e("RRR","video",e);
					  }
			     }
			});
		}
		catch(Exception e)
		{
			Log.e("RRR","VIDEO ERROR",e);
		}
	}
	
	private static void initExternalStorage()
	{
		// Builds the app's folder path under the external storage root, ending in a slash.
		mExternalStorageDirectory = Environment.getExternalStorageDirectory()  
		+ "/Android/data/"+mStaticMe.mMainAct.getPackageName()+"/files/";
		// The folder is created only when storage is mounted writable; a read-only or absent mount
		// is only logged.
		if (isExternalStorageAvailable() && !isExternalStorageReadOnly())
			try 
			{
				File folder = new File(mExternalStorageDirectory);
				if (!folder.exists()){
				   Log.v("","folder does not exist, creating...");
				   folder.mkdirs();
				   String message;
				   // Existence is checked again because the result of mkdirs is not used; the log
				   // shows whether creation worked.
				   if (!folder.exists()){
				    message = "grds";
				   }     
				   else
				   {
				    message = "folder exists";
				   } 
				  Log.v("",message);
				}
				else
				{
				  Log.v("","folder exists");
				}
				} catch(Exception e){
					Log.v("Exception","can not read the folder "+e);
				}
		else
		{
			Log.v("FileUtils", "Storage not available or read only");
		}
	}

	/**
	 * True only for the mounted read-only state; any other state, including not mounted, gives
	 * false.
	 */
	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when mounted writable, since read-only is a separate state value.
	 */
	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}
}
