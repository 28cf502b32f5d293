/*
 * Drives GooglePlayInterface login, logout and switchUser on the launched game and reads each
 * outcome from the handleGooglePlayResult line recorded for GOOGLEPLUS_LOGIN: code 0 with the
 * account bundle, or a failure code with null. Failures are forced through static fields on
 * GooglePlayServicesUtil, GoogleApiClient and GoogleAuthUtil. Each one is reset in a finally block
 * so an exception cannot leave it set for later tests. Connection attempts are counted from the
 * GoogleApiClient.connect lines recorded after a mark.
 */
package com.minelor.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.minelor.testing.TestGame;
import com.minelor.trident303_android_normal.CustomGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayInterfaceTest {
	/**
	 * This is the prefix of the result line; the code and then the bundle or null follow it.
	 */
	private static final String RESULT = "GooglePlayInterface.handleGooglePlayResult(GOOGLEPLUS_LOGIN, ";
	private static final String CONNECT = "GoogleApiClient.connect(";

	@Test
	public void loginBringsTheEngineTheAccount() {
		TestGame.launch();
		GooglePlayInterface.logout(); // the client is static: start signed out
		int mark = TestGame.mark();
		GooglePlayInterface.login();
		String result = TestGame.await(mark, RESULT);
		// Code 0 followed by a Bundle's text marks success, and the account values below are
		// expected inside that text.
		assertTrue(result, result.startsWith(RESULT + "0, Bundle[{"));
		for (String value : new String[] {"ACCOUNT=player@localhost", "ACCESS_TOKEN=token-",
				"USER_ID=100000000000000000001", "USER_NAME=Local Player"}) {
			assertTrue(result, result.contains(value));
		}
		assertTrue(TestGame.count(mark, CONNECT) > 0);
		// The test also requires that a token was asked of GoogleAuthUtil.getToken during this
		// login.
		TestGame.await(mark, "GoogleAuthUtil.getToken(");

		// Signed in: a second login fetches the account again without connecting.
		mark = TestGame.mark();
		GooglePlayInterface.login();
		assertTrue(TestGame.await(mark, RESULT).startsWith(RESULT + "0, Bundle[{"));
		assertFalse(TestGame.count(mark, CONNECT) > 0);
	}

	@Test
	public void failuresReachTheEngine() {
		CustomGameActivity activity = TestGame.launch().get();
		GooglePlayInterface.logout();
		int mark = TestGame.mark();
		// With Play services reported missing, login is expected to fail with code 4 and never try
		// to connect.
		GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
		try {
			GooglePlayInterface.login();
		} finally {
			GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
		}
		assertEquals(RESULT + "4, null)", TestGame.await(mark, RESULT));
		assertFalse(TestGame.count(mark, CONNECT) > 0);

		GoogleApiClient.signInRequired = true;
		try {
			// The player leaves the account picker: cancelled.
			mark = TestGame.mark();
			ShadowActivity.IntentForResult picker = loginToPicker(activity);
			shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
			assertEquals(RESULT + "1, null)", TestGame.await(mark, RESULT));

			// The player picks an account: the client connects again and the login goes through.
			picker = loginToPicker(activity);
			// The field is cleared before the OK result arrives, so the reconnect that the result
			// triggers can succeed.
			GoogleApiClient.signInRequired = false;
			mark = TestGame.mark();
			shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
			assertTrue(TestGame.await(mark, RESULT).startsWith(RESULT + "0, Bundle[{"));
			assertTrue(TestGame.count(mark, CONNECT) > 0);
		} finally {
			GoogleApiClient.signInRequired = false;
		}

		// A network error has no resolution: the login fails.
		GooglePlayInterface.logout();
		mark = TestGame.mark();
		// With the network down, login is expected to report code 5 rather than open any screen.
		GoogleApiClient.networkDown = true;
		try {
			GooglePlayInterface.login();
		} finally {
			GoogleApiClient.networkDown = false;
		}
		assertEquals(RESULT + "5, null)", TestGame.await(mark, RESULT));

		// The token needs the player's consent; once given, the login goes through.
		GoogleAuthUtil.consentRequired = true;
		ShadowActivity.IntentForResult consent = null;
		try {
			GooglePlayInterface.login();
			// Polls for up to five seconds, idling the main looper each round, until the consent
			// screen has been started for a result. If none is started, consent stays null and
			// reading its requestCode fails the test.
			for (long end = System.currentTimeMillis() + 5000; consent == null && System.currentTimeMillis() < end; ) {
				shadowOf(Looper.getMainLooper()).idle();
				consent = shadowOf(activity).getNextStartedActivityForResult();
			}
		} finally {
			GoogleAuthUtil.consentRequired = false;
		}
		assertEquals(GooglePlayInterface.REQUEST_AUTHORIZATION, consent.requestCode);
		mark = TestGame.mark();
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
		assertTrue(TestGame.await(mark, RESULT).startsWith(RESULT + "0, Bundle[{"));
	}

	@Test
	public void logoutAndSwitchUser() {
		TestGame.launch();
		GooglePlayInterface.logout();

		// Not signed in: switchUser logs in.
		int mark = TestGame.mark();
		GooglePlayInterface.switchUser();
		assertTrue(TestGame.await(mark, RESULT).startsWith(RESULT + "0, Bundle[{"));
		assertFalse(TestGame.count(mark, "Plus.AccountApi.clearDefaultAccount(") > 0);

		// Signed in: switchUser clears the account, disconnects and connects again.
		mark = TestGame.mark();
		GooglePlayInterface.switchUser();
		assertTrue(TestGame.await(mark, RESULT).startsWith(RESULT + "0, Bundle[{"));
		List<String> calls = TestGame.since(mark);
		// Only Plus and GoogleApiClient lines are kept so that other SDK calls don't shift the
		// indexes checked next. clearDefaultAccount, disconnect and connect must come in that
		// order.
		calls.removeIf(call -> !call.startsWith("Plus.") && !call.startsWith("GoogleApiClient."));
		assertTrue(calls.toString(), calls.get(0).startsWith("Plus.AccountApi.clearDefaultAccount(")
				&& calls.get(1).equals("GoogleApiClient.disconnect()") && calls.get(2).startsWith(CONNECT));

		mark = TestGame.mark();
		GooglePlayInterface.logout();
		assertTrue(TestGame.count(mark, "Plus.AccountApi.clearDefaultAccount(") > 0);
		assertTrue(TestGame.count(mark, "GoogleApiClient.disconnect()") > 0);
		// Signed out: the next login connects.
		GooglePlayInterface.login();
		// await idles the main looper while it waits, so work that login posts there gets to run
		// before the lines are looked for.
		TestGame.await(mark, CONNECT);
		TestGame.await(mark, RESULT);
	}

	/**
	 * Runs login and returns the next activity started for a result, which must use request code
	 * 9002. If login started none, the null picker fails the test when its requestCode is read.
	 */
	private static ShadowActivity.IntentForResult loginToPicker(Activity activity) {
		GooglePlayInterface.login();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(9002, picker.requestCode);
		return picker;
	}
}
