/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: this machine's Play services answer
 * the availability a test sets (SUCCESS unless changed).
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	/** What isGooglePlayServicesAvailable answers; a test may set e.g. SERVICE_MISSING. */
	public static volatile int availability = ConnectionResult.SUCCESS;

	public static int isGooglePlayServicesAvailable(Context context) {
		// The real one checks the installed Play services; this doesn't.
		return availability;
	}
}
