package com.sollario.mustachetest.activity;

import static com.sollario.mustachetest.MustacheArticlesTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollario.infinity.push.InfinityPushSDK;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.MustacheArticlesTest;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.object.config.formfield.AppConfig_FormField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ContentServer;
import stubs.ProgramRunner;

/**
 * Log-in, log-out and subscribing through the subscription services a Mustache config can name,
 * on the login screen the program opens (the drawer's "My subscription", or the start-up gate). The
 * sign-in servers are the content server's stand-ins, which accept only the accounts stored in
 * stubs/content/subscription_accounts.json. The served config names a SollaRio module; the other
 * services, and a SollaRio module that unlocks the app, come from config variants served from the
 * start (stubs/content/variants/subscriptions_*, app_login).
 * The start-up gates variant (start_gates) switches on the terms dialog, the login the app needs,
 * the data-capture form (shown until it is completed) and the push prompt, which run from the step
 * after the splash. Billing answers unpaid; the subscription SDK's purchases API lists the single
 * editions stored for the store user and refuses adds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MustacheApplication.class, qualifiers = "w411dp-h731dp")
public class MustacheSubscriptionsTest {

	/**
	 * The bottom of the stack start returned, cast to the main screen.
	 */
	private MixedMainActivity mMain;
	/**
	 * The intent openStarted last took; results of gate screens are handed back to the main screen
	 * with it, so the main screen matches them to its request.
	 */
	private Intent mStarted;
	private MustacheApplication mApp;
	/**
	 * Controllers of every screen open built, ended in closeOpened.
	 */
	private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<ActivityController<? extends Activity>>();

	@After
	public void closeOpened() {
		for (ActivityController<? extends Activity> controller : mOpened) {
			controller.pause().stop().destroy();
		}
		ContentServer.serveVariant(null);
		ContentServer.clearSinglePurchases();
	}

	@Test
	public void sollaRioLogsInAndOut() throws Exception {
		start(null);
		Activity login = openLogin();
		logIn(login, "ann.reader@example.com", "harbour-lights");
		waitUntil(finishing(login));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("SollaRio", mApp.mSubscriptionsHelper.hasLogin());
		// A login through the served config's own service also unlocks the reader.
		assertTrue(mApp.mSubscriptionsHelper.canAccessReader());

		// The screen opened again offers the log-out, which asks first
		Activity logout = openLogin();
		// On a logged-in screen the same button starts the log-out, which shows a confirmation
		// dialog first.
		logout.findViewById(R.id.subscriptionsLogin_loginButton).performClick();
		idle();
		// This confirmation is a support-library AlertDialog; the cast fails if a platform dialog
		// is the latest.
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("noLogin", mApp.mSubscriptionsHelper.hasLogin());
		assertFalse(mApp.mSubscriptionsHelper.canAccessReader());
	}

	@Test
	public void sollaRioRefusesEmptyFieldsAndUnknownLogins() throws Exception {
		start(null);
		Activity login = openLogin();
		// An empty user is refused at once with a toast, with no server answer to wait for.
		logIn(login, "", "harbour-lights");
		assertEquals(translation(R.string.subscriptions_noUser), ShadowToast.getTextOfLatestToast());
		logIn(login, "ann.reader@example.com", "");
		assertEquals(translation(R.string.subscriptions_noPass), ShadowToast.getTextOfLatestToast());
		// A wrong password needs the server's answer, so its toast is awaited.
		logIn(login, "ann.reader@example.com", "wrong-password");
		waitUntil(toast(translation(R.string.subscriptions_badUserPass)));
		assertFalse(login.isFinishing());
		assertEquals("noLogin", mApp.mSubscriptionsHelper.hasLogin());
	}

	@Test
	public void sollaRioStoredLoginPastItsExpiryIsRefused() throws Exception {
		// A login is stored with access true, yet start-up reports noLogin, so the stored expiry
		// is checked, not the access flag alone.
		RuntimeEnvironment.getApplication().getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE).edit()
				.putString("user", "old.reader@example.com").putString("password", "last-season")
				.putBoolean("access", true).putString("expires", "2025-03-31T23:59:59").commit();
		start(null);
		assertEquals("noLogin", mApp.mSubscriptionsHelper.hasLogin());
		assertFalse(mApp.mSubscriptionsHelper.canAccessReader());
		// the login screen asks for a login again
		assertTrue(openLogin().findViewById(R.id.subscriptionsLogin_username).isEnabled());
	}

	@Test
	public void sollaRioCustomResetsAndChangesThePasswordAndLogsIn() throws Exception {
		// The custom service is chosen by a build flag, not by the served config.
		startSollaRioCustomBuild(null);
		Activity login = openLogin();
		// forgotten password: the key mailed sets a new one
		login.findViewById(R.id.subscriptionsLogin_forgottenPassword).performClick();
		type(login, R.id.subscriptionsLogin_forgotten_username, "ben.custom@example.com");
		login.findViewById(R.id.subscriptionsLogin_forgotten_sendButton).performClick();
		waitUntil(toast(translation(R.string.subscriptions_password_emailsent)));
		String mail = ContentServer.mails().get(ContentServer.mails().size() - 1);
		assertTrue(mail, mail.startsWith("ben.custom@example.com "));
		type(login, R.id.subscriptionsLogin_forgotten_securitykey, mail.substring(mail.indexOf(' ') + 1));
		type(login, R.id.subscriptionsLogin_forgotten_password, "sea-wall");
		type(login, R.id.subscriptionsLogin_forgotten_confirmp, "sea-wall");
		login.findViewById(R.id.subscriptionsLogin_forgotten_restoreButton).performClick();
		waitUntil(toast(translation(R.string.subscriptions_password_passwordreset)));
		// the change takes the password the reset set, and gives back the first one
		ShadowToast.reset();
		login.findViewById(R.id.subscriptionsLogin_forgotten_changePassword).performClick();
		type(login, R.id.subscriptionsLogin_change_username, "ben.custom@example.com");
		type(login, R.id.subscriptionsLogin_change_oldpassword, "sea-wall");
		type(login, R.id.subscriptionsLogin_change_password, "blue-pier");
		type(login, R.id.subscriptionsLogin_change_confirmp, "blue-pier");
		login.findViewById(R.id.subscriptionsLogin_change_changePButton).performClick();
		waitUntil(toast(translation(R.string.subscriptions_password_passwordreset)));
		// getIn returns from the password screens to the log-in form.
		login.findViewById(R.id.subscriptionsLogin_change_getIn).performClick();
		logIn(login, "ben.custom@example.com", "blue-pier");
		waitUntil(finishing(login));
		assertEquals("SollaRioCustom", mApp.mSubscriptionsHelper.hasLogin());
	}

	@Test
	public void paywayLogsIn() throws Exception {
		// The served variant names the other service; the same log-in form serves it.
		start("subscriptions_payway");
		Activity login = openLogin();
		logIn(login, "cara.payway@example.com", "north-quay");
		waitUntil(finishing(login));
		assertEquals("PayWay", mApp.mSubscriptionsHelper.hasLogin());
		assertTrue(mApp.mSubscriptionsHelper.canAccessReader());
	}

	@Test
	public void acsRefusesAWrongPasswordAndLogsIn() throws Exception {
		start("subscriptions_acs");
		Activity login = openLogin();
		logIn(login, "dan.acs@example.com", "wrong-password");
		// A refused log-in leaves noLogin; the same screen then accepts the right password.
		waitUntil(toast(translation(R.string.subscriptions_badUserPass)));
		assertEquals("noLogin", mApp.mSubscriptionsHelper.hasLogin());
		logIn(login, "dan.acs@example.com", "river-mill");
		waitUntil(finishing(login));
		assertEquals("ACS", mApp.mSubscriptionsHelper.hasLogin());
	}

	@Test
	public void webCirixLogsIn() throws Exception {
		start("subscriptions_webcirix");
		Activity login = openLogin();
		logIn(login, "eve.webcirix@example.com", "stone-arch");
		waitUntil(finishing(login));
		assertEquals("WebCirix", mApp.mSubscriptionsHelper.hasLogin());
	}

	/**
	 * With lazy application loading, ShadowBuild.setManufacturer runs before the application
	 * object is first created by RuntimeEnvironment.getApplication below.
	 */
	@Test
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public void paymentsListTheStoredPurchasesAndAnswerUnpaid() throws Exception {
		// a device made by Amazon, so the app buys from Amazon's store
		ShadowBuild.setManufacturer("Amazon");
		// the device's store user, and a single edition it bought that the purchases API has not taken yet
		RuntimeEnvironment.getApplication().getSharedPreferences("amazon_iap_standin", Context.MODE_PRIVATE).edit()
				.putString("userId", "amzn1.account.harbour-reader").commit();
		// A purchase stored in the app's local purchases database, not yet on the server.
		PS_SubscriptionPurchase bought = new PS_SubscriptionPurchase();
		bought.product_id = "mustache.edition";
		bought.google_token = "receipt-1";
		bought.edition_guid = "mustache-daily-2024-03-05";
		new PS_SubsDataSource(RuntimeEnvironment.getApplication()).addSinglePurchase(bought);
		// and one it bought earlier, which the purchases API holds
		ContentServer.recordSinglePurchase("amzn1.account.harbour-reader", 1, "com.sollario.mustachetest", "mustache-daily-2024-03-04");
		// the user allows the accounts permission the splash asks for, and it starts the payments
		start("subscriptions_payments");
		// the purchases API lists the user's stored edition and refuses the add: the edition bought stays stored
		assertTrue(mApp.mPaymentsHelper.mSubscriptionManager.getSubsManager().isOwned("mustache-daily-2024-03-04"));
		// The local purchase stays first in the stored singles, as the server refused to take it.
		assertEquals("mustache-daily-2024-03-05", new PS_SubsDataSource(mApp).getSingles().getByIndex(0).edition_guid);
		Activity login = openLogin();
		clickText(login.getWindow().getDecorView(), "Subscribe");
		// Subscribe starts the purchase screen from the log-in screen.
		Activity purchase = openStarted(login);
		ViewGroup products = (ViewGroup) purchase.findViewById(R.id.subscriptionPurchase_products);
		// The first product row's text is its product id.
		assertEquals("mustache.subscription.monthly", ((TextView) products.getChildAt(0)).getText().toString());
		products.getChildAt(0).performClick();
		// Billing answers unpaid, so the purchase fails with a toast and the purchase screen stays
		// open.
		waitUntil(toast(mApp.getTranslatedString(R.string.subscriptions_purchases_failed)));
		assertFalse(purchase.isFinishing());
		assertEquals("noLogin", mApp.mSubscriptionsHelper.hasLogin());
		assertFalse(mApp.mSubscriptionsHelper.canAccessReader());
	}

	@Test
	public void loginScreenWithSubscribingNamesItsSubscribeButton() throws Exception {
		// A variant with a login and in-app products but no PurchaseURL.
		start("subscriptions_login_payments");
		// no PurchaseURL: the subscribe button of the in-app products
		assertTrue(findText(openLogin().getWindow().getDecorView(), "Subscribe").isShown());
	}

	@Test
	public void sollaRioCustomScreenWithSubscribingNamesItsPasswordButtons() throws Exception {
		// The custom service's screen on a variant that also subscribes.
		startSollaRioCustomBuild("subscriptions_login_payments");
		Activity login = openLogin();
		clickText(login.getWindow().getDecorView(), "Forgot password");
		assertTrue(findText(login.getWindow().getDecorView(), "Send security key").isShown());
		assertTrue(findText(login.getWindow().getDecorView(), "Reset password").isShown());
		clickText(login.getWindow().getDecorView(), "Change password");
		TextView change = (TextView) login.findViewById(R.id.subscriptionsLogin_change_changePButton);
		assertTrue(change.isShown());
		assertEquals("Change password", change.getText().toString());
	}

	@Test
	public void endedSubscriptionIsAskedToLogInWhenTheAppComesBack() throws Exception {
		// the device keeps a log-in whose subscription has since ended on the server
		RuntimeEnvironment.getApplication().getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE).edit()
				.putString("user", "old.reader@example.com").putString("password", "last-season")
				.putBoolean("access", true).putString("expires", "2031-06-30T23:59:59").commit();
		// The stored expiry lies ahead, so the start-up keeps the stored login without asking.
		start("app_login");
		assertEquals("SollaRio", mApp.mSubscriptionsHelper.hasLogin());

		// to the background and back: the server refuses the log-in, which is asked for again
		Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		// The main screen is taken through pause and stop, memory is trimmed as when the UI is
		// hidden, then restart, start and resume run; this order is how the app sees a return from
		// the background.
		instrumentation.callActivityOnPause(mMain);
		instrumentation.callActivityOnStop(mMain);
		mApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		instrumentation.callActivityOnRestart(mMain);
		instrumentation.callActivityOnStart(mMain);
		instrumentation.callActivityOnResume(mMain);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peekNextStartedActivity leaves the intent in place, so openStarted can still
				// take it.
				return shadowOf(mMain).peekNextStartedActivity() != null;
			}
		});
		assertTrue(openStarted(mMain).findViewById(R.id.subscriptionsLogin_username).isShown());
	}

	@Test
	public void appLoginGateClosesTheAppWhenTheLoginIsRefused() throws Exception {
		start("start_gates");
		// the terms dialog comes first
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		terms.findViewById(R.id.dialog_terms_continueButton).performClick();
		idle();
		// Continuing stores the acceptance in userPreferences.
		assertTrue(mMain.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getBoolean("acceptedTermsAndConditions", false));

		// then the login the app needs; a lapsed account is refused and the user backs out
		Activity login = openStarted(mMain);
		logIn(login, "old.reader@example.com", "last-season");
		waitUntil(toast(translation(R.string.subscriptions_badUserPass)));
		login.onBackPressed();
		idle();
		assertTrue(login.isFinishing());
		// The login screen's result, cancelled by backing out, is handed to the main screen, which
		// then finishes itself.
		shadowOf(mMain).receiveResult(mStarted, shadowOf(login).getResultCode(), null);
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void dataCaptureFormIsPostedAfterTheGateLoginAndNotShownAgain() throws Exception {
		// Terms marked accepted beforehand, so the run goes straight past the terms dialog to the
		// login.
		RuntimeEnvironment.getApplication().getSharedPreferences("userPreferences", Context.MODE_PRIVATE).edit()
				.putBoolean("acceptedTermsAndConditions", true).commit();
		// the login the app needs, opened after the splash
		List<Activity> stack = start("start_gates");
		// The last activity of the stack is the gate's login screen, opened after the splash.
		Activity login = stack.get(stack.size() - 1);
		logIn(login, "ann.reader@example.com", "harbour-lights");
		waitUntil(finishing(login));
		// The login's own intent serves as the request intent, as openStarted did not take it.
		shadowOf(mMain).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);

		// the form: the required name is checked before anything is posted
		Activity form = openStarted(mMain);
		// Post count before Sign up, to show the refused form posted nothing.
		int before = ContentServer.posts().size();
		clickText(form.getWindow().getDecorView(), "Sign up");
		assertEquals(translation(R.string.error_dataCapture_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(before, ContentServer.posts().size());
		((EditText) field(form.getWindow().getDecorView(), "name")).setText("Ann Reader");
		((Spinner) field(form.getWindow().getDecorView(), "interest")).setSelection(1);
		clickText(form.getWindow().getDecorView(), "Sign up");
		waitUntil(finishing(form));
		String post = ContentServer.posts().get(ContentServer.posts().size() - 1);
		assertTrue(post, post.startsWith("content.infinity.example /API/data_capture.aspx "));
		// The post goes to the data capture page with the filled fields; the unfilled optional
		// postcode is left out.
		assertTrue(post, post.contains("name=Ann+Reader") && post.contains("interest=sport") && !post.contains("postcode"));

		// then the push prompt; "no" is kept as the user's choice
		shadowOf(mMain).receiveResult(mStarted, shadowOf(form).getResultCode(), null);
		idle();
		android.app.AlertDialog push = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(push.isShowing());
		// The negative button declines the push prompt.
		push.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// checkUserPreference returns true once a choice, here no, has been stored.
		assertTrue(InfinityPushSDK.checkUserPreference(mMain));

		// the form, shown until it is completed, is not shown by the next launch's gates
		assertEquals(1, ProgramRunner.run("mustache-subscriptions", "com.sollario.mustachetest.activity.MixedMainActivity", 60).size());
	}

	//region Helpers

	private static View field(View view, String fieldId) {
		// Matches a view whose tag is the config form field with this field id; depth-first, null
		// when none matches.
		if (view.getTag() instanceof AppConfig_FormField && fieldId.equals(((AppConfig_FormField) view.getTag()).mFieldId)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = field(((ViewGroup) view).getChildAt(i), fieldId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the matched view itself, without climbing to a clickable ancestor, then runs the
	 * ready tasks once.
	 */
	private static void clickText(View view, String text) {
		View found = findText(view, text);
		found.performClick();
		idle();
	}

	/** Starts the program with the stored config variant of that name served (null: the stored config); returns the activities it started. */
	private List<Activity> start(String variant) throws Exception {
		// The variant is set before the run, so the config downloaded at start-up is the
		// variant's.
		ContentServer.serveVariant(variant);
		List<Activity> stack = ProgramRunner.run("mustache-subscriptions", "com.sollario.mustachetest.activity.MixedMainActivity", 60);
		// Index 0 of the returned stack is the main screen; gate screens come after it.
		mMain = (MixedMainActivity) stack.get(0);
		mApp = (MustacheApplication) mMain.getApplication();
		return stack;
	}

	/**
	 * Starts the program as a SollaRioCustom build does: with its build flag
	 * buildFlag_usesSollaRioCustomService true. A build flag is no content to serve, and the stored
	 * value (false) is the one the SollaRio jobs run under.
	 */
	private void startSollaRioCustomBuild(String variant) throws Exception {
		// The flag must be set before start, so the application and its screens read it when they
		// are created.
		setBuildFlag(R.bool.buildFlag_usesSollaRioCustomService);
		start(variant);
	}

	/** Sets a build flag true in the resources the program (its application and activities) reads its flags from, as a build that sets it does. */
	public static void setBuildFlag(final int flag) throws Exception {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		Resources stored = base.getResources();
		// The base context's private mResources field is replaced by reflection; code reading
		// resources through that context afterwards sees the wrapper.
		java.lang.reflect.Field resources = base.getClass().getDeclaredField("mResources");
		resources.setAccessible(true);
		resources.set(base, new Resources(stored.getAssets(), stored.getDisplayMetrics(), stored.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				// True for the flag set here; every other boolean comes from the stored resources
				// unchanged.
				return id == flag || super.getBoolean(id);
			}
		});
	}

	/** The drawer's "My subscription" (action subscriptions): the login screen, started from the main screen. */
	private Activity openLogin() throws Exception {
		return open(MustacheArticlesTest.tapMenu(mMain, "My subscription"));
	}

	private Activity openStarted(Activity from) throws Exception {
		// getNextStartedActivity removes the intent, so each started screen is opened once; it is
		// kept in mStarted for handing back results.
		mStarted = shadowOf(from).getNextStartedActivity();
		return open(mStarted);
	}

	private Activity open(Intent intent) throws Exception {
		assertNotNull("nothing was started", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		mOpened.add(controller);
		// One idle runs only the tasks ready now; callers wait for server answers with waitUntil.
		idle();
		return controller.get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void logIn(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.subscriptionsLogin_username)).setText(user);
		((EditText) login.findViewById(R.id.subscriptionsLogin_password)).setText(password);
		login.findViewById(R.id.subscriptionsLogin_loginButton).performClick();
		idle();
	}

	private String translation(int id) {
		// Toast texts are compared with the translations the application itself holds.
		return mApp.mTranslationsHelper.getTranslation(id);
	}

	private static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// equals on the expected text is false while no toast has been shown.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** Runs the program (its clock and the server's answers) until the condition holds, 15 s at most. */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 150 rounds of about 100 ms of real time and 100 ms of looper time: 15 s at most, ending
		// as soon as the condition holds.
		for (int i = 0; i < 150 && !condition.call(); i++) {
			idle();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue("the program did not get there", condition.call());
	}

	private static void idle() {
		// Runs only the tasks due now, without moving the looper's clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	//endregion
}
