/*
 * Stand-in for the renderer's GL10 (the device's OpenGL ES driver), for whoever plays the GL thread's
 * part in the host. glGenTextures hands out texture names, glGetString answers "", and glViewport and
 * each glTexImage2D are recorded; every other call does nothing.
 */
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Gl implements InvocationHandler
{
	/** One glTexImage2D upload: its level, size and pixels. */
	public static class TexImage
	{
		public final int level;
		public final int width;
		public final int height;
		public final Buffer pixels;

		TexImage(int level, int width, int height, Buffer pixels)
		{
			this.level = level;
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}
	}

	public final List<int[]> mViewports = new ArrayList<int[]>();
	public final List<TexImage> mTexImages = new ArrayList<TexImage>();
	private int mLastTexture = 0;

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args)
	{
		switch (method.getName())
		{
		case "glGenTextures":
			int[] textures = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++)
			{
				textures[(Integer) args[2] + i] = ++mLastTexture;
			}
			break;
		case "glGetString":
			// Answers "" for every name; a real GL10 returns the driver's vendor, renderer,
			// version or extensions text.
			return "";
		case "glViewport":
			mViewports.add(new int[] { (Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3] });
			break;
		case "glTexImage2D":
			mTexImages.add(new TexImage((Integer) args[1], (Integer) args[3], (Integer) args[4], (Buffer) args[8]));
			break;
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return "GL stand-in";
		}
		return null;
	}
}
