/*
 * Runs a Google+ sign-in through one shared GoogleApiClient and reports each outcome to native
 * code as a method tag, an error code and an optional user Bundle. login checks Play services,
 * then either reuses a connected client or builds and connects one on the UI thread. Once the
 * client is connected, a background task collects the account name, the OAuth token, the person ID
 * and the display name. Steps that need the user launch an activity, and the host activity must
 * pass its results to handleActivityResult, which reports a cancellation or resumes the connect or
 * the token fetch. GameAppInfo's main activity must be set before any call here.
 */
package com.minelor.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.util.Arrays;
import java.util.List;

public class GooglePlayInterface {

	/**
	 * Request codes given to startActivityForResult; handleActivityResult compares them to tell
	 * which flow returned.
	 */
	public final static int REQUEST_AUTHORIZATION = 1;
	public final static int GPS_ERRORDIALOG_REQUEST = 2;
	/* Client request code for google sign-in */
	public final static int RC_SIGN_IN = 9002;

	private static final String TAG = "GPInterface";
	// Login
	private static final int GP_ERROR_NO_ERROR = 0;
	/**
	 * Passed as the action argument of handleGooglePlayResult, so the native side sees only these
	 * int values.
	 */
	private static final int GP_ERROR_USER_CANCELLED = 1;
	private static final int GP_ERROR_NEED_LOGIN = 2;
	private static final int GP_ERROR_PARAMS_ERROR = 3;
	private static final int GP_ERROR_SERVICE_NOT_AVAILABLE = 4;
	private static final int GP_ERROR_OTHER_ERROR = 5;

	private static final String GP_LOGIN = "GOOGLEPLUS_LOGIN";
	private static final String GP_LOGOUT = "GOOGLEPLUS_LOGOUT";

	/**
	 * Created once by gp_login and reused afterwards. While it is null, checkLogin reports logged
	 * out.
	 */
	private static GoogleApiClient google_api_client = null;

	/**
	 * Native receiver of every result. It is called from the UI thread, from client callbacks and
	 * from the AsyncTask worker thread.
	 */
	private static native void handleGooglePlayResult(String method,
			int action, Object returnObj);

	public static void login() {
		if (!checkGooglePlayServiceAvailable()) {
			Log.d(TAG, "google play service is not available on this device!");
			handleGooglePlayResult(GP_LOGIN, GP_ERROR_SERVICE_NOT_AVAILABLE,
					null);
		} else {
			if (checkLogin()) {
				Log.d(TAG, "already login");
				// A connected client skips the sign-in UI and goes straight to fetching the token
				// and profile.
				getAccessTokenAndID();
			} else {
				// Posted to the UI thread, so login returns before the connection attempt starts.
				GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gp_login();
					}
				});
			}
		}
	}

	private static void gp_login() {
		// Built only on the first call, so the callbacks are registered once and later logins just
		// call connect again.
		if (google_api_client == null) {
			google_api_client = new GoogleApiClient.Builder(
					GameAppInfo.getMainActivity())
					.addConnectionCallbacks(
							new GoogleApiClient.ConnectionCallbacks() {
								
								@Override
								public void onConnectionSuspended(int i) {
									Log.d(TAG, "phy onConnectionSuspended: " + i);

								}
								
								@Override
								public void onConnected(Bundle arg0) {
									Log.d(TAG, "phy onConnected:");
									getAccessTokenAndID();
								}
							})
					.addOnConnectionFailedListener(
							new GoogleApiClient.OnConnectionFailedListener() {
								@Override
								public void onConnectionFailed(
										ConnectionResult result) {
									Log.d(TAG, "connect failed:" + result.getErrorCode());
									// Without a resolution (a network error, say) the login has failed.
									if (!result.hasResolution()) {
										handleGooglePlayResult(GP_LOGIN,
												GP_ERROR_OTHER_ERROR, null);
										return;
									}
									try {
										// Opens the account picker or consent screen; its result
										// returns as RC_SIGN_IN to handleActivityResult.
										result.startResolutionForResult(
												GameAppInfo.getMainActivity(),
												RC_SIGN_IN);
									} catch (IntentSender.SendIntentException e) {
										Log.d(TAG, "send intent failed: " + e.getMessage());
										handleGooglePlayResult(GP_LOGIN,
												GP_ERROR_OTHER_ERROR, null);

									}
								}
							}).addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN).build();
		}

		// Asynchronous: success arrives at onConnected and failure at onConnectionFailed.
		google_api_client.connect();
	}

	/**
	 * Does nothing when not connected, and reports nothing to native code in either case.
	 */
	public static void logout() {
		if (checkLogin()) {
			Plus.AccountApi.clearDefaultAccount(google_api_client);
			google_api_client.disconnect();
		}
	}

	/**
	 * When connected, it clears the account and reconnects, so onConnected or the resolution flow
	 * runs again and reports the newly chosen user. Otherwise it behaves as a plain login.
	 */
	public static void switchUser() {
		if (checkLogin()) {
			GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Plus.AccountApi.clearDefaultAccount(google_api_client);
					google_api_client.disconnect();
					google_api_client.connect();
				}
			});
		} else {
			login();
		}
	}

	private static boolean checkLogin() {
		return google_api_client != null && google_api_client.isConnected();
	}

	private static void getAccessTokenAndID() {

		// Runs off the main thread because GoogleAuthUtil.getToken blocks on network access.
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {

				try {
					Bundle user_info = new Bundle();
					String account = Plus.AccountApi
							.getAccountName(google_api_client);
					user_info.putString("ACCOUNT", account);
					Log.d(TAG, "phy account: " + account);

					List<String> SCOPES = Arrays.asList(
							"https://www.googleapis.com/auth/plus.login",
							"https://www.googleapis.com/auth/plus.me");

					final String scope = String.format("oauth2:%s",
							TextUtils.join(" ", SCOPES));
					// Throws UserRecoverableAuthException when the user has not yet approved these
					// scopes.
					final String token = GoogleAuthUtil.getToken(
							GameAppInfo.getAppContext(), account, scope);
					user_info.putString("ACCESS_TOKEN", token);
					Log.d(TAG, "phy access token received");

					String userID = Plus.PeopleApi.getCurrentPerson(
							google_api_client).getId();
					user_info.putString("USER_ID", userID);
					Log.d(TAG, "phy user: " + userID);

					String userName = Plus.PeopleApi.getCurrentPerson(
							google_api_client).getDisplayName();
					user_info.putString("USER_NAME", userName);
					Log.d(TAG, "phy name: " + userName);

					// notify the game
					handleGooglePlayResult(GP_LOGIN, GP_ERROR_NO_ERROR,
							user_info);
				} catch (UserRecoverableAuthException e) {
					// The user must grant consent first; the result comes back through
					// handleActivityResult with REQUEST_AUTHORIZATION.
					GameAppInfo.getMainActivity().startActivityForResult(
							e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (Exception ex) {
					// Any other failure reaches native code as GP_ERROR_OTHER_ERROR with no
					// Bundle.
					Log.d(TAG, "phy Exception:" + ex.getMessage());
					ex.printStackTrace();
					handleGooglePlayResult(GP_LOGIN, GP_ERROR_OTHER_ERROR,
							null);
				}
				return null;
			}


		};
		task.execute();
	}
	
	/**
	 * Any status other than SUCCESS, including ones an update could fix, counts as unavailable,
	 * and no error dialog is shown here.
	 */
	public static boolean checkGooglePlayServiceAvailable() {
		boolean isAvailable = false;
		int statusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(GameAppInfo.getMainActivity());
		if (statusCode == ConnectionResult.SUCCESS) {
			Log.e(TAG, "phy ConnectionResult.SUCCESS: ");
			isAvailable = true;
		}
		return isAvailable;
	}

	public static void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// RC_SIGN_IN and REQUEST_AUTHORIZATION are handled; any result other than RESULT_OK is
		// reported as a cancellation.
		if (requestCode == RC_SIGN_IN) {
			Log.d(TAG, "result code :" + resultCode);
			if (resultCode != Activity.RESULT_OK) {
				handleGooglePlayResult(GP_LOGIN, GP_ERROR_USER_CANCELLED, null);
			} else {
				// After a successful resolution the client is connected again, and onConnected
				// then fetches the token.
				if (!google_api_client.isConnected()) {
				google_api_client.reconnect();
				}
			}
		} else if (requestCode == REQUEST_AUTHORIZATION) {
			// Consent given: the token is fetched again and the login reported.
			if (resultCode != Activity.RESULT_OK) {
				handleGooglePlayResult(GP_LOGIN, GP_ERROR_USER_CANCELLED, null);
			} else {
				getAccessTokenAndID();
			}
		}
	}

}
