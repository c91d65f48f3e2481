/*
 * Checks the launch path: the first start unpacks resources and enters the game, and later starts
 * keep or wipe the run path by the saved version. A version file served at the update-check
 * address may offer an update, forced or not. A local HTTP server answers there, and the crash
 * handler is checked to write a file and then hand the exception on.
 */
package com.milania.newhh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.milania.newhh.mw.mainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private HttpServer server;
	/**
	 * The server's thread reads this on each request while the test thread swaps it, so volatile
	 * keeps the new text visible.
	 */
	private volatile String versionXml;
	private mainActivity started;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves versionXml where app_check_update_url points. */
	private void serveVersion(String xml) throws Exception {
		versionXml = xml;
		URI url = URI.create(RuntimeEnvironment.getApplication().getString(com.milania.newhh.SMT2.R.string.app_check_update_url));
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		// The body is read on each request, so a test can change the answer between launches
		// without restarting the server.
		server.createContext(url.getPath(), exchange -> {
			byte[] body = versionXml.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/**
	 * version(2, false) serves lastversion 2, which the tests below see offered; lastversion 1 is
	 * not offered.
	 */
	private static String version(int last, boolean force) {
		return "<version><lastversion>" + last + "</lastversion><forceupdate>" + force
				+ "</forceupdate><updateurl><tSMT>http://localhost/new.apk</tSMT></updateurl></version>";
	}

	/**
	 * The log is not cleared between launches, so counting EnterGame lines tells how many launches
	 * entered the game.
	 */
	private static long entries() {
		return Start.engine().stream().filter(m -> m.startsWith("EnterGame ")).count();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void firstStartExtractsResourcesAndEntersGame() throws Exception {
		mainActivity a = Start.launch().get();
		assertTrue(Start.runUntil(Start::entered));
		String run = a.m_strRunPath;
		// Two 101 messages come first, then EnterGame with the run path.
		assertEquals(asList("SdkPackMsg 101/1 SMT", "SdkPackMsg 101/2 1", "EnterGame " + run), Start.engine());
		for (String f : asList("_org.zip", "ini/c3.wdb", "ini/font.ini", "ini/graphic.ini", "fonts/font.ttf", "firstload.jpg",
				"ini/languagelst.ini", "ini/language.ini")) {
			assertTrue(f, new File(run, f).length() > 0);
		}
		// After the first start the saved version is 1.
		assertEquals("1", read(new File(a.getFilesDir(), "version.ini")));
		// message 103 reaches the player as toasts, from the check to the game's start
		assertTrue(ShadowToast.showedToast("Checking Version..."));
		assertTrue(ShadowToast.showedToast("The first launch,Initialize the resource..."));
		assertEquals("Game Starting...", ShadowToast.getTextOfLatestToast());
		// The launch put the crash handler in place as the default.
		assertSame(CrashHandler.sharedInstance(), Thread.getDefaultUncaughtExceptionHandler());

		// the same version again keeps the run path
		File kept = new File(run, "ini/saved.dat");
		kept.createNewFile();
		Files.write(new File(run, "ini/lastlogin.ini").toPath(), "account=u1".getBytes());
		Start.launch();
		assertTrue(Start.runUntil(() -> entries() == 2));
		assertTrue(kept.exists());

		// another version wipes it, but for the last login
		FileOutputStream out = a.openFileOutput("version.ini", 0);
		out.write("0".getBytes());
		out.close();
		Start.launch();
		assertTrue(Start.runUntil(() -> entries() == 3));
		assertFalse(kept.exists());
		assertTrue(new File(run, "_org.zip").exists());
		assertEquals("account=u1", read(new File(run, "ini/lastlogin.ini")));
		assertEquals("1", read(new File(a.getFilesDir(), "version.ini")));
	}

	/** Starts the game; the update offer that it shows, or null when it enters the game. */
	private AlertDialog startForOffer() {
		// Clearing old dialogs lets the check below see only this launch's offer.
		ShadowAlertDialog.reset();
		started = Start.launch().get();
		assertTrue(Start.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || Start.entered()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerServerVersionOffersUpdate() throws Exception {
		serveVersion(version(2, false));
		AlertDialog dialog = startForOffer();
		assertNotNull(dialog);
		assertEquals("New version", shadowOf(dialog).getTitle().toString());
		assertEquals("A new version of the game is available. Update now?", shadowOf(dialog).getMessage().toString());
		// Accepting opens the update URL, finishes the activity and ends the process without
		// entering the game.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/new.apk", view.getDataString());
		assertTrue(started.isFinishing());
		assertTrue(Start.engine().contains("terminateProcess"));
		assertFalse(Start.entered());

		// Declining the offer lets the game start.
		startForOffer().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Start.runUntil(Start::entered));
	}

	@Test
	public void forcedUpdateHasNoCancelAndBadVersionFileStartsGame() throws Exception {
		serveVersion(version(2, true));
		// A forced offer hides its cancel button.
		assertEquals(View.GONE, startForOffer().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// A version file without lastversion offers nothing, so the game starts.
		versionXml = "<version><forceupdate>true</forceupdate></version>";
		Start.launch();
		assertTrue(Start.runUntil(Start::entered));

		versionXml = version(1, true);
		Start.launch();
		// lastversion 1 offers nothing even when forced; this is the second entry, because the
		// first launch stopped at the offer.
		assertTrue(Start.runUntil(() -> entries() == 2));
	}

	@Test
	public void pauseAndResumeReachAudioAndCrashIsWrittenThenHandedOn() throws Exception {
		final Throwable[] handed = new Throwable[1];
		// This is set before launch so the crash handler keeps it as the handler to pass
		// exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		ActivityController<mainActivity> c = Start.launch();
		assertTrue(Start.runUntil(Start::entered));
		ShadowLog.clear();
		// Pausing and resuming pause and then resume the effects and the music, in that order.
		c.pause().resume();
		assertEquals(asList("pauseAllEffects", "pauseBackgroundMusic", "resumeAllEffects", "resumeBackgroundMusic"),
				ShadowLog.getLogsForTag("C3AudioEngine").stream().map(i -> i.msg).collect(java.util.stream.Collectors.toList()));

		RuntimeException boom = new RuntimeException("boom");
		Thread t = new Thread(() -> {
			throw boom;
		});
		t.start();
		// The uncaught exception is handled on the dying thread, so after join the file is written
		// and the exception handed on.
		t.join();
		assertSame(boom, handed[0]);
		File[] written = new File(c.get().m_strRunPath, "crash").listFiles();
		// There is exactly one crash file, named by the time it was written.
		assertEquals(1, written.length);
		assertTrue(read(written[0]).contains("java.lang.RuntimeException: boom"));
	}
}
