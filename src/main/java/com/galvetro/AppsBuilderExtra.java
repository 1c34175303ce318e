/*
 * Starts location retrieval only when the application has GPS turned on. It creates the shared
 * static location client on the application class, with this object as both the connection and the
 * failure callback, and connects it. Once connected it logs the last known location, and on
 * failure it logs the error code.
 */
package com.galvetro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	private static final String TAG = "AppsBuilderExtra";

	/**
	 * When GPS is off, no client is created and the static field keeps whatever it held.
	 */
	public void initUserLocationRetrieve(Activity a, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(a);
		}
	}

	public void setUserLocationRetrieve(Context c) {
		AppsBuilderApplication.mLocationClient = new LocationClient(c, this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "last location: "
				+ AppsBuilderApplication.mLocationClient.getLastLocation());
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w(TAG, "location unavailable: " + result.getErrorCode());
	}
}
