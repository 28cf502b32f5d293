/*
 * Handles push-service callbacks. Registration and unregistration are passed to GCMUtils. Each
 * incoming message is decoded, shown as a notification when the game is not in the foreground, and
 * optionally reported back to the server. The message and url extras carry URL-encoded Base64 text
 * that decodeData turns into UTF-8 strings. Errors with two known ids raise a dialog on the game
 * activity unless isAlertMute is set.
 */
package com.minelor.engine;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.google.gcm.GCMUtils;
import com.minelor.engine.utils.network.NetUtils;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.engine.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {

    private static final boolean DEBUG = false;

    private final static String TAG = "GCMIntentService";

    /**
     * 推送消息免打扰设置，默认关闭免打扰
     */
    public static boolean isAlertMute = false;

    /**
     * The string given to the base constructor is the sender id the service registers with.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        GCMUtils.register(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        // Unregisters from the app server only when GCMRegistrar records the device as registered
        // there; otherwise nothing is sent.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            GCMUtils.unregister(context, regId);
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String data = intent.getStringExtra("message");
        String url = null;
        String reserved_type = null;
        String reserved_id = null;

        // A missing or empty message extra drops the whole push, so the url and reserved fields
        // are never read for it.
        if (!TextUtils.isEmpty(data)) {
            url = intent.getStringExtra("url");
            reserved_type = intent.getStringExtra("reserved_type");
            reserved_id = intent.getStringExtra("reserved_id");
        } else {
            return;
        }
        String msg = decodeData(data);
        // url is optional: when it is absent, urlMsg stays null and null is passed on to
        // generateNotification.
        String urlMsg = url == null ? null : decodeData(url);
        // A notification is raised only when no game activity exists or it reports being in the
        // background; in the foreground the decoded text is not shown.
        if (GameActivity.gameActivity == null || GameActivity.gameActivity.isEnterBackground) {
            NotificationUtils.generateNotification(this, msg, urlMsg);
        }
        // 消息活跃监控
        if (reserved_type != null && reserved_id != null) {
            // The activity report needs both reserved_type and reserved_id and posts them as form
            // fields message_type and message_token; any failure is swallowed so message handling
            // carries on.
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(GCMUtils.SERVER_URL + "/message/active");

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("message_type", reserved_type));
                nameValuePairs.add(new BasicNameValuePair("message_token", reserved_id));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                httpclient.execute(httppost);
            } catch (Exception e) {
            }
        }
    }

    private String decodeData(String data) {
        String decodeData = "";
        try {
            // Spaces become '+' again after URL decoding, because form-style decoding maps '+' to
            // a space while Base64 needs the '+', e.g. "a b" turns into "a+b" before decoding.
            String enc = NetUtils.urlDecode(data).replace(" ", "+");
            decodeData = new String(Base64.decode(enc, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return decodeData;
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    public void onError(Context context, String errorId) {
        // Mute, or no game activity to show them on, suppresses both dialogs. Only these two error
        // ids show a dialog, and all others are ignored.
        if (!isAlertMute && GameActivity.gameActivity != null) {
            // The two dialogs are reached by different paths, gameHandler.post and runOnUiThread,
            // and both defer showDialog to a posted Runnable.
            if ("ACCOUNT_MISSING".equals(errorId)) {
                GameActivity.gameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.gameActivity.showDialog(8);
                    }
                });
            } else if ("AUTHENTICATION_FAILED".equals(errorId)) {
                GameActivity.gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.gameActivity.showDialog(9);
                    }
                });
            }
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Defers fully to the base class, so the retry decision is whatever GCMBaseIntentService
        // returns.
        return super.onRecoverableError(context, errorId);
    }
}
