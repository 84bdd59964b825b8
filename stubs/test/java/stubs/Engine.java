/*
 * Stand-in for the native engine (libtroika), which is not here: Robolectric shadows, registered in
 * robolectric.properties, take each native method that the Java side calls and record what they
 * received. Many calls come from worker threads, so the record is guarded and can be waited on.
 */
package stubs;

import com.valnezo.score.ScoresSendManager;
import com.valnezo.troika.AssetsManager;
import com.valnezo.troika.NativeLibrary;
import com.valnezo.troika.androidutils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Engine
{
	/** One call that the engine received: the native method's name and its arguments. */
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
		}
	}

	private static final List<Call> mCalls = new ArrayList<Call>();

	static synchronized void record(String name, Object... args)
	{
		mCalls.add(new Call(name, args));
		Engine.class.notifyAll();
	}

	public static synchronized void clear()
	{
		mCalls.clear();
	}

	/** The calls received so far, oldest first; with a name, only the calls of that method. */
	public static synchronized List<Call> calls(String... names)
	{
		List<Call> result = new ArrayList<Call>();
		for (Call call : mCalls)
		{
			if (names.length == 0 || Arrays.asList(names).contains(call.name))
			{
				result.add(call);
			}
		}
		return result;
	}

	/** Waits up to timeoutMs for the count-th call (1 for the first) of that method; null if none came. */
	public static synchronized Call await(String name, int count, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		List<Call> found = calls(name);
		while (found.size() < count && System.currentTimeMillis() < end)
		{
			Engine.class.wait(Math.max(1, end - System.currentTimeMillis()));
			found = calls(name);
		}
		return found.size() >= count ? found.get(count - 1) : null;
	}

	@Implements(NativeLibrary.class)
	public static class ShadowNativeLibrary
	{
		@Implementation
		public static void init()
		{
			record("init");
		}

		@Implementation
		public static void step()
		{
			record("step");
		}

		@Implementation
		public static void setViewportProperties(int x, int y, int width, int height)
		{
			record("setViewportProperties", x, y, width, height);
		}

		@Implementation
		public static void setScreenSize(int width, int height)
		{
			record("setScreenSize", width, height);
		}

		@Implementation
		public static void setScreenDensity(int density)
		{
			record("setScreenDensity", density);
		}

		@Implementation
		public static void setReturnedFileNameForJustDownloadedFile(String fileName)
		{
			record("setReturnedFileNameForJustDownloadedFile", fileName);
		}

		@Implementation
		public static void locationChanged()
		{
			record("locationChanged");
		}
	}

	@Implements(AssetsManager.class)
	public static class ShadowAssetsManager
	{
		@Implementation
		public static void setJavaReturnedBytes(byte[] data)
		{
			record("setJavaReturnedBytes", (Object) data);
		}
	}

	@Implements(ScoresSendManager.class)
	public static class ShadowScoresSendManager
	{
		@Implementation
		public static void deleteAccountResponse(int response)
		{
			record("deleteAccountResponse", response);
		}

		@Implementation
		public static void sendScoreResponse(int gameId, int response)
		{
			record("sendScoreResponse", gameId, response);
		}

		@Implementation
		public static void getHiScoresResponse(int gameId, int response, String logins, String scores, boolean last)
		{
			record("getHiScoresResponse", gameId, response, logins, scores, last);
		}

		@Implementation
		public static void checkPosResponse(int gameId, int response, boolean last)
		{
			record("checkPosResponse", gameId, response, last);
		}
	}

	@Implements(Utils.class)
	public static class ShadowUtils
	{
		@Implementation
		public static void setIsDownloadCompleted(String fileName, int value)
		{
			record("setIsDownloadCompleted", fileName, value);
		}

		@Implementation
		public static void setDownloadingProgress(String fileName, int progress)
		{
			record("setDownloadingProgress", fileName, progress);
		}

		@Implementation
		public static void errorOccured(String fileName, int error)
		{
			record("errorOccured", fileName, error);
		}
	}
}
