package com.minelor.engine.utils.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Single shared instance, created on the first getInstance call.
 */
public class MobileAppTrackerManager {
    private static MobileAppTrackerManager mInstance;

    private static final String TAG = "MobileAppTrackerManager";
    private Context mContext;
    private MobileAppTracker mMobileAppTracker = null;


    public static MobileAppTrackerManager getInstance() {
        if (mInstance == null) {
            mInstance = new MobileAppTrackerManager();
        }

        return mInstance;
    }

    private MobileAppTrackerManager() {
    }

    /**
     * The stored context is later cast to Activity in reEngagement, so it must be an Activity.
     * Always returns true. Only NullPointerException around the MAC lookup is caught; anything
     * thrown by the other steps reaches the caller.
     */
    public boolean init(Context context, String advertiser_ID, String conversion_key) {
        mContext = context;

        mMobileAppTracker = MobileAppTracker.init(context, advertiser_ID, conversion_key);

        // Pass in the Android ID
        String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        mMobileAppTracker.setAndroidId(android_id);

        // Pass in the IMEI device id if available
        TelephonyManager tm =
            (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String device_id = tm.getDeviceId();
        mMobileAppTracker.setDeviceId(device_id);

        // Pass in the MAC address if available
        try {
            // A null WifiManager or connection info lands in the catch, leaving the MAC address
            // unset.
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mMobileAppTracker.setMacAddress(wm.getConnectionInfo().getMacAddress());
        } catch(NullPointerException e) {
            // No MAC address
        }

        return true;
    }

    /**
     * Sets up a MATEvent that represents adding an item to the shopping cart.
     *
     * @param productName Product name
     * @param productId Product id
     * @param unitPrice Product unit price
     * @param quantity Product quantity
     * @param revenue Total revenue of product
     * @param currencyCode Currency code
     */

    public void addToCart(String productName, String productId, double unitPrice, int quantity, double revenue, String currencyCode) {
        // The event methods use the library's shared tracker rather than mMobileAppTracker, so
        // they depend on init having run first.
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        // productId travels as attribute1 of the single item.
        MATEventItem item = new MATEventItem(productName)
        .withQuantity(quantity)
        .withUnitPrice(unitPrice)
        .withAttribute1(productId);

        List<MATEventItem> items = new ArrayList<MATEventItem>();
        items.add(item);

        String eventName = "add_to_cart";

        // Revenue is sent as passed, not computed from unitPrice and quantity. Two items at 0.99
        // still report whatever revenue the caller gives.
        MATEvent event = new MATEvent(eventName)
        .withEventItems(items)
        .withRevenue(revenue)
        .withCurrencyCode(currencyCode);

        tracker.measureEvent(event);
    }

    /**
     * Sets up a MATEvent that represents adding an item to the wishlist.
     *
     * @param productName Product name
     * @param productId Product id
     * @param unitPrice Product unit price
     * @param currencyCode Currency code
     */
    public void addToWishlist(String productName, String productId, double unitPrice, String currencyCode) {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        MATEventItem item = new MATEventItem(productName)
        .withUnitPrice(unitPrice)
        .withAttribute1(productId);

        List<MATEventItem> items = new ArrayList<MATEventItem>();
        items.add(item);

        String eventName = "add_to_wishlist";

        // Unlike the other item events, this carries no revenue or currency.
        MATEvent event = new MATEvent(eventName)
        .withEventItems(items);

        tracker.measureEvent(event);
    }

    /** Sets up a MATEvent to indicate that the user has successfully added payment information. */
    public void addedPaymentInfo() {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        MATEvent event = new MATEvent("added_payment_info");

        tracker.measureEvent(event);
    }

    /**
     * Sets up a MATEvent to indicate that the user has initiated the checkout.
     *
     * @param productName Product name
     * @param productId Product id
     * @param unitPrice Product unit price
     * @param quantity Product quantity
     * @param revenue Total revenue of product
     * @param currencyCode Currency code
     * @param transactionId Transaction id
     */
    public void checkoutInitiated(String productName, String productId, double unitPrice, int quantity, double revenue, String currencyCode, String transactionId) {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        MATEventItem item = new MATEventItem(productName)
        .withQuantity(quantity)
        .withUnitPrice(unitPrice)
        .withAttribute1(productId);

        List<MATEventItem> items = new ArrayList<MATEventItem>();
        items.add(item);

        String eventName = "checkout_initiated";

        // transactionId is sent as the advertiser reference id.
        MATEvent event = new MATEvent(eventName)
        .withEventItems(items)
        .withRevenue(revenue)
        .withCurrencyCode(currencyCode)
        .withAdvertiserRefId(transactionId);

        tracker.measureEvent(event);
    }

    /**
     * Sets up a MATEvent that represents a product purchase.
     *
     * @param productName Product name
     * @param productId Product id
     * @param unitPrice Product unit price
     * @param quantity Product quantity
     * @param revenue Total revenue of product
     * @param currencyCode Currency code
     * @param transactionId Transaction id
     */
    public void purchase(String productName, String productId, double unitPrice, int quantity, double revenue, String currencyCode, String transactionId) {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        MATEventItem item = new MATEventItem(productName)
        .withQuantity(quantity)
        .withUnitPrice(unitPrice)
        .withAttribute1(productId);

        List<MATEventItem> items = new ArrayList<MATEventItem>();
        items.add(item);

        String eventName = "purchase";

        MATEvent event = new MATEvent(eventName)
        .withEventItems(items)
        .withRevenue(revenue)
        .withCurrencyCode(currencyCode)
        .withAdvertiserRefId(transactionId);

        tracker.measureEvent(event);
    }

    /**
     * Sets up a MATEvent that represents an achievement.
     *
     * @param achievementId Achievement id
     */
    public void achievementUnlocked(String achievementId) {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        MATEvent event = new MATEvent("achievement_unlocked").withContentId(achievementId);

        tracker.measureEvent(event);
    }

    /**
     * Sets up a MATEvent that represents a user level achieved.
     *
     * @param level Achieved level
     */
    public void levelAchieved(int level) {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        MATEvent event = new MATEvent("level_achieved").withLevel(level);

        tracker.measureEvent(event);
    }

    /**
     * Sets up a MATEvent to indicate that the user has spent credits.
     *
     * @param credits Credits spent
     */
    public void spentCredits(int credits) {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        // The credit count is carried in the quantity field.
        MATEvent event = new MATEvent("spent_credits").withQuantity(credits);

        tracker.measureEvent(event);
    }

    /** Sets up a MATEvent to indicate that the user has completed the tutorial. */
    public void tutorialComplete() {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        // The name-only overload sends no attributes.
        tracker.measureEvent("tutorial_complete");
    }

    /** Sets up a MATEvent to indicate that the user has selected the 'invite' button. */
    public void invite() {
        MobileAppTracker tracker = MobileAppTracker.getInstance();
        tracker.measureEvent("invite");
    }

    /**
     * Sets up a MATEvent that represents a user generated rating of the app.
     *
     * @param rating A scale defined solely by application (ie. rating of 4 out of 5 stars, 90/100, etc)
     */
    public void rated(double rating) {
        MobileAppTracker tracker = MobileAppTracker.getInstance();

        MATEvent event = new MATEvent("rated").withRating(rating);

        tracker.measureEvent(event);
    }

    /** Sets up a MATEvent to indicate that the user has selected the 'share' button. */
    public void share() {
        MobileAppTracker tracker = MobileAppTracker.getInstance();
        tracker.measureEvent("share");
    }

    /** Sets the referral sources from the current activity and measures a session. */
    public void reEngagement(){
	    // Throws NullPointerException if init has not run, and ClassCastException if init was
	    // given a non-Activity context.
	    mMobileAppTracker.setReferralSources((Activity)mContext);
	    mMobileAppTracker.measureSession();
    }

}
