/*
 * Stand-in for Google Play services' GoogleAuthUtil: the local account holds consent for every
 * scope, so getToken gives a token for the account and scope (recorded, standin.CallLog), unless a
 * test sets consentRequired; then getToken asks for the user's consent.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import standin.CallLog;

public final class GoogleAuthUtil {
	public static volatile boolean consentRequired = false;

	public static String getToken(Context context, String account, String scope) throws UserRecoverableAuthException {
		CallLog.record("GoogleAuthUtil", "getToken", context, account, scope);
		if (consentRequired) {
			throw new UserRecoverableAuthException("consent needed for " + scope,
					new Intent("com.google.android.gms.auth.GRANT_CREDENTIALS"));
		}
		// Derives a token from a hash; the real getToken fetches one from Google's servers.
		return "token-" + Integer.toHexString((account + " " + scope).hashCode());
	}
}
