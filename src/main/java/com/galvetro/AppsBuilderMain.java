/*
 * Drives the start screen. onCreate installs an empty frame as the page, and the application's
 * init then reports a mode. A push launch only shows the intent's push text in the message bar.
 * Any other mode downloads the app description and keeps it if it passes the integrity check,
 * otherwise falling back to the stored copy. It then runs the auth check, and after a granted
 * login it runs the follow-up steps. Each step starts only from the previous step's callback, so
 * they run strictly one after another.
 */
package com.galvetro;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.galvetro.AppsBuilderApplication.ABMode;
import com.galvetro.AppsBuilderApplication.ABResult;
import com.galvetro.AppsBuilderApplication.DownloadData;
import com.galvetro.AppsBuilderApplication.OnABAuthListener;
import com.galvetro.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.galvetro.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The start: sets up the app, loads its description, then runs the page login, the mailing list,
 * the promo popup and the beacons.
 */
public class AppsBuilderMain extends Activity {
	private AppsBuilderApplication app;
	private View page;

	public interface OnABModeListener {
		void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		// This frame is later handed to the auth check in startApp as the page.
		page = new FrameLayout(this);
		setContentView(page);
		app.init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				// A push launch never fetches the description. For example, when launched with the
				// extra "Sale today", the bar shows that text and nothing else starts.
				if (mode == ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, false).show(
							getIntent().getStringExtra(
									AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT),
							"OK", -1, null);
				} else {
					loadApp();
				}
			}
		});
	}

	private void loadApp() {
		final Activity a = this;
		String url = app.getServer() + String.format(getString(R.string.get_app_json),
				AppsBuilderApplication.getAppId(a));
		Utilities.getRemoteFile(a, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// json stays null when the download failed (null body) or the body is not JSON;
				// that null goes to the integrity check like any other answer.
				JSONObject json = null;
				try {
					json = new JSONObject(response._result);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A description that passes is stored as the current one; otherwise the previously
				// stored description is read back instead.
				if (app.checkForIntegrity(a, json) == ABResult.SUCCESS) {
					AppsBuilderApplication.setJsonApp(a, json);
				} else {
					json = AppsBuilderApplication.getJsonApp(a);
				}
				// Checked again because the stored fallback may be missing or invalid too; in that
				// case the no-content bar is shown and no step runs.
				if (app.checkForIntegrity(a, json) == ABResult.SUCCESS) {
					startApp(json);
				} else {
					app.getAbMessageBar(a, true).show("This app has no content yet.",
							"OK", -1, null);
				}
			}
		}, true);
	}

	private void startApp(JSONObject json) {
		final Activity a = this;
		app.checkForAuth(a);
		app.checkAuthApp(a, page, json, new OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult result) {
				// Only SUCCESS goes on. The mailing list, promo popup and beacons then each start
				// inside the previous one's callback, whatever result it reported, and the last
				// callback does nothing.
				if (result == ABResult.SUCCESS) {
					app.mailingList(a, new OnJobCompleteListener() {

						@Override
						public void callback(ABResult result) {
							app.promoPopup(a, new OnJobCompleteListener() {

								@Override
								public void callback(ABResult result) {
									app.beacons(a, new OnJobCompleteListener() {

										@Override
										public void callback(ABResult result) {
										}
									});
								}
							});
						}
					});
				}
			}
		}, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared on every prepare, so the logout item is added at most once and disappears when
		// logout is no longer enabled.
		menu.clear();
		if (app.getButtonLogoutEnabled(this) && app.isButtonMenuLogoutHome(this)) {
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than logout goes to the default handling.
		if (item.getItemId() != AppsBuilderApplication.MENU_LOGOUT) {
			return super.onOptionsItemSelected(item);
		}
		app.logout(this, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// After the server logout, a session from the getFacebookAuthenticate login is
				// also closed. The auth check then runs again on the stored description.
				if (app.getFacebookAuthenticate()) {
					app.onClickLogout(AppsBuilderMain.this);
				}
				startApp(AppsBuilderApplication.getJsonApp(AppsBuilderMain.this));
			}
		});
		// Returns true at once, marking the item as handled before the logout answer arrives.
		return true;
	}
}
