// Stand-in for Google Play services' app indexing: only the API token the client is built with.
package com.google.android.gms.appindexing;

public final class AppIndex {
	public static final Object API = new Object();
}
