/*
 * Robolectric tests that start WebViewActivity with fixed driver fields on the application and
 * check three things. They check which page its web view loads, which links its web view client
 * hands to another app, and how the back key walks the web history before the screen finishes.
 * Every test builds the screen through open, so each expected URL depends on the values that open
 * sets.
 */
package telsanix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telsanix.driver.OsmandApplication;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * Sets the server address, board id, callsign and phone that the expected URLs are built from,
	 * then creates, starts and resumes the activity; a null action leaves the extra out, which the
	 * second test expects to mean the index page.
	 */
	WebViewActivity open(String action) {
		OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
		app.serverAddress = "127.0.0.1:8081";
		app.bortId = "12";
		app.callsign = "7 7";
		app.phone = "+79001234567";
		Intent intent = new Intent(app, WebViewActivity.class);
		if (action != null)
			intent.putExtra("action", action);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void loadsTheActionPageWithTheDriversQuery() {
		WebViewActivity a = open("balance");
		// The expected query is form-encoded: the callsign "7 7" becomes 7+7 and the phone's plus
		// becomes %2B; id is the text null while language and fbtoken are empty.
		assertEquals("http://127.0.0.1:8081/driverService2/driver/balance.php?regim=r&id_bort=12&id=null&poz=7+7"
				+ "&phone=%2B79001234567&language=&fbtoken=&firmId=1&ver=1.0&os=android",
				shadowOf(a.webView).getLastLoadedUrl());
	}

	@Test
	public void loadsTheIndexWithoutAnExtra() {
		WebViewActivity a = open(null);
		assertTrue(shadowOf(a.webView).getLastLoadedUrl().startsWith("http://127.0.0.1:8081/driverService2/index.php?regim=r&"));
	}

	@Test
	public void storeAndPaymentLinksGoOutside() {
		WebViewActivity a = open(null);
		String url = "https://qiwi.com/payment/form/99";
		// True means the web view does not load the link itself; the activity must instead have
		// started a VIEW intent carrying the same URI, while a page on the dispatch server returns
		// false and stays inside.
		assertTrue(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, url));
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(Uri.parse(url), out.getData());
		assertFalse(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, "http://127.0.0.1:8081/news.php"));
	}

	@Test
	public void backStepsThroughTheHistoryFirst() {
		WebViewActivity a = open(null);
		// Two history entries give the back key exactly one step, so the first press goes back and
		// the second has nothing left.
		shadowOf(a.webView).pushEntryToHistory(shadowOf(a.webView).getLastLoadedUrl());
		shadowOf(a.webView).pushEntryToHistory("http://127.0.0.1:8081/next.php");
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.webView.getUrl().contains("/driverService2/index.php"));
		assertFalse(a.webView.canGoBack());
		assertFalse(a.isFinishing());
		// With no history left, back finishes the activity instead of navigating.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
