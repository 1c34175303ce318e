/*
 * Acts as the process-wide Android Application. On creation it switches Parse and Urban Airship
 * push on or off, using credentials kept in the private preferences file, and init then chooses a
 * start mode (push, demo or release) for the launching activity. Shared state lives either in that
 * one preferences file named by AB_SHARED_PREFERENCES or in static fields such as the cached app
 * JSON, the image queue and the app id, so activities see the same values. The app JSON, loaded
 * lazily by getJsonApp, drives the beacons sync, the auth checks, the category lookups by index
 * path and the integrity check. Several startup flows (mailing list, promo popup, beacons, auth)
 * report through listeners and answer SUCCESS even when they skip their work, so callers can chain
 * them one after another.
 */
package com.galvetro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.galvetro.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so facebookLoginClicked can pass this object to the Facebook
 * session; every state change then arrives in call and goes on to facebookView.
 */
public class AppsBuilderApplication extends Application implements
		Session.StatusCallback {
	// Shared preferences
	public static final String AB_SHARED_PREFERENCES = "com.galvetro.AB_SHARED_PREFERENCES";
	// Broadcast
	public static final String AB_BROADCAST = "com.galvetro.intent.action.broadcast";
	// Services
	public static final String AB_SERVICES = "com.galvetro.intent.action.services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	// Beacons Services
	public static final String AB_BEACONS_SERVICES = "com.galvetro.intent.action.beacons_services";
	
	/**
	 * Intent extra key; init treats any non-null string under it as a launch from a push
	 * notification and skips the normal setup.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.galvetro.PUSH_INTENT";

	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	/**
	 * Cached base URL. setServer writes it and also persists it under "server"; getServer
	 * overwrites it with the resource URL whenever the app is not in demo mode.
	 */
	private String server;
	private boolean gpsEnabled;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTab;
	private boolean isLayoutTabSlide;

	/**
	 * Static so that isDemoApp works without an instance; it keeps its default false until init
	 * runs a non-push start.
	 */
	private static boolean demo;
	private static WebView advWebView;

	/**
	 * Created once from the first activity passed to getRequestImgQueue and then shared, together
	 * with its disk cache directory, by every later caller.
	 */
	private static RequestQueue requestImgQueue;
	/**
	 * Both are built together in getImageLoader; the loader reuses the shared request queue, so
	 * memory-cached and disk-cached images stay in step.
	 */
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;

	/**
	 * getGoogleServicesLocationClient asks AppsBuilderExtra to set up location retrieval while
	 * this is still null, then returns whatever the field holds.
	 */
	public static LocationClient mLocationClient;
	private static final String TAG = "AppsBuilderApplication";
	// JSON
	private static JSONObject jsonApp;
	/**
	 * Holds the last result of getFeed, which is null after a parse failure.
	 */
	private JSONObject feeds;
	private boolean noLandscape;
	/**
	 * 4 * 1024 * 1024 = 4,194,304, passed as the size of the in-memory bitmap cache.
	 */
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;

	// app_id
	private static int APP_ID;

	// Menu item
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;

	// Facebook
	public boolean facebookSessionStarted = false;
	/**
	 * Stored by facebookLoginClicked and read later in facebookView, so a login call must come
	 * before any session callback that uses them.
	 */
	private Activity activity;
	private OnABAuthListener authCallback;
	// Audio
	private MediaPlayer player;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process start, so push services are set up before any activity calls init.
		registerToExternalPushService(this.getApplicationContext());

	}

	/**
	 * Parse is switched on only when the stored Parse info holds application_id; otherwise it is
	 * initialized with empty keys. Urban Airship starts only when a non-empty gcm_sender is
	 * stored, which setUrbanairshipInfo writes and getUrbanairshipInfo reads back.
	 */
	public void registerToExternalPushService(Context c) {
		// Parse
		JSONObject parseInfos = getParseInfo(c);
		if (parseInfos.has("application_id")) {
			Log.i("XXX", "PARSE ENABLED");
			String applicationId = parseInfos.optString("application_id");
			String clientKey = parseInfos.optString("client_key");
			Parse.initialize(c, applicationId, clientKey);
			// Tags the Parse installation with the stored appsbuilderid, which is "" when
			// setAppsBuilderId has not run yet.
			ParseInstallation.getCurrentInstallation().put("appsbuilderid",
					getAppsBuilderId(this.getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			// Reports the Parse installation id through Utilities.setServiceEvent under the name
			// "parse".
			Utilities.setServiceEvent(c, "parse",
					ParseInstallation.getCurrentInstallation()
							.getInstallationId());
		} else {
			Log.i("XXX", "switch off parse");
			Parse.initialize(c, "", "");
		}
		// urbanairship

		JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
		// has() alone would accept a stored empty string, so the isEmpty check keeps an empty
		// sender from starting Urban Airship.
		if (urbanAirshipInfos.has("gcm_sender")
				&& !TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender"))) {

			Log.i("XXX", "URBAN ENABLED");
			String gcmSender = urbanAirshipInfos.optString("gcm_sender");
			String appKey = urbanAirshipInfos.optString("app_key");
			String appSecret = urbanAirshipInfos.optString("app_secret");
			AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(c);
			options.gcmSender = gcmSender;
			options.developmentAppKey = appKey;
			options.developmentAppSecret = appSecret;
			// With inProduction false, Urban Airship uses the development key and secret set just
			// above.
			options.inProduction = false;
			options.additionalGCMSenderIds=new String[2];
			options.additionalGCMSenderIds[0]="GCM_SENDER_ID_1";
			options.additionalGCMSenderIds[1]="GCM_SENDER_ID_2";
			UAirship.takeOff(this, options);
			PushManager pushManager = UAirship.shared().getPushManager();
			// The push manager is checked for null before notifications are enabled for the user.
			if (pushManager != null) {
				pushManager.setUserNotificationsEnabled(true);
			}
		}
		
	}

	/**
	 * Outside push launches, the steps run in this order: reset the layout flags, read the demo
	 * and gps flags from resources, set the server to the resource URL, start location retrieval,
	 * register the device, switch bluetooth notifications on, then report DEMO or RELEASE. In
	 * release mode setAppId parses R.string.app_id, and Integer.parseInt throws if that value is
	 * not numeric.
	 */
	public void init(final Activity a,
			final AppsBuilderMain.OnABModeListener onABModeListener) {
		// A push launch reports PUSH at once and leaves every flag, the server and the app id
		// untouched.
		if (a.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			onABModeListener.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to R.string.baseurl and persist that value.
			setServer(a, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));

			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(a, this);
			Utilities.registerDevice(a);
			// Forces the bluetooth notification preference to true on every normal start.
			enableBluetoothNotification(this.getApplicationContext(), true);

			if (isDemoApp()) {
				onABModeListener.callback(ABMode.DEMO);
			} else {
				setAppId(a, Integer.parseInt(getString(R.string.app_id)));
				onABModeListener.callback(ABMode.RELEASE);
			}
		}
	}

	public enum ABMode {
		DEMO, RELEASE, PUSH;
	}

	/**
	 * True only when the app JSON has a "beacons" entry holding at least one element.
	 */
	public static boolean hasBeacons(Activity a) {
		boolean beacons = false;
		if (getJsonApp(a).has("beacons")) {
			JSONArray b = getJsonApp(a).optJSONArray("beacons");
			if (b.length() > 0) {
				beacons = true;
			}
		}
		return beacons;
	}

	/**
	 * MessageBar.getInstance is re-initialized on every call, so the alert flag and activity of
	 * the latest caller apply.
	 */
	public MessageBar getAbMessageBar(Activity a, boolean alert) {
		MessageBar abMessageBar = MessageBar.getInstance(a);
		abMessageBar.init(a, alert);
		return abMessageBar;
	}

	public static LocationClient getGoogleServicesLocationClient(
			Context c) {
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(c);
		}
		return mLocationClient;
	}

	private void setAppDemo(boolean b) {
		demo = b;
	}

	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * The disk cache directory is R.string.path_cache formatted with the app id string, with
	 * "/images" appended.
	 */
	public static RequestQueue getRequestImgQueue(Activity a) {
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(a, String.format(
					a.getString(R.string.path_cache),
					a.getString(R.string.app_id))
					+ "/images");
		}

		return requestImgQueue;
	}

	public static void addImageRequest(Activity a, ImageRequest imageRequest) {
		getRequestImgQueue(a).add(imageRequest);
	}

	public static ImageLoader getImageLoader(Activity a) {
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(a), mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean b) {
		noLandscape = b;
	}

	private void setGpsEnabled(Boolean b) {
		gpsEnabled = b;
	}

	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Each put is committed on its own, so both flags are persisted even though they share one
	 * editor.
	 */
	public void setButtonLogout(Context c, boolean enabled, boolean homeLogout) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
	}

	public boolean getButtonLogoutEnabled(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	/**
	 * init calls this with true on every normal start, so a false value lasts only until the next
	 * launch.
	 */
	public void enableBluetoothNotification(Context c, boolean enabled) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enabled)
				.commit();
	}

	public boolean isEnabledBluetoothNotification(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean b) {
		isLayoutFixedMenu = b;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean b) {
		isLayoutTab = b;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean b) {
		isLayoutTabSlide = b;
	}

	/**
	 * Stored as one JSON string under "urbanairship". org.json's put drops a key whose value is
	 * null, so a null gcmSender leaves gcm_sender absent and registerToExternalPushService then
	 * skips Urban Airship.
	 */
	public static void setUrbanairshipInfo(Context c, String gcmSender, String appKey,
			String appSecret) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (gcmSender == null && appKey == null && appSecret == null) {
			editor.remove("urbanairship").commit();
		}
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", gcmSender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}

	/**
	 * Returns an empty object when nothing is stored, and null if the stored string is not valid
	 * JSON.
	 */
	public JSONObject getUrbanairshipInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject result = null;
		try {
			result = new JSONObject(settings.getString("urbanairship", "{}"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Both values null removes the "parse" entry. A null applicationId alone still leaves
	 * application_id out of the stored JSON, so Parse stays off on the next start.
	 */
	public static void setParseInfo(Context c, String applicationId, String clientKey) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (applicationId == null && clientKey == null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationId);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}

	/**
	 * Starts from an empty object, so a missing or unparsable entry still gives a usable object
	 * without application_id.
	 */
	public JSONObject getParseInfo(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject result = new JSONObject();
		try {
			result = new JSONObject(settings.getString("parse", "{}"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Stores the current time in milliseconds; getTimeoutAuthentication returns -1 until this has
	 * run once.
	 */
	public void setTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	public long getTimeoutAuthentication(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * A consuming read: the first call ever returns true and stores false, so every later call
	 * returns false, including a second call during the same launch.
	 */
	public boolean isFirstStart(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return firstStart;
	}

	public static void setAppsBuilderId(Context c, String abId) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}

	/**
	 * Returns "" when no id has been stored.
	 */
	public static String getAppsBuilderId(Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}

	public void setAppId(Activity a, int appId) {
		APP_ID = appId;
	}

	/**
	 * A null or empty server falls back to R.string.baseurl; either way the chosen value is
	 * persisted under "server".
	 */
	public void setServer(Activity a, String server) {
		if (TextUtils.isEmpty(server)) {
			this.server = a.getString(R.string.baseurl);
		} else {
			this.server = server;
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}

	/**
	 * Outside demo mode the resource URL always wins. In demo mode the cached field is used, or
	 * else the persisted "server" value, which itself defaults to the resource URL.
	 */
	public String getServer() {
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		}
		if (server == null) {
			SharedPreferences settings = getSharedPreferences(
					AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}

	/**
	 * 0 marks the id as not yet set, so the first call parses R.string.app_id and later calls
	 * reuse the cached value.
	 */
	public static int getAppId(Context c) {
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(c.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Parks the JSON in preferences under a key built from the current time in milliseconds, and
	 * returns that key so another screen can fetch it once through getFeed.
	 */
	public String setNextFeed(Activity a, JSONObject feeds) {
		String key = String.valueOf(System.currentTimeMillis());
		try {
			a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(key, feeds.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Reads and then deletes the entry, so each key can be consumed only once; a second read gets
	 * "" and the JSONException makes it return null.
	 */
	public JSONObject getFeed(Activity a, String key) {
		String sFeeds = a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString(key, "");
		// The entry is removed before parsing, so even an unparsable entry is discarded after one
		// read.
		a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key)
				.commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}
		return feeds;
	}

	/**
	 * A null argument is ignored, leaving both the cached object and the stored string as they
	 * were.
	 */
	public static void setJsonApp(Context c, JSONObject infos) {
		if (infos != null) {
			jsonApp = infos;
			SharedPreferences settings = c.getSharedPreferences(
					AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", infos.toString()).commit();
		}
	}

	/**
	 * Read jsonApp and return object: when not loaded yet, load it from
	 * sharedPreferences (or the cached json file) and store it again if there
	 * is an app_id.
	 *
	 * @return jsonApp
	 */
	public static JSONObject getJsonApp(Context c) {
		if (jsonApp == null) {
			String sInfos = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
					.getString("json", "");
			// The stored "json" preference is tried first; an empty string falls back to the
			// cached JSON file from Utilities.
			if (TextUtils.isEmpty(sInfos)) {
				sInfos = Utilities.getCacheJsonFile(c);

			}
			try {
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (getAppId(c) != 0) {
				setJsonApp(c, jsonApp);
			}
		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	/**
	 * One player per Application instance, created on first use and shared by every caller.
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * Result holder for asynchronous downloads; promoPopup parses _result as the JSON body of the
	 * response.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	/**
	 * Interface to be implemented by any Activity (or otherwise) that would
	 * like to listen to the asynchronous completion of a few Downloader tasks.
	 */
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData _data);
	}

	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue _data);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject jsonObject);
	}

	public interface OnABAuthListener {
		public void onAuthListener(ABResult result);
	}

	
	public enum ABResult {
		SUCCESS, FAILED
	}

	/**
	 * A null object, a missing "categories" key or an empty array gives FAILED; any non-empty
	 * array gives SUCCESS.
	 */
	public ABResult checkForIntegrity(Activity a, JSONObject jsonApp) {
		// app must have one category at least
		ABResult result = ABResult.FAILED;
		if (jsonApp != null && jsonApp.has("categories")
				&& jsonApp.optJSONArray("categories").length() > 0) {
			result = ABResult.SUCCESS;
		}
		return result;
	}

	public void logout(Activity a, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(a, listener);
	}

	/**
	 * Check for categories
	 * 
	 * @param a
	 * @param view
	 * @param json
	 *            jsonApp
	 * @param listener
	 *            print message for granted access
	 * @param isHome
	 */
	public void checkAuthApp(final Activity a, final View view, JSONObject json,
			final OnABAuthListener listener, boolean isHome) {
		// Auth is on when pageoption.auth exists and its "enable" is not false, since the default
		// is true. If pageoption is present but not an object, the chained optJSONObject throws
		// NullPointerException, which is caught, so auth stays null and access is granted.
		JSONObject auth = null;
		boolean enable = false;
		try {
			if (json != null && json.has("pageoption")) {
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (auth != null) {
				enable = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// When auth is required, the check runs on the UI thread and Utilities reports to the
		// listener. Otherwise the listener gets SUCCESS at once on the calling thread.
		if (auth != null && enable) {
			prepareRunnableMainThread(a, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(a, view, listener, isHome);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * With a null parent the runnable is dropped and never runs, so any listener waiting on it is
	 * never called.
	 */
	public static void prepareRunnableMainThread(Activity parent,
			Runnable runnable) {
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}

	/**
	 * The logout button flags are cleared only when pageoption exists without an "auth" key; a
	 * missing pageoption changes nothing, and a null app JSON ends in the catch.
	 */
	public void checkForAuth(Activity a) {
		JSONObject jsonApp = AppsBuilderApplication.getJsonApp(a);
		JSONObject pageoption;
		try {
			pageoption = jsonApp.optJSONObject("pageoption");
			if (pageoption != null) {
				if (!pageoption.has("auth")) {
					setButtonLogout(a, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * The prompt appears only when the mailing list is enabled and the user has not registered
	 * yet. Both yes with a valid email and no mark the user as registered, so the prompt is never
	 * shown again after either answer.
	 */
	public void mailingList(final Activity a,
			final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(a);
		if (mailingList != null && mailingList.optBoolean("enable", false)
				&& !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString(
					"message_thx", "");
			final String mailingListMessage = mailingList.optString("message",
					"");

			final Runnable yesClick = new Runnable() {

				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(a);
					boolean cancel = false;

					EditText emailView = (EditText) a.findViewById(R.id.email);

					String emailSet = emailView.getText().toString();

					EmailValidator ev = EmailValidator.getInstance();

					// An empty or invalid email shows a retry bar and does not call the callback,
					// so the dialog stays open for another try.
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}
					MessageBar mMessageBar = getAbMessageBar(a, false);
					if (cancel) {

						mMessageBar.show("Please insert a valid email.",
								"RETRY", -1, new MessageBar.OnMessageClickListener() {

									@Override
									public void onMessageClick() {
										// Back in AuthDialog

									}
								});
					} else {
						setMailingListRegistered(true);
						a.findViewById(R.id.login)
								.setVisibility(View.GONE);
						// send email
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer()
								+ a.getString(R.string.mailing_list_register);
						data.put("email", emailSet);

						// The email is posted with a null listener, so the server response is
						// ignored and the thank-you bar is shown without waiting for it.
						Utilities.getRemoteFile(a, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1,
								new MessageBar.OnMessageClickListener() {

									@Override
									public void onMessageClick() {
										// The flow continues only when the user taps OK on the
										// thank-you bar.
										callback.callback(ABResult.SUCCESS);
									}
								});
					}

				}
			};
			final Runnable noClick = new Runnable() {

				@Override
				public void run() {
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			prepareRunnableMainThread(a, new Runnable() {

				@Override
				public void run() {
					View view = Utilities.inflateLoginView(a);
					Utilities.prepareDialogStyle(a, view);
					TextView messageView = (TextView) view
							.findViewById(R.id.message);
					EditText emailView = (EditText) view
							.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					// Dialog buttons are wired to yesClick and noClick through
					// Utilities.prepareRunnableAuth; building the view happens on the UI thread.
					Utilities.prepareRunnableAuth(a, view, yesClick, noClick,
							false);
				}
			});

		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Fetches the popup from the server URL plus R.string.get_promo_popup formatted with the app
	 * id. An empty "message" reports SUCCESS at once; any other value is shown as HTML until the
	 * user taps OK.
	 */
	public void promoPopup(final Activity a,
			final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(a);
		String url = getServer()
				+ String.format(a.getString(R.string.get_promo_popup),
						getAppId(a));

		Utilities.getRemoteFile(a, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				String content;
				try {
					content = new JSONObject(response._result)
							.optString("message");
					if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = ((ViewGroup) a
								.findViewById(android.R.id.content));
						// post queues the inflation on the UI thread, whatever thread the download
						// callback arrives on.
						container.post(new Runnable() {

							@Override
							public void run() {
								View mContainer = a.getLayoutInflater().inflate(
										R.layout.promopopup, container)
										.findViewById(R.id.promopopupContainer);

								mContainer.setVisibility(View.VISIBLE);

								WebView mWebView = ((WebView) mContainer
										.findViewById(R.id.content));

								TextView mButton = ((TextView) mContainer
										.findViewById(R.id.mbButton));
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});

								// The server URL is the base URL, so relative links and images in
								// the HTML resolve against it.
								mWebView.loadDataWithBaseURL(getServer(),
										content, "text/html", "utf-8", null);

							}
						});
					}
				} catch (Exception e) {
					// Any failure, such as an unparsable response, still reports SUCCESS so the
					// startup chain goes on.
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	/**
	 * The list is an index path through nested "child" arrays: for [2, 0] it walks into
	 * categories[2].child and sets element 0's "child" to childCategories. Only the cached object
	 * changes; nothing here writes it back to preferences.
	 */
	public void addContentToTree(Activity a, ArrayList<Integer> position,
			JSONArray childCategories) {
		if (position != null && position.size() != 0) {
			try {
				JSONArray categories = getJsonApp(a).getJSONArray("categories");
				int i;
				for (i = 0; i < position.size() - 1; i++) {
					categories = categories.getJSONObject(position.get(i))
							.getJSONArray("child");
				}
				// The put comes last, so a bad index or a missing "child" throws before any change
				// and leaves the tree as it was.
				categories.getJSONObject(position.get(i)).put("child",
						childCategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Walks the same index path as addContentToTree and returns the node it reaches. A null or
	 * empty path returns the whole app JSON, and a path that does not resolve returns null.
	 */
	public static JSONObject getABCategory(Activity a,
			ArrayList<Integer> positions) {
		JSONObject json = getJsonApp(a);
		if (positions != null && positions.size() != 0) {
			try {
				try {
					JSONArray categories = json.getJSONArray("categories");
					int i;
					for (i = 0; i < positions.size() - 1; i++) {
						categories = categories.getJSONObject(positions.get(i))
								.getJSONArray("child");
					}
					json = categories.getJSONObject(positions.get(i));
				} catch (NullPointerException e) {
					e.printStackTrace();
					json = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}

		}
		return json;
	}

	public void facebookLoginClicked(Activity a, String facebookId,
			Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = a;
		this.authCallback = callback;
		Session session = null;
		// A saved session is restored first; a new one is built from facebookId only when nothing
		// could be restored.
		if (savedInstanceState != null) {
			session = Session.restoreSession(a, null, this,
					savedInstanceState);
		}

		// if the session could not be restored
		if (session == null) {
			session = new Session.Builder(a).setApplicationId(facebookId)
					.build();
		}

		Session.setActiveSession(session);
		// A session with a cached token is opened straight away without showing the login UI.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(a)
					.setCallback(this));
		}
		if (session.getState().equals(SessionState.CREATED)
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(a)) {
				// A CREATED session is opened in place. The closed states go through
				// openActiveSession with the login UI allowed, because a closed session cannot be
				// reopened.
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(a)
							.setCallback(this));
				} else {
					Session.openActiveSession(a, true, this);
					facebookSessionStarted = true;
				}
			} else {
				// Offline, only a message is shown; authCallback is not called on this path.
				getAbMessageBar(a, true).show(
						"Check your internet connection", "OK", -1, null);
			}
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * Each callback that arrives while the session is open persists facebookAuth, registers the
	 * access token on a background thread and reports SUCCESS without waiting for the server. As a
	 * result, every such callback repeats the registration and the SUCCESS report.
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> data = new HashMap<String, String>();
					String url = getServer()
							+ String.format(
									getString(R.string.facebook_register),
									AppsBuilderApplication.getAppId(activity));
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// opt returns null when user_profile is missing, so toString
								// throws and the catch leaves the stored profile unchanged.
								setUserProfile(
										getApplicationContext(),
										jResponse.opt("user_profile").toString());
							} catch (Exception e) {
								// no user profile in the response
							}
						}
					}, false);
				}
			}).start();
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted) {
			if (session.isClosed()) {

			}
		}
	}

	/**
	 * Does nothing when there is no active session or it is already closed. Clearing the token
	 * keeps the next login from reusing cached credentials.
	 */
	public void onClickLogout(Activity a) {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
			setFacebookPreferences(false);
		}
	}

	/**
	 * Syncs the beacons listed in the app JSON into the local database: existing rows with a
	 * matching id are updated, new ids are added, and every row is first passed through
	 * disableAllBeacons. The callback fires after the bluetooth check, with SUCCESS whatever that
	 * check answers.
	 */
	public void beacons(final Activity a, final OnJobCompleteListener callback) {
		if (!hasBeacons(a)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = getJsonApp(this.getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				while (c.moveToNext()) {
					// Row ids are read from "_id" and matched against each JSON "id" value; a
					// missing "id" reads as 0.
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					}
				}
				// The database is closed before the bluetooth check, so the callback path never
				// touches the open helper.
				dbHelper.close();
				Utilities.verifyBluetooth(a,new OnSuccessListener () {
					
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}

	public interface OnSuccessListener {
		public void callback(boolean response);
	}

	public void setUserProfile(Context c, String profile) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}
	public String getUserProfile (Context c) {
		SharedPreferences settings = c.getSharedPreferences(
				AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	/**
	 * True only when the stored profile string is longer than 3 characters. For example "" and
	 * "{}" give false, while {"a":1}, at 7 characters, gives true.
	 */
	public boolean enabledUserProfile (Context c) {
		String profile = getUserProfile(c);
		return profile.length() > 3;
	}
}
