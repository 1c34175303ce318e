/*
 * Launches AppsBuilderMain in several ways and checks what the application sets up. A push launch
 * shows only the push text. A normal launch reads its settings from resources and connects
 * location, and every launch registers the device. It also covers the message bar, the category
 * tree, the one-time feed hand-off, the first-start flag and image loading through the shared
 * loader and its caches.
 */
package com.galvetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends AppTestCase {

	/**
	 * Adds the extra that the PUSH branch of onCreate shows in the bar.
	 */
	private AppsBuilderMain launchPush(String text) {
		return launch(new Intent(app, AppsBuilderMain.class).putExtra(
				AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, text));
	}

	@Test
	public void pushLaunchShowsPushText() {
		AppsBuilderMain main = launchPush("Sale today");

		assertEquals("Sale today", text(main, R.id.mbMessage));
		// No location client is made on a push launch.
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void releaseLaunchTakesSettingsFromResources() {
		// Seeds a GPS fix so the location client has a last location to report.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.5);
		location.setTime(1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		AppsBuilderMain main = launch(null);

		assertFalse(AppsBuilderApplication.isDemoApp());
		// The server address ends up in the shared preferences under the key server.
		assertEquals("http://localhost:8765/", app.getSharedPreferences(
				AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("server", null));
		assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
		assertEquals(45.5, AppsBuilderApplication.mLocationClient.getLastLocation().getLatitude(), 0);
		assertTrue(app.isEnabledBluetoothNotification(app));
		assertEquals(1, AppsBuilderApplication.getAppId(main));
	}

	@Test
	public void deviceRegistrationStoresAnsweredIdOnEveryLaunch() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
		// Another device is registered beforehand, so the id answered for this device is 2.
		backend.devices.put("device-b", 1);
		launch(null);
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		assertEquals("2", AppsBuilderApplication.getAppsBuilderId(app));

		// Clearing the id and launching again must register again and get the same id back.
		AppsBuilderApplication.setAppsBuilderId(app, "");
		launch(null);
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
		assertEquals("2", AppsBuilderApplication.getAppsBuilderId(app));
	}

	@Test
	public void messageBarShowsMessageAndHidesOnAction() {
		AppsBuilderMain main = launchPush("Hello");
		boolean[] clicked = { false };
		app.getAbMessageBar(main, true).show("Saved", "UNDO", -1, () -> clicked[0] = true);

		// The bar is the parent view of the message.
		View bar = (View) main.findViewById(R.id.mbMessage).getParent();
		assertEquals("Saved", text(main, R.id.mbMessage));
		assertEquals("UNDO", text(main, R.id.mbButton));
		// An alert bar takes the alert colour.
		assertEquals(main.getResources().getColor(R.color.mb_alert),
				((ColorDrawable) bar.getBackground()).getColor());
		clickBar(main);
		// The action hides the bar and then calls the listener.
		assertFalse(bar.isShown());
		assertTrue(clicked[0]);
	}

	@Test
	public void categoryTreeReadsAndReplacesNestedChildren() throws Exception {
		AppsBuilderMain main = launchPush("Hello");
		AppsBuilderApplication.setJsonApp(app, new JSONObject(
				"{\"categories\":[{\"title\":\"A\"},{\"title\":\"B\",\"child\":[{\"title\":\"B0\",\"child\":[]}]}]}"));

		// Positions walk the child arrays, so (1, 0) is the first child of the second category,
		// B0.
		assertEquals("B0", AppsBuilderApplication.getABCategory(main, positions(1, 0)).optString("title"));
		// Puts the array under B0 as its children, so (1, 0, 0) then finds B00.
		app.addContentToTree(main, positions(1, 0), new JSONArray("[{\"title\":\"B00\"}]"));
		assertEquals("B00", AppsBuilderApplication.getABCategory(main, positions(1, 0, 0)).optString("title"));
		// An index past the end answers null rather than throwing.
		assertNull(AppsBuilderApplication.getABCategory(main, positions(3)));
	}

	private static ArrayList<Integer> positions(Integer... positions) {
		return new ArrayList<Integer>(Arrays.asList(positions));
	}

	@Test
	public void feedHandOffAndFirstStartHappenOnce() throws Exception {
		AppsBuilderMain main = launchPush("Hello");
		// setNextFeed stores the feed and returns the key to read it back with.
		String key = app.setNextFeed(main, new JSONObject("{\"feed\":1}"));

		assertEquals(1, app.getFeed(main, key).optInt("feed"));
		// Reading the feed removes its entry from the preferences, so it can be read only once.
		assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
		// isFirstStart is true on the first call only.
		assertTrue(app.isFirstStart(app));
		assertFalse(app.isFirstStart(app));
		// The media player is created once and then reused.
		assertSame(app.getMediaPlayer(), app.getMediaPlayer());
	}

	@Test
	public void imagesLoadThroughOneQueueWithDiskAndMemoryCache() throws Exception {
		// A 4 by 4 PNG is written under img in the served folder.
		File image = folder.newFolder("img").toPath().resolve("logo.png").toFile();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
		AppsBuilderMain main = launchPush("Hello");
		String url = "http://localhost:8765/img/logo.png";
		boolean[] loaded = { false };
		// The request sets no size limit (0, 0) and no error listener.
		AppsBuilderApplication.addImageRequest(main, new ImageRequest(url, bitmap -> loaded[0] = true,
				0, 0, Bitmap.Config.ARGB_8888, null));
		waitFor(() -> loaded[0]);

		ImageLoader loader = AppsBuilderApplication.getImageLoader(main);
		loader.get(url, ImageLoader.getImageListener(new ImageView(main), 0, 0));
		// isCached with 0, 0 looks up the memory cache entry for the unscaled image.
		waitFor(() -> loader.isCached(url, 0, 0));
		assertSame(loader, AppsBuilderApplication.getImageLoader(main));
		// The image was fetched through two paths, but exactly one file ended up in the disk
		// cache.
		assertEquals(1, new File(app.getCacheDir(), "appsbuilder_1/images").list().length);
	}
}
