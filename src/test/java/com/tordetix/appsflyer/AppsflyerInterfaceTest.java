/*
 * Exercises AppsflyerInterface against the real SDK, checking values it sets in the shared
 * AppsFlyerProperties singleton and lines it writes to the Robolectric log. setUp builds the
 * interface on a fresh activity with the SDK's debug log turned on, so sdkLogged has lines to
 * find.
 */
package com.tordetix.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Goes through the real AppsFlyer SDK. Its servers are not reached here, and it can't build a
 * request on the JVM, so what it was handed is read from its properties and its debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsflyerInterfaceTest {
	private AppsflyerInterface appsflyer;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsFlyerLib.getInstance().setDebugLog(true);
		appsflyer = new AppsflyerInterface("devKey42", activity);
	}

	/**
	 * Polls the captured log every 50 ms until the deadline; the do-while makes a wait of 0 check
	 * exactly once.
	 */
	private boolean sdkLogged(String text, long waitMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + waitMillis;
		do {
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.tag.startsWith("AppsFlyer") && item.msg.contains(text)) return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	@Test
	public void startHandsTheDevKeyToTheSdk() {
		// without the phone-state permission, as on Android 10 and later
		shadowOf((TelephonyManager) appsflyer.context.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		new AppsflyerInterface("startKey", appsflyer.act).onActivityCreate();
		// The key handed at start is the one the SDK's properties hold.
		assertEquals("startKey", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
	}

	@Test
	public void userDataIsHandedToTheSdk() {
		appsflyer.currencyCode("EUR");
		appsflyer.CustomerUserId("player-7");
		assertEquals("EUR", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.CURRENCY_CODE));
		assertEquals("player-7", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
	}

	@Test
	public void knownEventsAreSentAndUnknownOnesAreNot() throws Exception {
		appsflyer.onActivityCreate();
		appsflyer.trackEvent("af_unknown_event", "x");
		appsflyer.trackEvent(AppsflyerInterface.EVENT_AF_PURCHASE, "9.99@@@gem_pack@@@USD");
		assertTrue(sdkLogged("sendTrackingWithEvent: af_purchase", 10000));
		// Checked once, without waiting, after the purchase event has already appeared.
		assertFalse(sdkLogged("af_unknown_event", 0));
	}

	@Test
	public void purchaseNeedsItsThreeFields() {
		try {
			// Fields are split on "@@@"; price and item without a currency fail on the missing
			// third field.
			appsflyer.trackEvent(AppsflyerInterface.EVENT_AF_PURCHASE, "9.99@@@gem_pack");
			fail("a purchase without its currency was sent");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
