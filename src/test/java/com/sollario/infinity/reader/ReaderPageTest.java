/*
 * Covers the reader's first-opening tutorial, taps on link areas drawn over a PDF page, and the
 * two-page layout in landscape. tapPage turns percent positions into PDF page coordinates and
 * sends a down/up touch pair to the PDFViewCtrl. The intents each link sends to another app are
 * read from the end of mOutside, which ReaderTestBase.run fills.
 */
package com.sollario.infinity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.reader.fragments.ReaderPopoverFragment;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderHelpActivity;
import com.sollario.infinity.reader.fragments.ReaderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pdftron.PDF.PDFViewCtrl;

/**
 * The reader's tutorial on the first opening, and the Atex objects laid over a page (urls_atex):
 * telephone, text, mail and web links, and a link that opens the page's pop-overs; a landscape
 * spread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InfinityApplication.class, qualifiers = "w411dp-h731dp")
public class ReaderPageTest extends ReaderTestBase {

	@Test
	public void tutorialShowsOnFirstOpenAndFromHelpButton() throws Exception {
		start();
		Activity top = tap(main, "Open the reader", 60);
		assertTrue(top instanceof InfinityReaderHelpActivity);
		top.finish();
		run(10);
		// After the first-opening tutorial, the reader's Help text must open the tutorial again.
		assertTrue(tap(find(InfinityReaderActivity.class), "Help", 10) instanceof InfinityReaderHelpActivity);
	}

	@Test
	public void pageLinksDialTextMailBrowseAndOpenPopovers() throws Exception {
		start();
		// The tutorial that opens first is finished at once so the reader is back on top.
		tap(main, "Open the reader", 60).finish();
		run(10);
		ReaderFragment reader = readerView().readerFragment;
		PDFViewCtrl page = views(reader.getView(), PDFViewCtrl.class).get(0);

		// Each link is tapped at its own percent position; the intent it sends to another app is
		// then read with outside().
		tapPage(page, 25, 15);
		Intent intent = outside();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:+441632960123", intent.getDataString());
		tapPage(page, 75, 15);
		intent = outside();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("sms:+441632960123", intent.getDataString());
		tapPage(page, 25, 35);
		intent = outside();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("letters@infinity.example", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tapPage(page, 75, 35);
		intent = outside();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.infinity.example/weather", intent.getDataString());

		// the pop-overs of the page, from the edition's popovers.json
		tapPage(page, 50, 60);
		// After 40 steps the activity on top must be the one holding the pop-over fragment.
		Activity top = run(40);
		assertTrue(top instanceof FragmentHolderActivity);
		TextView count = (TextView) top.findViewById(R.id.reader_popover_countText);
		// "1 of 2" means the first of the page's two pop-overs is shown.
		assertEquals("1 of 2", count.getText().toString());
		Fragment popovers = ((FragmentHolderActivity) top).getSupportFragmentManager().getFragments().get(0);
		assertTrue(popovers instanceof ReaderPopoverFragment);
		// The first child fragment inside the pop-over fragment holds the WebView whose loaded
		// HTML is checked.
		Fragment first = popovers.getChildFragmentManager().getFragments().get(0);
		WebView web = views(first.getView(), WebView.class).get(0);
		// The HTML is read from the last loadDataWithBaseURL call that Robolectric recorded on the
		// WebView.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Four keepers will live at the point again"));
	}

	@Test
	@Config(qualifiers = "+land")
	public void landscapeSpreadShowsBothPages() throws Exception {
		start();
		tap(main, "Open the reader", 60).finish();
		run(10);
		tap(find(InfinityReaderActivity.class), "Right", 40);
		// pages 2 and 3 side by side in one view
		for (PDFViewCtrl view : views(readerView().readerFragment.getView(), PDFViewCtrl.class)) {
			// The spread is the view whose document has two pages.
			if (view.getDoc() != null && view.getDoc().getPageCount() == 2) {
				// (306, 396) is the point tapPage computes for 50 % and 50 %, the middle of a
				// page. Page 1's middle must lie right of the screen's left edge, and page 2's
				// middle further right still.
				double left = view.convPagePtToScreenPt(306, 396, 1)[0];
				assertTrue(left > 0 && view.convPagePtToScreenPt(306, 396, 2)[0] > left);
				return;
			}
		}
		// Reached only when no view holds a two-page document.
		fail("no spread shown");
	}

	protected Intent outside() {
		// Returns the last intent sent to another app, or null if none has been sent.
		return mOutside.isEmpty() ? null : mOutside.get(mOutside.size() - 1);
	}

	/** Taps the page at a point given in percent of its width and height from the top left. */
	protected void tapPage(PDFViewCtrl view, double x, double y) throws Exception {
		// The y value is flipped because PDF page coordinates grow upward from the bottom. For x =
		// 25 and y = 15 the page point is (153, 673.2), which is then converted to screen pixels
		// for page 1.
		double[] point = view.convPagePtToScreenPt(612 * x / 100, 792 * (100 - y) / 100, 1);
		long time = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap; run(5) lets the view handle
		// it.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (float) point[0], (float) point[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, (float) point[0], (float) point[1], 0));
		run(5);
	}
}
