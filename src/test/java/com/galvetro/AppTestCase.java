/*
 * Base class for the Robolectric tests. Before each test it clears the static state of
 * AppsBuilderApplication, takes the test application and starts a backend on port 8765 over a
 * fresh temporary folder. After each test it stops that server and resets the global state of the
 * push and login libraries. serve writes files into that folder, launch builds and starts
 * AppsBuilderMain, and waitFor lets worker threads and the main looper run until a condition
 * holds.
 */
package com.galvetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.facebook.Session;
import com.galvetro.server.BackendServer;
import com.parse.ParseTestReset;
import com.sun.net.httpserver.HttpServer;
import com.urbanairship.UAirship;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app in Robolectric against the backend stand-in on the baseurl's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected AppsBuilderApplication app;
	protected BackendServer backend;
	protected HttpServer server;

	@Before
	public void startBackend() throws Exception {
		// Done before the application is taken, because static fields outlive a single test in the
		// same JVM.
		forgetLoadedState();
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		backend = new BackendServer(folder.getRoot().toPath());
		server = backend.start(8765);
	}

	/** Drops what AppsBuilderApplication holds in static fields, as a new process would. */
	protected static void forgetLoadedState() throws Exception {
		for (Field field : AppsBuilderApplication.class.getDeclaredFields()) {
			// Final fields are skipped because they cannot be reset this way.
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				// int fields become 0, boolean fields become false, and every other field becomes
				// null.
				field.set(null, field.getType() == int.class ? 0 : field.getType() == boolean.class ? false : null);
			}
		}
	}

	@After
	public void stopBackend() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
		ParseTestReset.reset();
		UAirship.land();
		Session.setActiveSession(null);
	}

	protected void serve(String path, String content) throws Exception {
		// path is relative to the folder, so app/1 is written to the root's app/1 file.
		Path file = folder.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes("UTF-8"));
	}

	protected static String description(String more) {
		// For example, description(",\"beacons\":[]") gives
		// {"categories":[{"title":"Home"}],"beacons":[]}; more must be empty or start with a
		// comma.
		return "{\"categories\":[{\"title\":\"Home\"}]" + more + "}";
	}

	protected AppsBuilderMain launch(Intent intent) {
		// setup runs create, start and resume, so onCreate and the init callback have run before
		// this returns.
		return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 250 times, each with 20 ms of real sleep and 20 ms of looper time (about 5
		// seconds), so downloads can finish and their posted callbacks run.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// Fails the test if the condition never became true.
		assertTrue(condition.getAsBoolean());
	}

	/** The start has reached the promo popup, after the page login and the mailing list. */
	protected static void waitForPromoPopup(Activity a) throws InterruptedException {
		waitFor(() -> a.findViewById(R.id.promopopupContainer) != null);
	}

	protected static String text(Activity a, int id) {
		View view = a.findViewById(id);
		// Answers null for a missing or hidden view, so a hidden bar reads as null rather than its
		// old text.
		return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
	}

	protected static void clickBar(Activity a) {
		((View) a.findViewById(R.id.mbMessage).getParent()).findViewById(R.id.mbButton).performClick();
	}
}
