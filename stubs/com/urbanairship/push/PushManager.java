/* Stand-in for the Urban Airship push manager: no served version has these members. */
package com.urbanairship.push;

public class PushManager {
	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}

	public boolean getUserNotificationsEnabled() {
		return userNotificationsEnabled;
	}
}
