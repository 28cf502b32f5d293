/*
 * Stand-in for the old GCM client's registrar (com.google.android.gcm, served by no registry): asks
 * the GCM service for a registration and keeps the registration id and the registered-on-server
 * flag in preferences.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The answer comes back as a REGISTRATION intent to the app's GCMBroadcastReceiver. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static boolean isRegisteredOnServer(Context context) {
        // Never lapses here; the GCM library's flag expires after a lifespan, a week by default.
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    /** Stores regId ("" clears it) and returns the id stored before. */
    static String setRegistrationId(Context context, String regId) {
        String oldId = prefs(context).getString(KEY_REG_ID, "");
        // Keeps no app version with the id, unlike the GCM library, which clears the id on
        // upgrade.
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
        return oldId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
