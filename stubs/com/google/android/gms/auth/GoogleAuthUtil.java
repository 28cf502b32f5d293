/*
 * Stand-in for Google Play services' GoogleAuthUtil: the local account holds consent for every
 * scope, so getToken gives a token for the account and scope (recorded, standin.CallLog).
 */
package com.google.android.gms.auth;

import android.content.Context;

import standin.CallLog;

public final class GoogleAuthUtil {
	public static String getToken(Context context, String account, String scope) throws UserRecoverableAuthException {
		CallLog.record("GoogleAuthUtil", "getToken", context, account, scope);
		return "token-" + Integer.toHexString((account + " " + scope).hashCode());
	}
}
