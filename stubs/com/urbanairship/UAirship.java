/* Stand-in for the Urban Airship push service: no served version has these members. */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
	private static UAirship sharedAirship;

	private final AirshipConfigOptions options;
	private final PushManager pushManager = new PushManager();

	private UAirship(AirshipConfigOptions options) {
		this.options = options;
	}

	/**
	 * Each call replaces the instance, whereas the Urban Airship SDK ignores a repeated takeOff.
	 */
	public static void takeOff(Application application, AirshipConfigOptions options) {
		sharedAirship = new UAirship(options);
	}

	public static void land() {
		sharedAirship = null;
	}

	public static UAirship shared() {
		if (sharedAirship == null) {
			throw new IllegalStateException("takeOff must be called first");
		}
		return sharedAirship;
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
