// Stand-in for the sign-in error that asks the user for consent: it carries the screen to show.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
	private final Intent intent;

	public UserRecoverableAuthIOException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
