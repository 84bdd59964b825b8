/*
 * Drives the app's HTTP helpers against a TestServer that is started before each test, with the
 * app on a test GL surface, and stopped after it. It checks blocking GET and POST, the
 * asynchronous request whose answer is polled from a shared static slot, and downloads whose
 * outcome reaches the stub engine through setReturnedFileNameForJustDownloadedFile. It also checks
 * the parsing of query-style form strings.
 */
package com.valnezo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valnezo.TestServer;
import com.valnezo.troika.AssetsManager;
import com.valnezo.troika.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Engine;
import stubs.Gl;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
public class WebTest
{
	private TestServer mServer;
	private MainActivity mActivity;

	@Before
	public void startServerAndApp() throws Exception
	{
		Engine.clear();
		mServer = new TestServer();
		mActivity = Launcher.startAppWithSurface(new Gl());
	}

	@After
	public void stopServer()
	{
		mServer.stop();
	}

	@Test
	public void requestsAreSentAndAnswered() throws Exception
	{
		// The server ends lines with CRLF and has no final break, yet "\n" is expected after every
		// line, so the executor must rebuild the answer line by line. A null form means GET.
		assertEquals("GET\nlevel=2\n", HttpRequestSynchExecutor.executeRequest(mServer.url("/echo?level=2"), null, mActivity));
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("name", "Ala Kot");
		// The server splits the body on '&', so this value arrives whole only if the executor
		// encodes it; the space tests decoding.
		form.put("score", "5&6");
		assertEquals("POST\nnull\nname=Ala Kot\nscore=5&6\n", HttpRequestSynchExecutor.executeRequest(mServer.url("/echo"), form, mActivity));

		// The answer appears later in a static slot, so it is polled up to 500 times 10 ms, five
		// seconds.
		HttpRequestAsynchExecutor.executeAsynchRequest(mServer.url("/echo"), "level=2", "name=Ola&score=7");
		for (int i = 0; i < 500 && HttpRequestAsynchExecutor.getResponse().isEmpty(); i++)
		{
			Thread.sleep(10);
		}
		assertEquals("POST\nlevel=2\nname=Ola\nscore=7\n", HttpRequestAsynchExecutor.getResponse());
		HttpRequestAsynchExecutor.clearResponse();
		assertEquals("", HttpRequestAsynchExecutor.getResponse());

		mServer.stop();
		// With the server stopped, the failed connection is expected to return null and not throw.
		assertNull(HttpRequestSynchExecutor.executeRequest(mServer.url("/echo"), null, mActivity));
	}

	@Test
	public void downloadsAreSavedOnceAndReported() throws Exception
	{
		mServer.files.put("level.3xl", "level data".getBytes());
		HttpRequestAsynchExecutor.downloadFileAndSaveToInternalMemory(mServer.url("/files/level.3xl"), "level.3xl");
		assertEquals("level.3xl", Engine.await("setReturnedFileNameForJustDownloadedFile", 1, 10000).args[0]);
		File saved = new File(AssetsManager.getInternalMemoryPath(), "level.3xl");
		assertEquals("level data", new String(Files.readAllBytes(saved.toPath())));

		HttpRequestAsynchExecutor.downloadFileAndSaveToInternalMemory(mServer.url("/files/level.3xl"), "level.3xl");
		assertEquals("level.3xl", Engine.await("setReturnedFileNameForJustDownloadedFile", 2, 10000).args[0]);
		// Still one request under /files/, so the second download of a name already saved
		// internally must be answered without fetching again.
		assertEquals(1, mServer.fileRequests.get());

		HttpRequestAsynchExecutor.downloadFileAndSaveToExternalMemory(mServer.url("/files/level.3xl"), "level.3xl");
		assertEquals("level.3xl", Engine.await("setReturnedFileNameForJustDownloadedFile", 3, 10000).args[0]);
		assertTrue(new File(AssetsManager.getExternalMemoryPath(), "level.3xl").exists());

		HttpRequestAsynchExecutor.downloadFileAndSaveToInternalMemory(mServer.url("/files/none.3xl"), "none.3xl");
		// A 404 is reported to the engine as the name with an ERROR: prefix.
		assertEquals("ERROR:none.3xl", Engine.await("setReturnedFileNameForJustDownloadedFile", 4, 10000).args[0]);
	}

	@Test
	public void postValuesConversion()
	{
		HashMap<String, String> expected = new HashMap<String, String>();
		expected.put("a", "b");
		// Only well-formed pairs survive: "c" has no '=' and "d=e=f" has two, so both are dropped.
		// An empty or null string gives null and not an empty map.
		assertEquals(expected, HttpRequestAsynchExecutor.convertPostValues("a=b&c&d=e=f"));
		assertNull(HttpRequestAsynchExecutor.convertPostValues(""));
		assertNull(HttpRequestAsynchExecutor.convertPostValues(null));
	}
}
