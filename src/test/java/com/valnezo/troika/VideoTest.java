/*
 * Checks the TroikaVideoView overlay through its static calls on a launched activity and
 * Robolectric's shadow VideoView. An assets/video path is expected to play from the raw resource
 * with the same base name. The view is expected to join the main container as its second child,
 * and to come back into it when shown or played again.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.valnezo.troika.androidutils.TroikaVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class VideoTest
{
	@Test
	public void videoOverlayPlaysPausesStopsAndHides()
	{
		MainActivity activity = Launcher.startApp();
		String uri = "android.resource://" + activity.getPackageName() + "/"
				+ activity.getResources().getIdentifier("intro", "raw", activity.getPackageName());

		TroikaVideoView.setVideo("assets/video/intro.mp4");
		TroikaVideoView.playVideo();
		// The view is fetched after the first playVideo, from the slot after the GL surface.
		VideoView view = (VideoView) activity.mMainContainer.getChildAt(1);
		ShadowVideoView video = shadowOf(view);
		assertEquals(uri, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// The arguments are width, height, then left and top margins, applied as RelativeLayout
		// parameters.
		TroikaVideoView.setSizeAndPosition(320, 240, 10, 20);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(320, params.width);
		assertEquals(240, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);

		TroikaVideoView.pauseVideo();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		TroikaVideoView.playVideo();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		TroikaVideoView.stopVideo();
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		// After stopVideo, playing sets the same URI again and starts it.
		TroikaVideoView.playVideo();
		assertEquals(uri, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		TroikaVideoView.hideVideo();
		assertNull(view.getParent());
		TroikaVideoView.showVideo();
		assertEquals(activity.mMainContainer, view.getParent());
		// Playing after a stop and a hide puts the view back into the container.
		TroikaVideoView.stopVideo();
		TroikaVideoView.hideVideo();
		TroikaVideoView.playVideo();
		assertEquals(activity.mMainContainer, view.getParent());
	}
}
