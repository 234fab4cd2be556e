/*
 * Drives the Infinity app under Robolectric through its log-in, log-out, purchase, restore,
 * subscription and OAuth flows. Each test begins with start, which runs the program up to the main
 * screen with the log-in pop-up on top and confirms that access is closed. The tests then press
 * views found by tag and pump the main looper with run so that background work can answer. Each
 * outcome is read from toasts, the login shared preferences, the subscription manager and
 * isAccessAllowed. oauthLogIn acts as the browser for the OAuth web page, and the static logIn
 * fills the pop-up's fields; InfinityDownloadsTest reuses logIn.
 */
package com.sollario.infinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.fragments.NativeSubscriptionsFragment;
import com.sollario.mustachetest.activity.MustacheSubscriptionsTest;
import com.sollario.thirdparty.oauth.OAuth;
import com.sollario.thirdparty.oauth.widget.OauthWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

import stubs.ProgramRunner;

/**
 * Logging in and out of Infinity from the start's log-in pop-up (login.json), and the account
 * screen's jobs (account.json): buying, restoring, the subscription pop-up and the OAuth log-in.
 * The sign-in and purchases answers come from the content server stand-in, which opens access
 * only for the accounts stored under stubs/content/content.infinity.example/accounts; the billing
 * stand-ins answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class InfinityAccountTest {

	/**
	 * Edition id passed with the publication id to every access check; start asserts it is closed,
	 * so each later true can only come from the test's own log-in.
	 */
	static final String EDITION = "infinity-daily-2024-03-04";

	InfinityApplication application;
	/**
	 * Activities left running by ProgramRunner.run, oldest first: index 0 is the main screen with
	 * the home buttons, and the last one is the topmost, which is the start's pop-up.
	 */
	List<Activity> stack;

	@Before
	public void start() throws Exception {
		// Every test gets a fresh run, so the log-in and access state checked below always starts
		// from the program's own start.
		stack = ProgramRunner.run("infinity-account", "com.sollario.infinity.activities.MainActivity", 80);
		application = InfinityApplication.getInstance();
		// the start's pop-up: on a large tablet the data capture, in a light box
		assertEquals(application.isXLargeTablet() ? LightBoxActivity.class : TransparentInfinityActivity.class, stack.get(stack.size() - 1).getClass());
		// Guard for every test: the later access checks prove something only if access is closed
		// before any log-in.
		assertFalse(application.isAccessAllowed("infinity-daily", EDITION));
	}

	@Test
	public void loginWithStoredAccountOpensAccess() throws Exception {
		logIn("subscriber@example.com", "daily-reader");

		// The success toast comes first; the checks after it follow the log-in into the login
		// preferences, the login manager and the purchase options, in that order.
		assertEquals(application.getString(R.string.errors_loginSuccessful), ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = application.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("loggedIn", false));
		assertEquals("subscriber@example.com", prefs.getString("loginUsername", null));
		assertTrue(application.mSubscriptionManager.getLoginManager().isLoggedIn());
		// the purchases config came again, for the account: its subscription opens the publication
		assertTrue(application.purchasesURL.contains("username=subscriber%40example.com"));
		assertTrue(application.purchaseOptions.get("infinity-daily").isLoggedIn);
		assertTrue(application.isAccessAllowed("infinity-daily", EDITION));
	}

	@Test
	public void emptyFieldsAreRefused() throws Exception {
		// Both fields blank: the expected toast is errors_blankUserPass, not the refusal toast of
		// refusedAccountStaysClosed, which is how the two paths are told apart.
		logIn("", "");

		assertEquals(application.getString(R.string.errors_blankUserPass), ShadowToast.getTextOfLatestToast());
		assertFalse(application.mSubscriptionManager.getLoginManager().isLoggedIn());
		assertFalse(application.isAccessAllowed("infinity-daily", EDITION));
	}

	@Test
	public void refusedAccountStaysClosed() throws Exception {
		// A stored user name with the wrong password: the server refuses, and every log-in marker
		// below stays false.
		logIn("subscriber@example.com", "not-the-password");

		assertEquals(application.getString(R.string.errors_loginUnsuccessful), ShadowToast.getTextOfLatestToast());
		// getBoolean defaults to false here, so this passes both when loggedIn is written false
		// and when it is never written.
		assertFalse(application.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).getBoolean("loggedIn", false));
		assertFalse(application.mSubscriptionManager.getLoginManager().isLoggedIn());
		assertFalse(application.isAccessAllowed("infinity-daily", EDITION));
	}

	@Test
	public void logoutEndsMppAndOAuthSessions() throws Exception {
		// Two sessions are opened first, the app's own log-in and the OAuth one, so that a single
		// logout press is seen to end both.
		logIn("subscriber@example.com", "daily-reader");
		oauthLogIn(openAccountScreen(), "accountOAuth", "subscriber@example.com", "daily-reader");
		// After the app's log-in an MPP session exists: isMppEnabled is true and an mppGuid is
		// held.
		assertTrue(application.isMppEnabled);
		assertNotNull(application.mppGuid);
		assertTrue(OAuth.isLoggedIn(application));

		// A new account screen is opened because oauthLogIn leaves the screen it logged in from
		// finishing.
		Activity account = openAccountScreen();
		account.getWindow().getDecorView().findViewWithTag("accountLogout").performClick();
		// Twenty looper steps, two seconds of sleep and two of looper time, give the logout's
		// server round trips time to finish.
		run(20);

		// the MPP session ended on the server (error 0), then the log-ins here
		assertNull(application.mppGuid);
		assertFalse(OAuth.isLoggedIn(application));
		assertFalse(application.mSubscriptionManager.getLoginManager().isLoggedIn());
		assertFalse(application.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).getBoolean("loggedIn", false));
		assertEquals(application.getString(R.string.toasts_logoutSuccessful), ShadowToast.getTextOfLatestToast());
		// showedToast looks through every toast shown, so the progress toast is found even though
		// the success toast came after it.
		assertTrue(ShadowToast.showedToast("Logging out…"));
		// the purchases config came again, without the account: the reader is refused
		assertFalse(application.isAccessAllowed("infinity-daily", EDITION));
		// and the log-in pop-up opens again
		Intent popup = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals(TransparentInfinityActivity.class.getName(), popup.getComponent().getClassName());
		// The pop-up carries its view id under viewId or under viewIdDownload; whichever one is
		// present must equal the app's globalPopupView.
		assertEquals(application.globalPopupView, popup.hasExtra("viewId") ? popup.getStringExtra("viewId") : popup.getStringExtra("viewIdDownload"));
	}

	@Test
	public void purchaseAndRestoreReportNotPurchased() throws Exception {
		// Billing is available, so the buttons below reach the store; the store's answers are the
		// unpaid ones.
		assertTrue(application.mSubscriptionManager.isBillingAvailable());
		Activity account = openAccountScreen();
		View screen = account.getWindow().getDecorView();
		screen.findViewWithTag("accountSubscribe").performClick();
		run(5);

		// an edition's purchase screen, opened from the account screen's editions for sale
		screen.findViewWithTag("accountEditionBuy_0").performClick();
		// Robolectric only records started intents, so the intent is built into a real
		// InfinityActivity and set up by hand, as every screen in these tests is opened.
		Activity buy = Robolectric.buildActivity(InfinityActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		run(20);
		buy.getWindow().getDecorView().findViewWithTag("editionBuy").performClick();
		run(5);

		// Restore is pressed through the account screen's views, which were found before the
		// purchase screen was built.
		screen.findViewWithTag("accountRestore").performClick();
		run(5);

		// the store sold nothing and restored nothing: nothing is owned and access stays closed
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PS_IAPSubManager")) {
			log += item.msg + "\n";
		}
		assertTrue(log, log.contains("Subscription not bought") && log.contains("Single purchase not made"));
		// Nothing is owned: the subscriptions list is empty, and the subscription manager refuses
		// the edition just as the app does.
		assertTrue(application.mSubscriptionManager.getSubsManager().isEmpty());
		assertFalse(application.mSubscriptionManager.requestPermission("infinity-daily", EDITION));
		assertFalse(application.isAccessAllowed("infinity-daily", EDITION));
	}

	/**
	 * Overrides the class's phone qualifiers with an extra-large tablet, so the account screen
	 * takes the tablet path to the pay-wall.
	 */
	@Test
	@Config(qualifiers = "w800dp-h1280dp-xlarge")
	public void nativeSubscriptionScreenAndPaywallPopup() throws Exception {
		// on a large tablet the account screen's subscription button opens the pay-wall pop-up in a light box
		Activity account = openAccountScreen();
		account.getWindow().getDecorView().findViewWithTag("accountSubscriptions").performClick();
		Intent paywall = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals(LightBoxActivity.class.getName(), paywall.getComponent().getClassName());
		// The light box is told to load the login view through the viewid=login& part of its
		// download URL, and its loginButton must appear once it is built.
		assertTrue(paywall.getStringExtra("viewIdDownload").contains("viewid=login&"));
		Activity box = Robolectric.buildActivity(LightBoxActivity.class, paywall).setup().get();
		run(20);
		assertNotNull(box.getWindow().getDecorView().findViewWithTag("loginButton"));

		// a build with uses_usesNativeSubs set starts with the native subscription screen instead
		MustacheSubscriptionsTest.setBuildFlag(R.bool.uses_usesNativeSubs);
		// The program runs again after the flag is set, and stack is replaced with the activities
		// of this second run.
		stack = ProgramRunner.run("infinity-account", "com.sollario.infinity.activities.MainActivity", 80);
		Activity subs = stack.get(stack.size() - 1);
		// The topmost activity is told by its loadThisFragment extra to show
		// NativeSubscriptionsFragment.
		assertEquals(NativeSubscriptionsFragment.class.getName(), subs.getIntent().getStringExtra("loadThisFragment"));

		// subscribing: the products list comes, the store does not sell
		subs.findViewById(R.id.subs_googlePlayButton).performClick();
		// The Google Play button fetches the product list and reaches the store, which declines,
		// so the unsuccessful-purchase toast ends the attempt.
		run(20);
		assertEquals(application.getString(R.string.errors_subs_purchaseUnsuccessful), ShadowToast.getTextOfLatestToast());
		assertFalse(application.isAccessAllowed("infinity-daily", EDITION));

		// a print subscriber logs in with the stored subscriber and order numbers
		subs.findViewById(R.id.subs_printSubsButton).performClick();
		((EditText) subs.findViewById(R.id.subs_printSubId)).setText("PS-10442");
		((EditText) subs.findViewById(R.id.subs_printOrderId)).setText("ORD-7781");
		// Submitting the stored print subscriber and order numbers logs the user in, which
		// finishes the subscription screen and opens access.
		subs.findViewById(R.id.subs_printSubmitButton).performClick();
		run(20);
		assertTrue(subs.isFinishing());
		assertTrue(application.mSubscriptionManager.getLoginManager().isLoggedIn());
		assertTrue(application.isAccessAllowed("infinity-daily", EDITION));
	}

	@Test
	public void oauthLoginKeepsTokenAndUser() throws Exception {
		Activity account = openAccountScreen();
		oauthLogIn(account, "accountOAuth", "subscriber@example.com", "daily-reader");

		assertTrue(OAuth.isLoggedIn(application));
		assertEquals("subscriber@example.com", OAuth.mCurrentUser);
		// the screen that asked for the log-in closes and tells its opener
		assertTrue(account.isFinishing());
		// The finishing account screen reports result code 12346 to its opener.
		assertEquals(12346, shadowOf(account).getResultCode());
		assertTrue(application.isAccessAllowed("infinity-daily", EDITION));
	}

	@Test
	public void oauthLoginFromTheStartPopupKeepsTheAppOpen() throws Exception {
		// access is required: the pop-up's OAuth log-in is a log-in, and the start goes on
		Activity popup = stack.get(stack.size() - 1);
		// The pop-up's own OAuth button, tagged loginOAuth, is used here rather than the account
		// screen's.
		oauthLogIn(popup, "loginOAuth", "subscriber@example.com", "daily-reader");
		assertTrue(popup.isFinishing());
		// Robolectric does not deliver results, so the pop-up's result is handed to the main
		// screen by hand; the main screen staying open shows that it took the result as a log-in.
		shadowOf(stack.get(0)).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		assertFalse(stack.get(0).isFinishing());
	}

	/** Opens the account screen (account.json) with the home screen's Account button. */
	Activity openAccountScreen() throws Exception {
		// The home screen's button records the account screen's intent on the main screen, and
		// that intent is built by hand.
		stack.get(0).getWindow().getDecorView().findViewWithTag("homeAccount").performClick();
		Activity account = Robolectric.buildActivity(InfinityActivity.class, shadowOf(stack.get(0)).getNextStartedActivity()).setup().get();
		run(20);
		// The logout button marks the account screen as loaded after the twenty steps.
		assertNotNull(account.getWindow().getDecorView().findViewWithTag("accountLogout"));
		return account;
	}

	/**
	 * Presses the OAuth button (by its tag) on the screen and logs in on the web page it opens: the
	 * test is the browser, posting the page's form and handing the server's redirect to the web
	 * view's client.
	 * The log-in's result goes back to the screen.
	 */
	void oauthLogIn(Activity screen, String button, String username, String password) throws Exception {
		screen.getWindow().getDecorView().findViewWithTag(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// The OAuth button starts a FragmentHolderActivity whose loadThisFragment extra names
		// OauthWebView.
		assertEquals(OauthWebView.class.getName(), started.intent.getStringExtra("loadThisFragment"));
		Activity holder = Robolectric.buildActivity(FragmentHolderActivity.class, started.intent).setup().get();
		// find walks the holder's view tree for the first WebView.
		WebView web = find(holder.getWindow().getDecorView(), WebView.class);

		// The web view's last loaded URL is the log-in page; the test posts the form to it itself,
		// because Robolectric's WebView runs no page.
		HttpURLConnection post = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		// Form-encoded body: each value goes through URLEncoder, so an at sign is sent as %40.
		post.getOutputStream().write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
		assertEquals(302, post.getResponseCode());
		// The redirect URL is handed to the web view's client as if the page had navigated there,
		// and the holder must be finishing after the steps that follow.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location"));
		run(20);

		assertTrue(holder.isFinishing());
		// The holder's result is passed back to the screen by hand, then two steps let the screen
		// act on it.
		shadowOf(screen).receiveResult(started.intent, shadowOf(holder).getResultCode(), shadowOf(holder).getResultIntent());
		run(2);
	}

	/**
	 * Depth-first search that tests the root itself first and returns the first view of the given
	 * type, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Types the user name and password into the start's log-in pop-up and presses Log in. */
	void logIn(String username, String password) throws Exception {
		// The last activity of the stack is the start's pop-up.
		logIn(stack.get(stack.size() - 1), username, password);
	}

	static void logIn(Activity screen, String username, String password) throws Exception {
		View popup = screen.getWindow().getDecorView();
		((EditText) popup.findViewWithTag("loginUsername")).setText(username);
		((EditText) popup.findViewWithTag("loginPassword")).setText(password);
		popup.findViewWithTag("loginButton").performClick();
		// Thirty steps, three seconds of sleep and three of looper time, for the log-in's requests
		// to answer.
		run(30);
	}

	/** Runs the main looper while background work goes on, as the runner does. */
	static void run(int steps) throws Exception {
		// Each step runs what is due, sleeps 100 ms so background threads can post back, then
		// moves the looper clock 100 ms and runs what came due; run(20) therefore gives two
		// seconds of each.
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
