/*
 * Sends the game's login messages through the SDK pack's handler, then checks the engine log, the
 * toasts and the login service's callbacks. Message 12 starts Facebook sign-in, 13 starts Twitter
 * sign-in, 15 carries a game login and 14 carries role creation. Each test starts from an entered
 * game with a cleared log, so the engine list holds only what that test caused, with the login
 * post first.
 */
package com.milania.newhh;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ixsatro.login.LoginService;
import com.milania.newhh.mw.MWPack;
import com.milania.newhh.utils.MD5;

import it.sephiroth.twitter.sdk.TwitterAndroid;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Both callbacks append one line each, so answer() returns the service's replies in the order
	 * they came, e.g. "login 0" then "login 1".
	 */
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private final LoginService.PostCallback post = (state, msg) -> answers.add(state + " " + msg);
	private final LoginService.LoginCallback login = (state, data) -> answers.add("login " + state);
	private final LoginService service = LoginService.getInstance();

	@Before
	public void enterGame() {
		Start.launch();
		assertTrue(Start.runUntil(Start::entered));
		ShadowLog.clear();
	}

	/** The game's message to the SDK pack, handled on the main looper. */
	private static void game(int what, String text) {
		MWPack.getInstance().handler.obtainMessage(what, text).sendToTarget();
		// Idling runs the message and any task it posts, so its effects are in place when the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The login JSON of the SdkPackMsg 6/1 the engine was given. */
	private static JSONObject loginPosted(List<String> engine) throws Exception {
		assertTrue(engine.toString(), engine.get(0).startsWith("SdkPackMsg 6/1 "));
		// Everything after the fixed prefix is the login JSON with its sessionid and uid fields.
		return new JSONObject(engine.get(0).substring("SdkPackMsg 6/1 ".length()));
	}

	private String answer() throws InterruptedException {
		// Replies arrive through main-looper tasks, so the looper must run; once the queue holds
		// an item, the poll returns at once.
		assertTrue(Start.runUntil(() -> !answers.isEmpty()));
		return answers.poll(1, TimeUnit.SECONDS);
	}

	@Test
	public void gameLoginIsPostedOnlyWhenComplete() {
		// Only this message has all four fields, and the uid joins them as u&accid=7&time=99; the
		// next one lacks time and posts nothing, as does the broken JSON below.
		game(15, "{\"sessionid\":\"s1\",\"account\":\"u\",\"accid\":\"7\",\"time\":\"99\"}");
		game(15, "{\"sessionid\":\"s1\",\"account\":\"u\",\"accid\":\"7\"}");
		// role creation only reads the server name
		game(14, "{\"servername\":\"s1\"}");
		game(14, "{servername");
		assertEquals(asList("SdkPackMsg 6/1 {\"sessionid\":\"s1\",\"uid\":\"u&accid=7&time=99\"}"), Start.engine());
	}

	@Test
	public void facebookLoginReachesGameAndTokenIsKept() throws Exception {
		MWPack.getInstance().handler.sendEmptyMessage(12);
		// Only one task runs here, so the progress dialog can be seen showing before the rest of
		// the login runs.
		ShadowLooper.runMainLooperOneTask();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		shadowOf(Looper.getMainLooper()).idle();

		String token = Session.getActiveSession().getAccessToken();
		JSONObject posted = loginPosted(Start.engine());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.MD5Encode("abc"));
		assertEquals(MD5.MD5Encode(token), posted.getString("sessionid"));
		// The uid is a number, the login way and the session's token.
		assertTrue(posted.getString("uid"), posted.getString("uid").matches("\\d+&loginway=FB&fbdata=" + token));
		assertEquals("SdkPackMsg 14/1 ", Start.engine().get(1));
		assertFalse(wait.isShowing());
		assertEquals("Fackbook login succeed", ShadowToast.getTextOfLatestToast());

		// a new process finds the kept token and opens the session with it
		Session.setActiveSession(null);
		Start.launch();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(token, Session.getActiveSession().getAccessToken());
	}

	@Test
	public void facebookPostsNeedOpenSessionWithPublishPermission() throws Exception {
		Bitmap photo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// While logged out, the status post answers state 6 and the photo post answers state 8,
		// each with a message starting "Session: ".
		service.facebookLogout();
		service.fbPostStatus("hi", post);
		assertTrue(answer().startsWith("6 Session: "));
		service.fbPostPhoto(photo, post);
		assertTrue(answer().startsWith("8 Session: "));

		service.facebookLogin(login);
		assertEquals("login 0", answer());
		assertEquals("login 1", answer());
		service.fbPostStatus("hi", post);
		// With the session open and holding publish permission, the posts answer 5 and 7 with an
		// empty message.
		assertEquals("5 ", answer());
		service.fbPostPhoto(photo, post);
		assertEquals("7 ", answer());

		service.facebookLogout();
		assertEquals("login 2", answer());
		// A new session stays CREATED, so logout left no token for it to open with.
		assertEquals(SessionState.CREATED, new Session(RuntimeEnvironment.getApplication()).getState());
	}

	@Test
	public void twitterLoginReachesGame() throws Exception {
		game(13, null);
		JSONObject posted = loginPosted(Start.engine());
		String uid = posted.getString("uid");
		// Twitter's uid carries the access secret, the consumer key and secret, and a twdata value
		// shaped digits-dash-word.
		assertTrue(uid, uid.matches("\\d+&loginway=TW&accessTokenSecret=YOUR_TWITTER_ACCESS_TOKEN_SECRET"
				+ "&twConsumerKey=YOUR_TWITTER_CONSUMER_KEY&twConsumerKeySecret=YOUR_TWITTER_CONSUMER_SECRET&twdata=\\d+-\\w+"));
		// Eight is the length of "&twdata=", so the substring is the twdata value, and its MD5 is
		// the session id.
		assertEquals(MD5.MD5Encode(uid.substring(uid.indexOf("&twdata=") + 8)), posted.getString("sessionid"));
		assertEquals("SdkPackMsg 15/1 ", Start.engine().get(1));
		assertEquals("Twitter login succeed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledLoginsAreToldAndNoLongerPending() {
		// Each cancel applies to the next sign-in only: both end in a logout toast and post
		// nothing to the engine.
		Session.cancelNextLogin();
		game(12, null);
		assertEquals("Fackbook logout", ShadowToast.getTextOfLatestToast());
		TwitterAndroid.cancelNextLogin();
		game(13, null);
		assertEquals("Twitter logout", ShadowToast.getTextOfLatestToast());
		assertTrue(Start.engine().isEmpty());
	}

	@Test
	public void twitterPostsNeedLogin() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		service.twitterLogout();
		service.twPostStatus("hi", post);
		// While logged out, the Twitter posts answer 10 and 12 with "need login".
		assertEquals("10 need login", answer());
		service.twPostPhoto("hi", photo, post);
		assertEquals("12 need login", answer());

		service.twitterLogin(login);
		assertEquals("login 3", answer());
		service.twPostStatus("hi", post);
		assertEquals("9 ", answer());
		service.twPostPhoto("hi", photo, post);
		assertEquals("11 ", answer());
		// A missing photo file fails with state 12 even while logged in.
		service.twPostPhoto("hi", new File(photo.getPath() + ".gone"), post);
		assertTrue(answer().startsWith("12 photo file not found"));

		service.twitterLogout();
		assertEquals("login 4", answer());
	}
}
