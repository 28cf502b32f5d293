/*
 * Static facade that hands Android activity lifecycle calls and game events to several analytics,
 * attribution, crash-report and network-acceleration libraries. onCreate sets them up in a fixed
 * sequence, reading the public static key fields at that moment. onStart/onStop open and close
 * FlurryAgent sessions. onResume/onPause tell GameMaster, MobclickAgent and the two manager
 * singletons held in static fields. The tracker and Nanigans event methods pass straight through
 * to their library or manager. trackEvent and trackPurchase send AppsFlyerLib events through
 * GameActivity.gameActivity.
 */
package com.minelor.engine.utils.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.nanigans.android.sdk.NanigansEventManager;
import com.dalvolin.gamemaster.GameMaster;
import com.minelor.engine.GameActivity;
import com.minelor.engine.flurry.FlurryEvent;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.security.MessageDigest;

public class CommonMarketSDKUtils {
    /**
     * FB_APP_ID and NAN_APP_ID are what startNanigans passes to
     * NanigansEventManager.onApplicationCreate.
     */
    public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String USER_ID = "test";
    public static final int NAN_APP_ID = 0;

    /**
     * These mutable keys are read only when onCreate runs, so any value must be assigned before
     * then: FLURRY_API_KEY by FlurryAgent.init, APPSFLYER_API_KEY in startAppsflyer and
     * DALVOLIN_GUID in Dalvolin_Init.
     */
    public static String FLURRY_API_KEY = "";
    public static String APPSFLYER_API_KEY = "";
    public static String FACEBOOK_API_ID = "";
    public static String UMENG_API_KEY = "";
    public static String DALVOLIN_GUID = "";

    /**
     * Handed to MobileAppTrackerManager.init from onCreate, so they too must be set before
     * onCreate.
     */
    public static String ADVERTISER_ID = "";
    public static String CONVERSION_KEY = "";

    private static final String TAG = "CommonMarketSDKUtils";
    /**
     * Gates some lifecycle logs and turns on MobclickAgent debug mode in startUMeng.
     */
    private static final boolean DEBUG = true;

    /**
     * EVENT_NAME_PURCHASE names every AppsFlyer purchase event sent by trackPurchase, and
     * CURRENCY_CODE becomes AppsFlyer's default currency in startAppsflyer.
     */
    private static final String EVENT_NAME_PURCHASE = "Sale";
    private static final String CURRENCY_CODE = "USD";

    /**
     * Both singletons are fetched when the class loads, so they are the same instances that
     * getInstance returns elsewhere and exist before onCreate calls init on them.
     */
    private static NetworkAccelerationManager sNetworkAccelerationManager = NetworkAccelerationManager.getInstance();
    private static MobileAppTrackerManager sMobileAppTrackerManager = MobileAppTrackerManager.getInstance();

    /**
     * Logs a Base64 SHA digest of each signing certificate in the Facebook key-hash form. Any
     * failure is logged and swallowed, so onCreate carries on with the other SDKs.
     */
    private static void printKeyHash(Activity context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                DebugUtil.LogInfo(TAG, "KeyHash for facebook: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    private static void startNanigans(Activity context) {
        NanigansEventManager.getInstance().onApplicationCreate(context.getApplicationContext(), FB_APP_ID, NAN_APP_ID);
    }

    public static void trackNanigansSetUserId(String userId) {
        NanigansEventManager.getInstance().setUserId(userId);
    }

    /**
     * The numbers arrive as strings and are parsed here, so "9.99" becomes 9.99f and a null or
     * non-numeric value throws to the caller before anything is tracked.
     */
    public static void trackNanigansPurchase(String cartValue, String currency, String eventValue) {
        NanigansEventManager.getInstance().trackPurchase(
                Float.valueOf(cartValue),
                currency,
                Double.valueOf(eventValue));
    }

    /**
     * The key and currency are set before sendTracking so the initial tracking call already
     * carries them.
     */
    private static void startAppsflyer(Activity context) {
        AppsFlyerLib.setAppsFlyerKey(APPSFLYER_API_KEY);
        AppsFlyerLib.setCurrencyCode(CURRENCY_CODE);
        AppsFlyerLib.sendTracking(context.getApplicationContext());
    }

    /**
     * Activity-duration tracking is turned off. Session timing comes only from the
     * MobclickAgent.onResume/onPause calls below.
     */
    private static void startUMeng(Activity context) {
        MobclickAgent.setDebugMode(DEBUG);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(context);
    }

    /**
     * The order matters: the tracker manager must be initialised before onResume, and
     * GameActivity.gameActivity must already be set because trackEvent("Launch") dereferences it.
     * GameMaster.init is reached twice here, once through initNetworkAccelerationManager and once
     * in Dalvolin_Init.
     */
    public static void onCreate(final Activity context) {
        // With no braces, DEBUG guards only the log call that follows.
        if (DEBUG)
        DebugUtil.LogWarn(TAG, "onCreate");
        
        printKeyHash(context);
        startAppsflyer(context);
        startUMeng(context);
        // Network acceleration is started here, but its ready callback can arrive later on the UI
        // thread, after onCreate has returned.
        initNetworkAccelerationManager(context);
        initMobileAppTrackerManager(context, ADVERTISER_ID, CONVERSION_KEY);
        startNanigans(context);
        
        FlurryAgent.init(context, FLURRY_API_KEY);
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setLogEnabled(true); 
        
        // Sent after FlurryAgent.init so the agent is configured when the event leaves.
        FlurryEvent flurryEvent = new FlurryEvent();
        flurryEvent.addEvent("UDID", DeviceInfo.getUDIDExt());
        flurryEvent.sendEvent("T0TonCreate");
        
        trackEvent("Launch");
        
        CrashReport_Init(context);
        
        // Kept last, after crash reporting is in place.
        Dalvolin_Init(context);
    }

    public static void onNewIntent(final Activity context, final Intent intent) {

    }

    /**
     * networkType 0, a fixed user id and channel, and a null reserved value go straight to
     * GameMaster.init. A ready signal that arrives while GameActivity.gameActivity is null is not
     * forwarded, though the manager's own ready flag still becomes true.
     */
    private static void initNetworkAccelerationManager(final Activity context) {
        int networkType = 0;
        final String userId = "YOUR_DALVOLIN_GUID";
        final String channelInfo = "googleplay";
        final String reserved = null;

        sNetworkAccelerationManager.init(context,
                                         new NetworkAccelerationManager.NetworkAccelerationStatusListener() {
                                             public void networkAccelerationReady() {
                                                 if (GameActivity.gameActivity != null) {
                                                     GameActivity.networkAccelerationReady();
                                                 }
                                             }
                                         },
                                         networkType,
                                         userId,
                                         channelInfo,
                                         reserved);
    }

    public static void startNetworkAcceleration() {
        sNetworkAccelerationManager.startNetworkAcceleration();
    }

    public static void stopNetworkAcceleration() {
        sNetworkAccelerationManager.stopNetworkAcceleration();
    }

    public static void setNetworkAccelerationTimeOut(int seconds) {
        sNetworkAccelerationManager.setNetworkAccelerationTimeOut(seconds);
    }

    /**
     * The manager also stores this IP and pushes it again to GameMaster once acceleration becomes
     * ready.
     */
    public static void setNetworkAccelerationIP(String ip) {
        sNetworkAccelerationManager.setNetworkAccelerationIP(ip);
    }
    
    public static void initMobileAppTrackerManager(Context context, String advertiser_ID, String conversion_key) {
        sMobileAppTrackerManager.init(context, advertiser_ID, conversion_key);
    }
    
    /**
     * ttlRevenue becomes the event revenue and orderId the advertiser reference id of a one-item
     * purchase event.
     */
    public static void onTrackerEventPurchase(String name, String productId, double price, int qty, double ttlRevenue, String currencyCode, String orderId) {
        sMobileAppTrackerManager.purchase(name, productId, price, qty, ttlRevenue, currencyCode, orderId);
    }
    
    public static void onTrackerEventAchievementUnlocked(String achieveId) {
        sMobileAppTrackerManager.achievementUnlocked(achieveId);
    }
    
    public static void onTrackerEventLevelAchieved(int level) {
        sMobileAppTrackerManager.levelAchieved(level);
    }
    
    public static void onTrackerEventSpentCredits(int credits) {
        sMobileAppTrackerManager.spentCredits(credits);
    }
    
    public static void onTrackerEventTutorialComplete() {
        sMobileAppTrackerManager.tutorialComplete();
    }
    
    public static void onTrackerEventInvite() {
        sMobileAppTrackerManager.invite();
    }
    
    public static void onTrackerEventRated(double rate) {
        sMobileAppTrackerManager.rated(rate);      
    }
    
    public static void onTrackerEventShare() {
        sMobileAppTrackerManager.share();
    }
    
    /**
     * sNetworkAccelerationManager.onResume itself calls GameMaster.gameForeground, so each resume
     * reports foreground twice. reEngagement casts the context given to the tracker's init, which
     * is the Activity passed to onCreate.
     */
    public static void onResume(final Activity context) {
        DebugUtil.LogInfo(TAG, "onResume");

        sNetworkAccelerationManager.onResume();
        sMobileAppTrackerManager.reEngagement();
        
        GameMaster.gameForeground();
        
        // A MobclickAgent failure is logged and not rethrown, so the lifecycle callback still
        // completes.
        try {
            MobclickAgent.onResume(GameActivity.gameActivity);
        } catch (Exception exception) {
            DebugUtil.LogException(TAG, exception);
        }
    }

    /**
     * Paired with onStop, which ends the FlurryAgent session for the same activity.
     */
    public static void onStart(final Activity context) {
        DebugUtil.LogInfo(TAG, "onStart");

        try {
            FlurryAgent.onStartSession(context);
        } catch (Exception exception) {
            DebugUtil.LogException(TAG, exception);
        }

    }

    public static void onPause(final Activity context) {
        if(DEBUG)
        DebugUtil.LogInfo(TAG, "onPause");

        // As in onResume, GameMaster.gameBackground is reached twice: through the manager and
        // directly.
        sNetworkAccelerationManager.onPause();
        
        GameMaster.gameBackground();
        
        try {
            MobclickAgent.onPause(GameActivity.gameActivity);
        } catch (Exception exception) {
            DebugUtil.LogException(TAG, exception);
        }

    }

    public static void onStop(final Activity context) {
        DebugUtil.LogInfo(TAG, "onStop");

        try {
            FlurryAgent.onEndSession(context);
        } catch (Exception exception) {
            DebugUtil.LogException(TAG, exception);
        }
    }

    /**
     * Always returns false, so back presses are never claimed here.
     */
    public static boolean onBackPressed(Activity context) {
    	return false;
    }
    
    /**
     * Only NanigansEventManager is torn down. The other SDKs and the singletons stay as they are.
     */
    public static void purge(final Activity context) {
        NanigansEventManager.getInstance().onDestroy();
    }
    
    public static void trackEvent(String eventName) {
        DebugUtil.LogInfo(TAG, String.format("trackEvent %s", eventName));

        DebugUtil.LogDebug(TAG, String.format("Track event, eventName: %s", eventName));

        // Sends the event with an empty value string.
        AppsFlyerLib.sendTrackingWithEvent(GameActivity.gameActivity.getApplicationContext(), eventName, "");
    }

    public static void trackPurchaseWithOrderId(String eventName, String eventValue, float revenue,
            String orderId) {
    }

    /**
     * eventName shows up only in the debug log. The sent event is always named
     * EVENT_NAME_PURCHASE, with eventValue as text: 4.99f is sent as "4.99" but logged as
     * "4.990000" by %f.
     */
    public static void trackPurchase(String eventName, float eventValue, String currencyCode, String orderId) {
        DebugUtil.LogInfo(TAG, "trackPurchase");

        DebugUtil.LogDebug(TAG, String.format("Track purchase event, item: %s, price: %f", eventName, eventValue));

        AppsFlyerLib.sendTrackingWithEvent(GameActivity.gameActivity.getApplicationContext(),
                                           EVENT_NAME_PURCHASE,
                                           String.valueOf(eventValue));

    }
    
    public static void CrashReport_Init(Activity context){
    	String appid = "YOUR_BUGLY_APP_ID";
    	boolean isDebug = false;
    	
    	// Uses the application context and a debug flag fixed at false.
    	CrashReport.initCrashReport(context.getApplicationContext(), appid, isDebug);
    }
    
    /**
     * Raises a deliberate Java crash through CrashReport to check that crash reporting works.
     */
    public static void CrashReport_TestJavaCrash(){
    	CrashReport.testJavaCrash();
    }
    
    //测试Native Crash.
    public static void CrashReport_TestNativeCrash() {
    	CrashReport.testNativeCrash();
    }
    
    /**
     * Initialises GameMaster with type 0 and DALVOLIN_GUID, then loads cached detection results. The
     * load comes after init.
     */
    private static void Dalvolin_Init(Activity context){ 
    	/*渠道名*/
    	String channel = "googleplay"; 
    	
    	// Names the native library handed to GameMaster.init as the modules to hook.
    	String hookModules = "libgamemaster.so";
	
    	GameMaster.init(context, 0, DALVOLIN_GUID, channel, hookModules);
	
    	GameMaster.loadCacheDetectResult();
    }
    
    
}
