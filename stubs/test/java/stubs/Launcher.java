/*
 * Launcher for the host (Robolectric): starts MainActivity, sends the app's Log to stdout, plays the GL
 * thread's part with the GL stand-in (surface created, changed to a portrait 480x800, a few frames) and
 * prints what the engine stand-in received. Run it with: mvn -B test -Dtest=Launcher
 */
package stubs;

import android.opengl.GLSurfaceView;

import com.valnezo.troika.MainActivity;
import com.valnezo.troika.TroikaRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/** Starts the app as the system does: MainActivity through create, start and resume. */
	public static MainActivity startApp()
	{
		return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	}

	/** The renderer that MainActivity gave its GL surface, whose callbacks the GL thread calls. */
	public static TroikaRenderer rendererOf(MainActivity activity)
	{
		GLSurfaceView view = (GLSurfaceView) activity.mMainContainer.getChildAt(0);
		return ReflectionHelpers.getField(view, "mRenderer");
	}

	/** Starts the app, then plays the GL thread's first part: the surface is created with that GL. */
	public static MainActivity startAppWithSurface(Gl gl)
	{
		MainActivity activity = startApp();
		// A real GLSurfaceView's GL thread passes the chosen EGLConfig here, not null.
		rendererOf(activity).onSurfaceCreated(gl.gl, null);
		return activity;
	}

	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		MainActivity activity = startApp();
		TroikaRenderer renderer = rendererOf(activity);
		Gl gl = new Gl();
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 480, 800);
		for (int frame = 0; frame < 3; frame++)
		{
			renderer.onDrawFrame(gl.gl);
		}
		System.out.println("GL viewport: " + java.util.Arrays.toString(gl.mViewports.get(0)));
		for (Engine.Call call : Engine.calls())
		{
			System.out.println("engine: " + call);
		}
	}
}
