/*
 * Creates the GL surface and fills the static hooks of the helper classes with this activity and
 * that surface before the renderer is attached. It then builds the container and starts the video,
 * sensor and location helpers. onPause and onResume pass the lifecycle on to the surface.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.valnezo.http.HttpRequestAsynchExecutor;
import com.valnezo.score.ScoresSendManager;
import com.valnezo.troika.androidutils.TroikaLocationListener;
import com.valnezo.troika.androidutils.TroikaSensorManager;
import com.valnezo.troika.androidutils.TroikaVideoView;
import com.valnezo.troika.androidutils.Utils;

/**
 * The start: a GL surface driven by TroikaRenderer, in a container that the video overlay joins.
 * The native engine calls the rest.
 */
public class MainActivity extends Activity
{
	/**
	 * Public so that the video overlay can be added to it; VideoTest finds that view as child 1,
	 * after the GL surface.
	 */
	public RelativeLayout mMainContainer;
	private GLSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mGLView = new GLSurfaceView(this);
		Utils.mContext = this;
		Utils.mView = mGLView;
		TroikaLocationListener.mActivity = this;
		TroikaSensorManager.mActivity = this;
		HttpRequestAsynchExecutor.initContext(this);
		ScoresSendManager.init(this);

		mGLView.setRenderer(new TroikaRenderer(this));
		mMainContainer = new RelativeLayout(this);
		mMainContainer.addView(mGLView);
		setContentView(mMainContainer);

		new TroikaVideoView(this);
		new TroikaSensorManager();
		new TroikaLocationListener();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// GLSurfaceView needs these calls to pause and resume its rendering thread.
		mGLView.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
	}
}
