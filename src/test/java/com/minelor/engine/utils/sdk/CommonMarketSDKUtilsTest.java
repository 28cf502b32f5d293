/*
 * Launches the game and checks which analytics and attribution SDK calls the launch and the
 * CommonMarketSDKUtils entry points make, with their arguments, through the call log that TestGame
 * reads. Calls are compared as recorded text lines, so the expected strings embed the toString of
 * the activity, of its application context and of string resources. Each step is bracketed by
 * TestGame.mark, so only calls made after that point are searched.
 */
package com.minelor.engine.utils.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.minelor.testing.TestGame;
import com.minelor.trident303_android_normal.CustomGameActivity;
import com.minelor.trident303_android_normal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonMarketSDKUtilsTest {

    @Test
    public void launchAndGameCallsReachTheSdks() {
        // A fixed ANDROID_ID makes the UDID and setAndroidId arguments below known: "a1b2c3".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        int mark = TestGame.mark();
        ActivityController<CustomGameActivity> game = TestGame.launch();
        CustomGameActivity activity = game.get();
        List<String> calls = TestGame.since(mark);

        // AppsFlyer gets its key and currency before it tracks.
        int key = calls.indexOf("AppsFlyerLib.setAppsFlyerKey(" + CommonMarketSDKUtils.APPSFLYER_API_KEY + ")");
        int currency = calls.indexOf("AppsFlyerLib.setCurrencyCode(USD)");
        int tracking = indexOf(calls, "AppsFlyerLib.sendTracking(");
        // List.indexOf gives -1 for a missing line, so the first bound also catches a missing key.
        // The message prints the whole log when the assertion fails.
        assertTrue(calls.toString(), 0 <= key && key < currency && currency < tracking);
        assertTrue(line(calls, "AppsFlyerLib.sendTrackingWithEvent(").endsWith(", Launch, )"));
        assertTrue(line(calls, "FlurryAgent.init(").endsWith(", " + activity.getString(R.string.Flurry_api_key) + ")"));
        line(calls, "FlurryAgent.logEvent(T0TonCreate, {UDID=a1b2c3})");
        line(calls, "MobclickAgent.updateOnlineConfig(");
        line(calls, "NanigansEventManager.onApplicationCreate(");
        assertTrue(line(calls, "MobileAppTracker.init(").endsWith(", " + activity.getString(R.string.mat_advertiser_id)
                + ", " + activity.getString(R.string.mat_conversion_key) + ")"));
        line(calls, "MobileAppTracker.setAndroidId(a1b2c3)");
        // onStart and onResume of the launch
        line(calls, "FlurryAgent.onStartSession(" + activity + ")");
        line(calls, "MobclickAgent.onResume(" + activity + ")");
        assertTrue(indexOf(calls, "MobileAppTracker.setReferralSources(" + activity + ")")
                < indexOf(calls, "MobileAppTracker.measureSession()"));

        // The recorded Sale event carries only the price: the currency EUR and order id o-1 passed
        // in do not appear in it.
        assertEquals("AppsFlyerLib.sendTrackingWithEvent(" + activity.getApplicationContext() + ", Sale, 4.99)",
                call(() -> CommonMarketSDKUtils.trackPurchase("gems", 4.99f, "EUR", "o-1"), "AppsFlyerLib."));
        assertEquals("NanigansEventManager.trackPurchase(9.99, USD, 9.99)",
                call(() -> CommonMarketSDKUtils.trackNanigansPurchase("9.99", "USD", "9.99"), "NanigansEventManager."));
        // Item name, SKU, price and quantity become one event item, while revenue, currency and
        // order id are set on the purchase event itself.
        assertEquals("MobileAppTracker.measureEvent(purchase{eventItems=[Gems{quantity=2, unitPrice=4.99, attribute1=gem_01}],"
                + " revenue=9.98, currencyCode=EUR, advertiserRefId=o-1})",
                call(() -> CommonMarketSDKUtils.onTrackerEventPurchase("Gems", "gem_01", 4.99, 2, 9.98, "EUR", "o-1"),
                        "MobileAppTracker."));
        assertEquals("MobileAppTracker.measureEvent(level_achieved{level=7})",
                call(() -> CommonMarketSDKUtils.onTrackerEventLevelAchieved(7), "MobileAppTracker."));

        mark = TestGame.mark();
        // Pausing and stopping should end the sessions begun by onStart and onResume during
        // launch.
        game.pause().stop();
        calls = TestGame.since(mark);
        line(calls, "MobclickAgent.onPause(" + activity + ")");
        line(calls, "FlurryAgent.onEndSession(" + activity + ")");

        // The amounts are parsed unchecked, as trackNanigansPurchase's comment says.
        assertThrows(NullPointerException.class, () -> CommonMarketSDKUtils.trackNanigansPurchase(null, "USD", "1"));
        assertThrows(NumberFormatException.class, () -> CommonMarketSDKUtils.trackNanigansPurchase("abc", "USD", "1"));
    }

    /**
     * Runs action and returns the first call logged after it that starts with prefix. Because it
     * waits as await does, calls recorded later from other threads are caught too.
     */
    private static String call(Runnable action, String prefix) {
        int mark = TestGame.mark();
        action.run();
        return TestGame.await(mark, prefix);
    }

    /**
     * Unlike List.indexOf this matches by prefix, and a missing call fails the test with the whole
     * log instead of returning -1.
     */
    private static int indexOf(List<String> calls, String prefix) {
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).startsWith(prefix)) {
                return i;
            }
        }
        throw new AssertionError("no call " + prefix + " in " + calls);
    }

    /**
     * Some callers ignore the result and use this only as a check, since a missing line fails the
     * test through indexOf.
     */
    private static String line(List<String> calls, String prefix) {
        return calls.get(indexOf(calls, prefix));
    }
}
