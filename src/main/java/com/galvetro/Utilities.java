/*
 * Static helpers for the start flow. They cover a downloader that runs each request on its own
 * thread and reports on the main thread, the cache file for the app description, and a store of
 * push service ids. They also handle device registration, the login and logout flow, and the
 * Bluetooth check. Registration, login and logout go through getRemoteFile and act in its
 * callback, so their effects happen after the call has returned. Settings are read from the one
 * preferences file named by AB_SHARED_PREFERENCES.
 */
package com.galvetro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galvetro.AppsBuilderApplication.ABResult;
import com.galvetro.AppsBuilderApplication.DownloadData;
import com.galvetro.AppsBuilderApplication.OnABAuthListener;
import com.galvetro.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.galvetro.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	private static final String TAG = "Utilities";

	public static class FileRequestQueue {
	}

	/**
	 * Downloads url on a worker thread (GET, or POST of data form-encoded) and hands the body
	 * (null on failure) to the listener on the main thread; with cacheJsonApp true the body is
	 * also kept as the cached app description.
	 */
	public static void getRemoteFile(final Context c, final String url,
			final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener,
			final boolean cacheJsonApp) {
		// Each call starts its own thread, so several downloads can run at the same time.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Created before the try so the listener gets a response even when the connection
				// throws; in that case _result is never assigned here.
				final DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url)
							.openConnection();
					// A non-null map, even an empty one, makes this a POST, because setDoOutput
					// switches HttpURLConnection to POST. For example, {email=a@b} is sent as
					// email=a%40b.
					if (data != null) {
						Uri.Builder form = new Uri.Builder();
						for (Map.Entry<String, String> field : data.entrySet()) {
							form.appendQueryParameter(field.getKey(), field.getValue());
						}
						String body = form.build().getEncodedQuery();
						connection.setDoOutput(true);
						try (OutputStream out = connection.getOutputStream()) {
							// An empty map leaves the encoded query null, so an empty body is
							// sent.
							out.write((body == null ? "" : body).getBytes("UTF-8"));
						}
					}
					// Only a 200 answer fills _result; any other status leaves it unassigned, the
					// same as an I/O error.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						try (InputStream in = connection.getInputStream()) {
							response._result = new String(in.readAllBytes(), "UTF-8");
						}
					}
					// Only a received body overwrites the cache, so a failed download keeps the
					// last cached description.
					if (cacheJsonApp && response._result != null) {
						File file = getCacheJsonPath(c);
						// Creates the per-app folder under the cache directory on the first write.
						file.getParentFile().mkdirs();
						try (OutputStream out = new FileOutputStream(file)) {
							out.write(response._result.getBytes("UTF-8"));
						}
					}
				} catch (IOException e) {
					// Only I/O errors are caught here, and the listener below is still called
					// afterwards.
					Log.w(TAG, url + ": " + e);
				}
				if (listener != null) {
					// Posted to the main looper so listeners can touch views.
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							listener.onAsyncDownloadComplete(response);
						}
					});
				}
			}
		}).start();
	}

	private static File getCacheJsonPath(Context c) {
		// The folder name is the path_cache string formatted with app_id, and app.json sits inside
		// it.
		return new File(c.getCacheDir(), String.format(
				c.getString(R.string.path_cache), c.getString(R.string.app_id))
				+ "/app.json");
	}

	public static String getCacheJsonFile(Context c) {
		try {
			return new String(Files.readAllBytes(getCacheJsonPath(c).toPath()), "UTF-8");
		} catch (IOException e) {
			// A missing or unreadable file answers the empty string, not null.
			return "";
		}
	}

	private static SharedPreferences getSettings(Context c) {
		return c.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the id that an external push service gave this device, by service name.
	 */
	public static void setServiceEvent(Context c, String service, String id) {
		try {
			// All ids live in one JSON object string under the key services, for example
			// {"push":"id1"}; a second id for the same service name replaces the first.
			JSONObject services = new JSONObject(getSettings(c).getString("services", "{}"));
			services.put(service, id);
			getSettings(c).edit().putString("services", services.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void registerDevice(final Activity a) {
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		// The device's ANDROID_ID and the saved services JSON are posted together.
		data.put("device", Settings.Secure.getString(a.getContentResolver(),
				Settings.Secure.ANDROID_ID));
		data.put("services", getSettings(a).getString("services", "{}"));
		String url = app.getServer() + String.format(a.getString(R.string.register_device),
				AppsBuilderApplication.getAppId(a));
		getRemoteFile(a, url, data, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// A failed download (null body), a non-JSON body or a missing appsbuilderid all
				// land in the catch and leave the stored id as it was.
				try {
					AppsBuilderApplication.setAppsBuilderId(a,
							new JSONObject(response._result).getString("appsbuilderid"));
				} catch (Exception e) {
					Log.w(TAG, "device not registered: " + e);
				}
			}
		}, false);
	}

	public static boolean isNetworkAvailable(Context c) {
		NetworkInfo network = ((ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A device with no active network, or one that is not connected yet, counts as
		// unavailable.
		return network != null && network.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity a) {
		View focus = a.getCurrentFocus();
		// Without a focused view there is no window token to hide against, so nothing is done.
		if (focus != null) {
			((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static JSONObject getMailingListEnabled(Activity a) {
		JSONObject json = AppsBuilderApplication.getJsonApp(a);
		// Answers null when no description is stored or it has no mailing_list object.
		return json == null ? null : json.optJSONObject("mailing_list");
	}

	public static View inflateLoginView(Activity a) {
		// Inflated without a parent; prepareRunnableAuth attaches it later.
		return LayoutInflater.from(a).inflate(R.layout.login, null);
	}

	public static void prepareDialogStyle(Activity a, View view) {
		view.setBackgroundColor(a.getResources().getColor(R.color.dialog_background));
		((TextView) view.findViewById(R.id.message)).setTextColor(a.getResources()
				.getColor(R.color.dialog_text));
	}

	/**
	 * Puts the view over the activity's content: yes runs yes, which closes the view when it
	 * succeeds; no removes the view and runs no, and on the home page finishes the activity.
	 */
	public static void prepareRunnableAuth(final Activity a, final View view,
			final Runnable yes, final Runnable no, final boolean isHome) {
		// The view goes on top of whatever the content already holds, and the yes button never
		// removes it by itself.
		final ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		content.addView(view);
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The view is removed before no runs and finishing comes last, so declining on the
				// home page reports a failed auth and then closes the activity.
				content.removeView(view);
				no.run();
				if (isHome) {
					a.finish();
				}
			}
		});
	}

	public static void checkForAppAuth(final Activity a, final View page,
			final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		// Any stored timeout other than -1 answers SUCCESS at once without showing anything; only
		// -1 leads to the login view.
		if (app.getTimeoutAuthentication(a) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View view = inflateLoginView(a);
		prepareDialogStyle(a, view);
		final EditText emailView = (EditText) view.findViewById(R.id.email);
		final EditText passwordView = (EditText) view.findViewById(R.id.password);
		((TextView) view.findViewById(R.id.message)).setText("Please log in.");
		emailView.setHint("email@");
		emailView.setVisibility(View.VISIBLE);
		passwordView.setVisibility(View.VISIBLE);
		// The page stays hidden until granted shows it again, and declining leaves it hidden.
		page.setVisibility(View.INVISIBLE);

		// Shared by the email login and the facebook_app_id login. It stores the auth time, turns
		// on the logout button, removes the login view and shows the page, and only then reports
		// to the caller.
		final OnABAuthListener granted = new OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult result) {
				app.setTimeoutAuthentication(a);
				app.setButtonLogout(a, true, isHome);
				((ViewGroup) a.findViewById(android.R.id.content)).removeView(view);
				page.setVisibility(View.VISIBLE);
				listener.onAuthListener(result);
			}
		};
		final String facebookId = a.getString(R.string.facebook_app_id);
		// The extra login button is shown only when facebook_app_id is a non-empty string.
		if (!TextUtils.isEmpty(facebookId)) {
			View facebook = view.findViewById(R.id.facebook);
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					app.facebookLoginClicked(a, facebookId, null, granted);
				}
			});
		}

		Runnable yes = new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(a);
				String email = emailView.getText().toString();
				String password = passwordView.getText().toString();
				// Empty fields are refused locally and no request is sent.
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
					app.getAbMessageBar(a, true).show("Please insert email and password.",
							"OK", -1, null);
					return;
				}
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", email);
				data.put("password", password);
				String url = app.getServer() + String.format(a.getString(R.string.login),
						AppsBuilderApplication.getAppId(a));
				getRemoteFile(a, url, data, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						JSONObject answer = null;
						try {
							answer = new JSONObject(response._result);
						} catch (Exception e) {
							Log.w(TAG, "login: " + e);
						}
						// A missing answer, a non-JSON answer or success:false all count as wrong
						// credentials, and the login view stays up for another try.
						if (answer != null && answer.optBoolean("success")) {
							// String.valueOf turns a missing user_profile into the text "null".
							app.setUserProfile(a, String.valueOf(answer.opt("user_profile")));
							granted.onAuthListener(ABResult.SUCCESS);
						} else {
							app.getAbMessageBar(a, true).show("Wrong email or password.",
									"RETRY", -1, null);
						}
					}
				}, false);
			}
		};
		Runnable no = new Runnable() {

			@Override
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(a, view, yes, no, isHome);
	}

	public static void logout(final Activity a,
			final OnAsyncDownloadCompleteListener listener) {
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		String url = app.getServer() + String.format(a.getString(R.string.logout),
				AppsBuilderApplication.getAppId(a));
		// An empty map makes this a POST with an empty body.
		getRemoteFile(a, url, new HashMap<String, String>(),
				new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						// The local logout happens whatever the server answered, even after a
						// failed request.
						getSettings(a).edit().remove("auth_timeout").commit();
						app.setButtonLogout(a, false, false);
						if (listener != null) {
							listener.onAsyncDownloadComplete(response);
						}
					}
				}, false);
	}

	/**
	 * Answers true when the device has Bluetooth and it is on; otherwise says so in the message
	 * bar and answers false.
	 */
	public static void verifyBluetooth(Activity a, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter and a turned-off adapter both give false, each with its own message.
		boolean enabled = adapter != null && adapter.isEnabled();
		if (!enabled) {
			((AppsBuilderApplication) a.getApplication()).getAbMessageBar(a, true).show(
					adapter == null ? "This device has no Bluetooth."
							: "Turn Bluetooth on to find beacons.", "OK", -1, null);
		}
		// The listener is always called, after any bar has been shown.
		listener.callback(enabled);
	}
}
