/*
 * Stand-in for the old GCM client's receiver (com.google.android.gcm, served by no registry): hands
 * each GCM intent the manifest routes here to the app's own service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Targets the package, not GCM's default GCMIntentService class.
        context.startService(new Intent(intent).setPackage(context.getPackageName()));
    }
}
