package com.galvetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.Session;
import com.galvetro.AppsBuilderApplication.ABResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class LoginTest extends AppTestCase {
	/**
	 * Passed to description() to add an empty pageoption.auth object; an empty object is enough to
	 * put the page behind the login view.
	 */
	private static final String AUTH = ",\"pageoption\":{\"auth\":{}}";

	@Before
	public void serveUsers() throws Exception {
		// users/1 holds the accounts as email=password lines for the login post.
		serve("users/1", "me@example.com=secret");
		serve("promo/1", "{\"message\":\"Welcome\"}");
	}

	/**
	 * Returns only once R.id.login is in the tree, so callers can type into its fields straight
	 * away.
	 */
	private AppsBuilderMain launchToLogin(String description) throws Exception {
		serve("app/1", description);
		AppsBuilderMain main = launch(null);
		waitFor(() -> main.findViewById(R.id.login) != null);
		return main;
	}

	/**
	 * The outcome shows up as a message or a view change, not as a return value.
	 */
	private static void login(AppsBuilderMain main, String email, String password) {
		((EditText) main.findViewById(R.id.email)).setText(email);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.findViewById(R.id.yes).performClick();
	}

	/**
	 * The first child of the content frame is the page, which stays hidden while the login view is
	 * up.
	 */
	private static View page(AppsBuilderMain main) {
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void rightLoginOpensPageAndStartGoesOn() throws Exception {
		AppsBuilderMain main = launchToLogin(description(AUTH));
		assertFalse(page(main).isShown());

		login(main, "me@example.com", "secret");
		// Reaching the promo popup shows that start-up went on past the gate.
		waitForPromoPopup(main);
		assertNull(main.findViewById(R.id.login));
		assertTrue(page(main).isShown());
		// -1 is the stored timeout when no login is kept, as the failing tests check, so any other
		// value means this login was stored.
		assertNotEquals(-1, app.getTimeoutAuthentication(app));
		assertTrue(app.getButtonLogoutEnabled(app) && app.isButtonMenuLogoutHome(app));
		// The profile is kept as the JSON text of the user_profile object in the backend's login
		// answer.
		assertEquals("{\"email\":\"me@example.com\"}", app.getUserProfile(app));
	}

	@Test
	public void emptyFieldOrWrongPasswordKeepsTheView() throws Exception {
		AppsBuilderMain main = launchToLogin(description(AUTH));

		// An empty password is refused before any request, so the message can be read at once; the
		// wrong password needs the server's answer, hence waitFor below.
		login(main, "me@example.com", "");
		assertEquals("Please insert email and password.", text(main, R.id.mbMessage));
		login(main, "me@example.com", "wrong");
		waitFor(() -> "Wrong email or password.".equals(text(main, R.id.mbMessage)));
		assertTrue(main.findViewById(R.id.login).isShown());
		// A failed login must not store a timeout.
		assertEquals(-1, app.getTimeoutAuthentication(app));
	}

	@Test
	public void noAnswersFailedAndClosesHomePage() throws Exception {
		serve("app/1", description(""));
		AppsBuilderMain main = launch(null);
		ABResult[] result = { null };
		// With no auth in the served description, start-up runs without a gate; checkAuthApp is
		// then called by hand with an AUTH description to raise the gate on the current page and
		// catch its result in the array.
		app.checkAuthApp(main, page(main), new JSONObject(description(AUTH)), r -> result[0] = r, true);

		// Pressing no reports FAILED to the callback, removes the login view and finishes the
		// activity.
		main.findViewById(R.id.no).performClick();
		assertEquals(ABResult.FAILED, result[0]);
		assertNull(main.findViewById(R.id.login));
		assertTrue(main.isFinishing());
	}

	@Test
	public void storedLoginSkipsTheView() throws Exception {
		// A stored timeout acts as an earlier login, so the gate is passed without showing the
		// view.
		app.setTimeoutAuthentication(app);
		serve("app/1", description(AUTH));
		AppsBuilderMain main = launch(null);

		waitForPromoPopup(main);
		assertNull(main.findViewById(R.id.login));
	}

	@Test
	public void pageWithoutAuthTurnsLogoutButtonsOffAndPasses() throws Exception {
		// Both logout buttons are switched on first so the test can see a page without auth switch
		// them off.
		app.setButtonLogout(app, true, true);
		serve("app/1", description(",\"pageoption\":{}"));
		AppsBuilderMain main = launch(null);
		waitForPromoPopup(main);
		assertFalse(app.getButtonLogoutEnabled(app));

		ABResult[] result = { null };
		// With auth.enable false the callback has already received SUCCESS when the call returns.
		app.checkAuthApp(main, page(main), new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":false}}}"),
				r -> result[0] = r, true);
		assertEquals(ABResult.SUCCESS, result[0]);
	}

	@Test
	public void facebookLoginStoresProfileAndLogoutAsksAgain() throws Exception {
		AppsBuilderMain main = launchToLogin(description(AUTH));
		main.findViewById(R.id.facebook).performClick();

		// The login view is gone right after the click, so the Facebook path clears the gate at
		// once; only the profile from the backend needs waitFor.
		assertNull(main.findViewById(R.id.login));
		assertTrue(app.getFacebookAuthenticate());
		waitFor(() -> app.enabledUserProfile(app));
		assertEquals("{\"facebook_user\":1}", app.getUserProfile(app));

		// The logout item exists only after onPrepareOptionsMenu has filled the menu; the session
		// is kept beforehand so it can be checked closed after logout.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		Session session = Session.getActiveSession();
		main.onOptionsItemSelected(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		waitFor(() -> main.findViewById(R.id.login) != null);
		assertTrue(session.isClosed());
		assertFalse(app.getFacebookAuthenticate());
		assertEquals(-1, app.getTimeoutAuthentication(app));
		// After logout, preparing the menu again must leave the logout item out.
		main.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
	}

	@Test
	public void facebookLogoutAfterRestartAsksAgain() throws Exception {
		AppsBuilderMain main = launchToLogin(description(AUTH));
		main.findViewById(R.id.facebook).performClick();
		Session.setActiveSession(null); // a new process holds no active session

		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		// Logout must still bring the login view back when no Session is active.
		main.onOptionsItemSelected(menu.findItem(AppsBuilderApplication.MENU_LOGOUT));
		waitFor(() -> main.findViewById(R.id.login) != null);
	}

	@Test
	public void secondFacebookLoginFindsKeptToken() throws Exception {
		AppsBuilderMain main = launchToLogin(description(AUTH));
		main.findViewById(R.id.facebook).performClick();
		// A second login under the same application id must find this token again rather than make
		// a new one.
		String token = Session.getActiveSession().getAccessToken();

		ABResult[] result = { null };
		app.facebookLoginClicked(main, main.getString(R.string.facebook_app_id), null, r -> result[0] = r);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertEquals(token, Session.getActiveSession().getAccessToken());
	}

	@Test
	public void facebookLoginWithoutNetworkOpensNothing() throws Exception {
		AppsBuilderMain main = launchToLogin(description(AUTH));
		// Clearing the active network info makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		main.findViewById(R.id.facebook).performClick();

		assertEquals("Check your internet connection", text(main, R.id.mbMessage));
		// The active session is not null here, so a session exists but was never opened.
		assertFalse(Session.getActiveSession().isOpened());
		assertNotNull(main.findViewById(R.id.login));
	}
}
