/*
 * Checks how onCreate sets up the push services from settings written into the app preferences
 * before onCreate is called again. ParseTestReset clears Parse's plugins first, so Parse can be
 * initialized a second time in the same process.
 */
package com.galvetro;

import static org.junit.Assert.*;

import android.content.Context;

import com.parse.ParseInstallation;
import com.parse.ParseTestReset;
import com.urbanairship.UAirship;

import org.junit.Test;

public class StartUpTest extends AppTestCase {

	@Test
	public void parseTagsInstallationWithStoredIdAndUrbanAirshipTakesOff() throws Exception {
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setAppsBuilderId(app, "42");
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
		ParseTestReset.reset();
		app.onCreate();

		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// The installation is tagged with the stored id, and its installation id is kept in the
		// services preference.
		assertEquals("42", installation.getString("appsbuilderid"));
		assertTrue(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString("services", "").contains(installation.getInstallationId()));
		assertEquals("sender", UAirship.shared().getAirshipConfigOptions().gcmSender);
		// The options here default to inProduction true, so false shows that onCreate set it.
		assertFalse(UAirship.shared().getAirshipConfigOptions().inProduction);
		assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
	}

	@Test
	public void urbanAirshipStaysGroundedWithoutSender() {
		AppsBuilderApplication.setUrbanairshipInfo(app, "", "key", "secret");
		ParseTestReset.reset();
		app.onCreate();

		// shared() throws only while no takeOff is in effect, so with an empty sender onCreate
		// must leave Urban Airship unstarted.
		assertThrows(IllegalStateException.class, UAirship::shared);
	}
}
