/*
 * Reports this device's GCM registration id to the message server by form POST, and records on
 * GCMRegistrar whether the server accepted it.
 */
package com.minelor.engine.google.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.minelor.engine.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tells the message server which GCM registration id reaches this device.
 */
public class GCMUtils {
	private static final String TAG = "GCMUtils";

	/** The message server's address, shared with GCMIntentService's activity report. */
	public static String SERVER_URL = "http://message-server.example:40086";

	public static void register(Context context, String regId) {
		if (post("/message/register", regId)) {
			// The registered-on-server flag changes only when the server answers 200; on any
			// failure it keeps its old value.
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	public static void unregister(Context context, String regId) {
		if (post("/message/unregister", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/** True when the server answers 200. */
	private static boolean post(String path, String regId) {
		// Each call creates a new client. The request blocks, so this must run off the UI thread.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(SERVER_URL + path);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The id goes as the single form field regId, encoded as UTF-8.
			nameValuePairs.add(new BasicNameValuePair("regId", regId));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			return response.getStatusLine().getStatusCode() == 200;
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
			return false;
		}
	}
}
