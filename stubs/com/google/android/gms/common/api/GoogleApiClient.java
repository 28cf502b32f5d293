/*
 * Stand-in for Google Play services' GoogleApiClient, acting as the sign-in service on this
 * machine: connect signs in the local account and calls onConnected, or, while a test sets
 * signInRequired, fails with a resolution that picks an account, or, while a test sets networkDown,
 * fails with a network error that has no resolution. Calls are recorded
 * (standin.CallLog).
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import standin.CallLog;

public class GoogleApiClient {
	/** While true, connect fails with SIGN_IN_REQUIRED. */
	public static volatile boolean signInRequired = false;
	/** While true, connect fails with NETWORK_ERROR. */
	public static volatile boolean networkDown = false;

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final List<Object> apisAndScopes;
	private volatile boolean connected;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
		failedListener = builder.failedListener;
		apisAndScopes = builder.apisAndScopes;
	}

	/**
	 * Answers before returning, on the caller's thread, unlike the real client, which reports the
	 * result later through the main looper.
	 */
	public void connect() {
		CallLog.record("GoogleApiClient", "connect", apisAndScopes);
		if (networkDown) {
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
		} else if (signInRequired) {
			Intent pick = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
					PendingIntent.getActivity(context, 0, pick, PendingIntent.FLAG_IMMUTABLE)));
		} else {
			connected = true;
			callbacks.onConnected(null);
		}
	}

	public void disconnect() {
		CallLog.record("GoogleApiClient", "disconnect");
		connected = false;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return connected;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<Object> apisAndScopes = new ArrayList<Object>();
		private ConnectionCallbacks callbacks;
		private OnConnectionFailedListener failedListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			// Replaces any earlier callbacks; the real Builder keeps every one it is given.
			this.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			// Replaces too, where the real Builder adds.
			this.failedListener = listener;
			return this;
		}

		public Builder addApi(Api api) {
			apisAndScopes.add(api);
			return this;
		}

		public Builder addScope(Scope scope) {
			apisAndScopes.add(scope);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
