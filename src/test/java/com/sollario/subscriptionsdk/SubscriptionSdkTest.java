/*
 * Tests how single purchases are stored and how the subscription manager behaves when nothing has
 * been bought. Listener callbacks append short strings to mEvents, and the asserts then check
 * which events arrived. The manager test runs once for each platform value, 0 and 1. Each pass
 * calls initialize, a subscription request and a single-purchase request in that order, idling the
 * main looper after each so their callbacks can run.
 */
package com.sollario.subscriptionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionSdkTest {

	/**
	 * Shared by every callback in a test. It is cleared at the start of each platform pass so that
	 * events from one pass cannot satisfy the asserts of the next.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@Test
	public void storesOneSinglePurchasePerEdition() {
		PS_SubsDataSource dataSource = new PS_SubsDataSource(Robolectric.setupActivity(Activity.class));
		dataSource.addSinglePurchase(purchase("sku1", "token1", "e1"));
		dataSource.addSinglePurchase(purchase("sku2", "token2", "e2"));
		// A second purchase for edition e1 replaces the first even though the sku repeats: two
		// entries remain, and e1 now holds token3. Entries are keyed by edition guid.
		dataSource.addSinglePurchase(purchase("sku1", "token3", "e1"));
		assertEquals(2, dataSource.getSingles().size());
		assertEquals("token3", dataSource.getSingles().get("e1").google_token);

		// With e1 deleted, e2 is the only entry left, so it sits at index 0.
		dataSource.deleteSinglePurchase("e1");
		assertEquals("e2", dataSource.getSingles().getByIndex(0).edition_guid);
		dataSource.close();
	}

	/**
	 * Sets only the product id, token and edition guid; every other field keeps its default.
	 */
	private static PS_SubscriptionPurchase purchase(String sku, String token, String editionGuid) {
		PS_SubscriptionPurchase purchase = new PS_SubscriptionPurchase();
		purchase.product_id = sku;
		purchase.google_token = token;
		purchase.edition_guid = editionGuid;
		return purchase;
	}

	@Test
	public void storesAnswerUnpaid() {
		for (int platform = 0; platform < 2; platform++) {
			mEvents.clear();
			Activity activity = Robolectric.setupActivity(Activity.class);
			// The loop variable goes in as the manager's second argument.
			PS_SubscriptionManager manager = new PS_SubscriptionManager(activity, platform, activity.getPackageName(), true,
					PS_LoginManager.class, new PS_Misc.BillingReadyListener() {
						public void onBillingReady(String userId) { mEvents.add("ready"); }
						public void onBillingNotSupported(int platform) { mEvents.add("unsupported"); }
					}, "key");
			manager.initialize(new PS_Misc.SubscriptionsVerifiedListener() {
				public void onSubscriptionsVerified() { mEvents.add("verified"); }
			});
			idle();
			manager.requestSubscriptionPurchase(activity, "sub.monthly", "pub1", purchaseListener("subscription"));
			idle();
			// The sku is null here; the request must still end in a callback.
			manager.requestSinglePurchase(activity, null, "e1", purchaseListener("single"));
			idle();

			assertTrue(mEvents.toString(), mEvents.contains("ready") && mEvents.contains("verified"));
			// Each request must end in its fail callback and never in its success callback.
			assertTrue(mEvents.toString(), mEvents.contains("subscription not bought") && mEvents.contains("single not bought"));
			assertFalse(mEvents.toString(), mEvents.contains("subscription bought") || mEvents.contains("single bought"));
			// With nothing bought, permission for the publication and edition must be refused.
			assertFalse(manager.requestPermission("pub1", "e1"));
			manager.destroy();
		}
	}

	private PS_Misc.PurchaseListener purchaseListener(final String kind) {
		return new PS_Misc.PurchaseListener() {
			public void onPurchaseSuccess() { mEvents.add(kind + " bought"); }
			public void onPurchaseFail() { mEvents.add(kind + " not bought"); }
		};
	}

	/**
	 * Always runs 20 rounds of idle plus a 20 ms sleep, about 400 ms, with no early exit.
	 */
	private static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}
}
