// Stand-in for Google sign-in through Google Play services: the account the user picks in the
// system's account picker is the signed-in user, sent as the bearer token on each request.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
	private String accountName;

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential();
	}

	public void setSelectedAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * The system's account picker, limited to Google accounts.
	 */
	public Intent newChooseAccountIntent() {
		return AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null,
				null);
	}

	@Override
	public void initialize(HttpRequest request) {
		request.getHeaders().setAuthorization("Bearer " + accountName);
	}
}
