/*
 * Covers the network work around start-up: keeping the downloaded app description, falling back to
 * the cached one when the server is down, the mailing list prompt and the promo popup. Tests read
 * the kept description straight from the app's shared preferences and the cache file, and check
 * posts through the emails the backend has recorded. Most of them end by waiting for the promo
 * popup, which shows that start-up went on.
 */
package com.galvetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class NetworkJobsTest extends AppTestCase {
	/**
	 * Turns the mailing list prompt on: message is shown in R.id.message, and message_thx in
	 * R.id.mbMessage after a valid email.
	 */
	private static final String MAILING_LIST = ",\"mailing_list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks\"}";

	/**
	 * The description kept under "json" in the app preferences, or an empty string when none is
	 * kept.
	 */
	private String storedJson() {
		return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("json", "");
	}

	@Test
	public void startKeepsDownloadedDescription() throws Exception {
		serve("app/1", description(""));
		serve("promo/1", "{\"message\":\"Welcome\"}");
		AppsBuilderMain main = launch(null);

		waitForPromoPopup(main);
		assertEquals(description(""), storedJson());
		// The description is kept exactly as served, both in preferences and in the cache file.
		assertEquals(description(""), Utilities.getCacheJsonFile(app));
	}

	@Test
	public void descriptionWithoutCategoriesIsNotKept() throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(description("")));
		// A valid description is stored first and the loaded state is forgotten, so launch
		// downloads again; the new answer has an empty categories list and must not replace the
		// stored one.
		forgetLoadedState();
		serve("app/1", "{\"categories\":[]}");
		serve("promo/1", "{\"message\":\"Welcome\"}");
		AppsBuilderMain main = launch(null);

		waitForPromoPopup(main);
		assertEquals(description(""), storedJson());
	}

	@Test
	public void serverDownUsesCachedDescriptionElseSaysThereIsNone() throws Exception {
		server.stop(0);
		AppsBuilderMain main = launch(null);
		// With the server stopped and nothing cached, start-up ends on the no-content message.
		waitFor(() -> "This app has no content yet.".equals(text(main, R.id.mbMessage)));

		// The cache goes where the app reads it, appsbuilder_1/app.json in the cache folder; since
		// it carries auth, the login view appearing proves the cached description was used.
		File cache = new File(app.getCacheDir(), "appsbuilder_1/app.json");
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), description(",\"pageoption\":{\"auth\":{}}").getBytes("UTF-8"));
		AppsBuilderMain again = launch(null);
		waitFor(() -> again.findViewById(R.id.login) != null);
		// Restarted on the same port so that server refers to a running server again.
		server = backend.start(8765);
	}

	private AppsBuilderMain launchToMailingList() throws Exception {
		serve("app/1", description(MAILING_LIST));
		serve("promo/1", "{\"message\":\"Welcome\"}");
		AppsBuilderMain main = launch(null);
		waitFor(() -> "Join us".equals(text(main, R.id.message)));
		return main;
	}

	@Test
	public void mailingListPostsValidEmailAndNeverAsksAgain() throws Exception {
		AppsBuilderMain main = launchToMailingList();

		((EditText) main.findViewById(R.id.email)).setText("me@example.com");
		main.findViewById(R.id.yes).performClick();
		// After a valid email the prompt view stays in the tree but hidden, and the thanks text is
		// shown.
		assertFalse(main.findViewById(R.id.login).isShown());
		assertEquals("Thanks", text(main, R.id.mbMessage));
		// The post reaches the backend later, so the test waits for the email in its list.
		waitFor(() -> backend.emails.contains("me@example.com"));
		clickBar(main);
		waitForPromoPopup(main);

		// A second launch goes straight to the promo popup with no prompt, because the
		// registration was kept.
		AppsBuilderMain again = launch(null);
		waitForPromoPopup(again);
		assertNull(again.findViewById(R.id.login));
	}

	@Test
	public void mailingListRefusesMalformedEmailAndNoStillGoesOn() throws Exception {
		AppsBuilderMain main = launchToMailingList();

		((EditText) main.findViewById(R.id.email)).setText("me@");
		main.findViewById(R.id.yes).performClick();
		assertEquals("Please insert a valid email.", text(main, R.id.mbMessage));
		assertTrue(main.findViewById(R.id.login).isShown());
		assertFalse(app.getMailingListRegistered());

		main.findViewById(R.id.no).performClick();
		// Pressing no sets the registered flag although nothing was posted, so the prompt will not
		// be asked again.
		assertTrue(app.getMailingListRegistered());
		waitForPromoPopup(main);
		assertTrue(backend.emails.isEmpty());
	}

	@Test
	public void promoPopupShowsMessageUntilOk() throws Exception {
		// With a beacons entry, start-up creates a beacons database, but only after the popup is
		// dismissed, as the two exists checks below show.
		serve("app/1", description(",\"beacons\":[{\"id\":7}]"));
		serve("promo/1", "{\"message\":\"<b>Sale</b>\"}");
		AppsBuilderMain main = launch(null);
		waitForPromoPopup(main);

		View popup = main.findViewById(R.id.promopopupContainer);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) popup.findViewById(R.id.content))
				.getLastLoadDataWithBaseURL();
		// The popup HTML is loaded with the backend address as base URL, so relative links in the
		// message resolve against it.
		assertEquals("http://localhost:8765/", page.baseUrl);
		assertEquals("<b>Sale</b>", page.data);
		assertFalse(app.getDatabasePath("beacons.db").exists());
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertTrue(app.getDatabasePath("beacons.db").exists());
	}
}
