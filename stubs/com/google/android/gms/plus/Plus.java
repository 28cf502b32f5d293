/*
 * Stand-in for Google Play services' Plus: the API and login scope, and the signed-in local
 * account and its person (AccountApi, PeopleApi).
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import standin.CallLog;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	public static final class Account {
		public void clearDefaultAccount(GoogleApiClient client) {
			CallLog.record("Plus.AccountApi", "clearDefaultAccount", client);
		}

		/**
		 * A fixed name here, and a fixed person below; the real calls read the signed-in account
		 * and its profile.
		 */
		public String getAccountName(GoogleApiClient client) {
			return "player@localhost";
		}
	}

	public static final class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			return new Person("100000000000000000001", "Local Player");
		}
	}
}
