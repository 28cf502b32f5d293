/*
 * Tests GooglePlayIabService purchases, SKU details, restores and consumes against a
 * BillingServiceStandIn that installPlay binds to Play's billing intent. Results are read from the
 * native listener lines in the call log. A purchase goes from purchase(sku) to an IabActivity that
 * the test builds from the started intent, and then to Play's purchase screen, whose result the
 * test feeds back by hand. The static service is destroyed before each test, and
 * withoutPlayPurchasesFail depends on installPlay not being called.
 */
package com.minelor.store.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.minelor.testing.TestGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIabServiceTest {
    /**
     * These are the prefixes of the lines the engine's native callbacks are recorded under; the
     * result arguments follow each prefix.
     */
    private static final String PURCHASED = "GooglePlayPurchaseListener.nativePurchaseFinished(";
    private static final String DETAILS = "GooglePlayFetchSkusDetailsListener.nativeFetchSkusDetailsFinished(";
    private static final String RESTORED = "GooglePlayRestorePurchasesListener.nativeRestorePurchasesFinished(";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the IabActivity of the latest startPurchase, so a test can pause, stop and destroy it
     * to abandon the purchase.
     */
    private ActivityController<GooglePlayIabService.IabActivity> controller;

    @Before
    public void launch() {
        TestGame.launch();
        GooglePlayIabService.destroy(); // the purchase service is static: start without it
    }

    @Test
    public void sellsAnItemThroughPlay() {
        BillingServiceStandIn play = installPlay();
        int mark = TestGame.mark();
        // A true return only means the request was accepted; the details arrive later as a
        // recorded listener line.
        assertTrue(GooglePlayIabService.fetchSkuDetails(Arrays.asList("gem_small", "gem_big")));
        String details = TestGame.await(mark, DETAILS);
        assertTrue(details, details.startsWith(DETAILS + "true, [{") && details.contains("\"productId\":\"gem_small\"")
                && details.contains("\"productId\":\"gem_big\""));

        // The player does not pay: not bought.
        mark = TestGame.mark();
        answerPlayScreen(startPurchase("gem_small"));
        // The unpaid screen came back cancelled, which gives code 1 with null data and signature.
        assertEquals(PURCHASED + "1, gem_small, null, null)", TestGame.await(mark, PURCHASED));

        // The player pays: bought, restored, consumed, gone.
        play.markPaid("gem_small");
        mark = TestGame.mark();
        answerPlayScreen(startPurchase("gem_small"));
        String bought = TestGame.await(mark, PURCHASED);
        // Strips the prefix and the closing parenthesis and splits on ", ", giving args[0] the
        // code, args[1] the SKU, args[2] the purchase JSON and args[3] the signature. JSONObject
        // writes no spaces, so the JSON stays whole as long as none of its values contains ", ".
        String[] args = bought.substring(PURCHASED.length(), bought.length() - 1).split(", ");
        assertEquals(bought, "0", args[0]);
        assertTrue(bought, args[2].contains("\"productId\":\"gem_small\""));

        mark = TestGame.mark();
        GooglePlayIabService.restorePurchase();
        // A restore must return exactly the purchase data and signature just bought.
        assertEquals(RESTORED + "true, [" + args[2] + "], [" + args[3] + "])", TestGame.await(mark, RESTORED));

        mark = TestGame.mark();
        // Consuming with the bought data and signature must reach the billing service's
        // consumePurchase; after that a restore finds nothing.
        GooglePlayIabService.consume(args[2], args[3]);
        TestGame.await(mark, "BillingServiceStandIn.consumePurchase(");
        mark = TestGame.mark();
        GooglePlayIabService.restorePurchase();
        assertEquals(RESTORED + "true, [], [])", TestGame.await(mark, RESTORED));
    }

    @Test
    public void withoutPlayPurchasesFail() {
        // Without installPlay, billing is reported unavailable. Even so, purchase returns true and
        // reports code 3 through the listener.
        assertFalse(GooglePlayIabService.checkAvailableOnThisDevice());
        int mark = TestGame.mark();
        assertTrue(GooglePlayIabService.purchase("gem_small"));
        assertEquals(PURCHASED + "3, gem_small, null, null)", TestGame.await(mark, PURCHASED));
        mark = TestGame.mark();
        GooglePlayIabService.fetchSkuDetails(Arrays.asList("gem_small"));
        assertEquals(DETAILS + "false, null)", TestGame.await(mark, DETAILS));
    }

    @Test
    public void alreadyOwnedAbandonedAndEmptyConsume() {
        BillingServiceStandIn play = installPlay();
        int mark = TestGame.mark();
        // Empty data and signature must not reach the billing service: after idling, no
        // BillingServiceStandIn call is recorded.
        GooglePlayIabService.consume("", "");
        idle();
        assertEquals(0, TestGame.count(mark, "BillingServiceStandIn."));

        // Buying what the player owns: already owned, and a restore delivers it.
        play.markPaid("gem_big");
        answerPlayScreen(startPurchase("gem_big"));
        TestGame.await(mark, PURCHASED + "0, gem_big, {");
        mark = TestGame.mark();
        startPurchase("gem_big"); // no purchase screen: Play refuses at once
        // Play's refusal to sell an owned item must arrive as code 2, and a restore is expected to
        // follow it.
        assertEquals(PURCHASED + "2, gem_big, null, null)", TestGame.await(mark, PURCHASED));
        assertTrue(TestGame.await(mark, RESTORED).startsWith(RESTORED + "true, [{\"orderId\""));

        // The player leaves the purchase screen: IabActivity ends, not bought, and only once.
        mark = TestGame.mark();
        ShadowActivity iab = startPurchase("gem_small");
        Intent screen = iab.getNextStartedActivityForResult().intent;
        // Destroying IabActivity before Play's screen answers must report code 1. The late
        // cancelled result delivered next must not add a second purchase line.
        controller.pause().stop().destroy();
        assertEquals(PURCHASED + "1, gem_small, null, null)", TestGame.await(mark, PURCHASED));
        iab.receiveResult(screen, Activity.RESULT_CANCELED, screen);
        idle();
        assertEquals(1, TestGame.count(mark, PURCHASED));
    }

    /**
     * Maps Play's billing bind intent to a new BillingServiceStandIn so that bindService connects
     * to it. The object is returned so the test can call markPaid.
     */
    private BillingServiceStandIn installPlay() {
        BillingServiceStandIn play = new BillingServiceStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    /** purchase(sku) up to the IabActivity it starts, created as the system would. */
    private ShadowActivity startPurchase(String sku) {
        assertTrue(GooglePlayIabService.purchase(sku));
        idle();
        Intent started;
        // Takes started activities off the queue until the IabActivity turns up; any other started
        // activities are skipped and lost.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent().getClassName().equals(GooglePlayIabService.IabActivity.class.getName())) {
                controller = Robolectric.buildActivity(GooglePlayIabService.IabActivity.class, started).setup();
                return shadowOf(controller.get());
            }
        }
        fail("no IabActivity started");
        return null;
    }

    /** Play's purchase screen (request code 10001) gives back what the stand-in put in it. */
    private static void answerPlayScreen(ShadowActivity iab) {
        ShadowActivity.IntentForResult screen = iab.getNextStartedActivityForResult();
        assertEquals(10001, screen.requestCode);
        // A missing RESPONSE_CODE counts as unpaid and only 0 gives RESULT_OK; either way, the
        // screen's own intent is sent back as the result data.
        boolean paid = screen.intent.getIntExtra("RESPONSE_CODE", 6) == 0;
        iab.receiveResult(screen.intent, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, screen.intent);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
