/*
 * Robolectric tests of Utils and AssetsManager. They cover downloads from a local TestServer and
 * the intents for mail, dial, web pages, contacts and sharing. They also cover screenshot saving,
 * unzipping plain and password-protected archives plus one that must extract nothing, file
 * deletion, and device and network information. Each test clears the Engine record, starts a new
 * TestServer and launches the app with its surface created on a Gl recorder; the server is stopped
 * after each test. Download callbacks arrive off the test thread, so they are waited for with
 * Engine.await, and native graphics mode lets the saved PNGs be decoded with real pixels.
 */
package com.valnezo.troika.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

import com.valnezo.TestServer;
import com.valnezo.troika.AssetsManager;
import com.valnezo.troika.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import stubs.Engine;
import stubs.Gl;
import stubs.Launcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest
{
	private TestServer mServer;
	private MainActivity mActivity;

	@Before
	public void startServerAndApp() throws Exception
	{
		Engine.clear();
		mServer = new TestServer();
		// startAppWithSurface also calls the renderer's onSurfaceCreated with the recorder's GL10
		// proxy.
		mActivity = Launcher.startAppWithSurface(new Gl());
	}

	@After
	public void stopServer()
	{
		// This runs after every test, including one that failed or that already stopped the server
		// midway.
		mServer.stop();
	}

	private Intent nextStarted()
	{
		// Each call takes the next intent the activity started, so successive calls walk through
		// the intents in the order they were started.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	private static Intent chosen(Intent chooser)
	{
		// Mail and share intents are wrapped in a chooser; the intent being checked is the
		// chooser's EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void downloadsReportProgressAndCompletion() throws Exception
	{
		mServer.files.put("pack.zip", new byte[3000]);
		Utils.downloadFileAsync(mServer.url("/files"), "pack.zip");
		// Completion must be reported with value 1 for this file name; the wait allows up to ten
		// seconds because the download runs on another thread.
		assertEquals("setIsDownloadCompleted(pack.zip, 1)", String.valueOf(Engine.await("setIsDownloadCompleted", 1, 10000)));
		List<Engine.Call> progress = Engine.calls("setDownloadingProgress");
		// args[1] of the last progress call is the percentage, which must have reached 100.
		assertEquals(100, progress.get(progress.size() - 1).args[1]);
		assertEquals(100, Utils.getDownloadedFileProgress("pack.zip"));
		File internal = new File(AssetsManager.getInternalMemoryPath());
		assertEquals(3000, new File(internal, "pack.zip").length());
		// Once the download is complete, no file with the temp suffix may remain beside the final
		// one.
		assertFalse(new File(internal, "pack.zip.Troika_Temp_File").exists());

		Engine.clear();
		mServer.stop();
		// With the server stopped, the download must fail, reporting error 1 and progress -1 for
		// the file.
		Utils.downloadFileAsync(mServer.url("/files"), "lost.zip");
		assertEquals("errorOccured(lost.zip, 1)", String.valueOf(Engine.await("errorOccured", 1, 10000)));
		assertEquals("setDownloadingProgress(lost.zip, -1)", String.valueOf(Engine.await("setDownloadingProgress", 1, 10000)));
		// A name that was never downloaded reports progress 0.
		assertEquals(0, Utils.getDownloadedFileProgress("never.zip"));
	}

	@Test
	public void deviceActionsStartTheirIntents() throws Exception
	{
		Utils.sendEmail();
		Intent mail = chosen(nextStarted());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "office@studio.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Utils.call();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// call opens the dialer with the number filled in, rather than placing the call.
		assertEquals(Uri.parse("tel:+48000000000"), call.getData());

		Utils.gotoYoutube();
		assertEquals("www.youtube.com", nextStarted().getData().getHost());
		Utils.visitPage("http://example.org/makieta");
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("http://example.org/makieta"), page.getData());

		Utils.addNewContact();
		Intent contact = nextStarted();
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("Sample Company", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

		mServer.files.put("plan.pdf", "%PDF".getBytes());
		// The test requires that the file is first fetched into external storage under the given
		// name and then shared as a file URI with the given subject and text.
		Utils.shareViaMailIntent(mServer.url("/files/plan.pdf"), "plan.pdf", "Plan", "See the plan");
		Intent share = chosen(nextStarted());
		File shared = new File(Environment.getExternalStorageDirectory(), "plan.pdf");
		assertEquals("%PDF", new String(Files.readAllBytes(shared.toPath())));
		assertEquals(Uri.parse("file://" + shared), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Plan", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See the plan", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void screenCaptureIsSavedAndShared()
	{
		// The test builds a 4x2 image of 4 ints per pixel. Each top-row pixel has 255 in its first
		// channel and each bottom-row pixel has 255 in its third, which read in RGBA order as red
		// and blue.
		int[] pixels = new int[4 * 2 * 4];
		for (int i = 0; i < 4; i++)
		{
			pixels[i * 4] = 255;
			pixels[(4 + i) * 4 + 2] = 255;
		}
		Utils.captureScreen("shot", pixels, 4, 2);

		File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + mActivity.getPackageName() + "/files/screenshots");
		Bitmap black = BitmapFactory.decodeFile(new File(folder, "shot_black.png").getPath());
		Bitmap mini = BitmapFactory.decodeFile(new File(folder, "shot_mini.png").getPath());
		assertEquals(512, black.getWidth());
		assertEquals(512, black.getHeight());
		// The saved square is 512 pixels. Blue at the top and red at y 250 mean the rows are
		// flipped, and black at y 300 means the wide image fills only the upper part while the
		// rest stays black.
		assertEquals(Color.BLUE, black.getPixel(0, 0));
		assertEquals(Color.RED, black.getPixel(0, 250));
		assertEquals(Color.BLACK, black.getPixel(0, 300));
		// A 128 by 128 mini copy is saved alongside the black-padded version.
		assertEquals(128, mini.getWidth());
		assertEquals(128, mini.getHeight());
		// The black-padded picture, not the mini copy, is the one handed to the share chooser.
		assertEquals(Uri.fromFile(new File(folder, "shot_black.png")), chosen(nextStarted()).getParcelableExtra(Intent.EXTRA_STREAM));

		// A capture taller than it is wide must also be saved.
		Utils.captureScreen("tall", new int[2 * 4 * 4], 2, 4);
		assertTrue(new File(folder, "tall_black.png").exists());
	}

	private File zip(String name) throws Exception
	{
		File zip = new File(mActivity.getCacheDir(), name);
		// The archives are classpath resources; they are copied into the cache folder because
		// unzip takes file paths.
		InputStream in = getClass().getResourceAsStream("/zips/" + name);
		Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		return zip;
	}

	@Test
	public void filesAreUnzippedAndDeleted() throws Exception
	{
		File out = new File(mActivity.getCacheDir(), "out");
		Utils.unzip(zip("plain.zip").getPath(), out.getPath());
		assertEquals("one\n", new String(Files.readAllBytes(new File(out, "levels/one.3xl").toPath())));
		// The password-protected archive is opened with the extra argument and extracts into the
		// same output folder.
		Utils.unzip(zip("secret.zip").getPath(), out.getPath(), "pass123");
		assertEquals("secret\n", new String(Files.readAllBytes(new File(out, "hidden.txt").toPath())));

		File jail = new File(out, "jail");
		// After unzipping this archive, the file named below must exist neither inside jail nor
		// beside jail in out.
		Utils.unzip(zip("escape.zip").getPath(), jail.getPath());
		assertFalse(new File(jail, "inside.txt").exists());
		assertFalse(new File(out, "outside.txt").exists());

		Utils.deleteFile(new File(out, "hidden.txt").getPath());
		assertFalse(new File(out, "hidden.txt").exists());
		// The recursive delete must remove out together with what is still inside it, such as the
		// levels subfolder.
		Utils.deleteFolderRecursive(out.getPath());
		assertFalse(out.exists());
	}

	@Test
	public void deviceUtilities()
	{
		// The time is eight digits, a T, six digits, and an optional trailing Z.
		assertTrue(Utils.getTime().matches("\\d{8}T\\d{6}Z?"));
		ShadowBuild.setModel("Tab");
		ShadowBuild.setManufacturer("Maker");
		ShadowBuild.setProduct("tab_eu");
		// The device name joins the model, manufacturer and product with slashes.
		assertEquals("Tab/Maker/tab_eu", Utils.getDeviceName(""));

		Locale locale = Locale.getDefault();
		// The system language is the default locale's language code; the old default is put back
		// afterwards so later tests see it.
		Locale.setDefault(new Locale("pl", "PL"));
		assertEquals("pl", AssetsManager.getSystemLanguage());
		Locale.setDefault(locale);

		// isNetworkAvailable answers 1 or 0 rather than a boolean, and with no active network info
		// it must answer 0.
		assertEquals(1, AssetsManager.isNetworkAvailable());
		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, AssetsManager.isNetworkAvailable());
	}
}
