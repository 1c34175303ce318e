/*
 * Checks how app.beacons copies the description's beacons into the local table. A first launch
 * with Bluetooth off still fills the table. A later run with one beacon dropped updates the kept
 * row and leaves the dropped row disabled. A description without beacons answers at once and never
 * creates the database file.
 */
package com.galvetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconsTest extends AppTestCase {
	private static final String BEACON_1 = "{\"id\":1,\"enabled\":true,\"uuid\":\"u1\",\"major\":2,\"minor\":3,\"longitude\":9.5,\"latitude\":45.5,\"message\":\"Hi\",\"redirect_url\":\"http://a\",\"distance\":\"near\",\"timeout\":30}";
	private static final String BEACON_2 = "{\"id\":2,\"enabled\":true,\"uuid\":\"u2\",\"major\":4,\"minor\":5,\"longitude\":1.5,\"latitude\":2.5,\"message\":\"Bye\",\"redirect_url\":\"http://b\",\"distance\":\"far\",\"timeout\":60}";

	/**
	 * Flattens the table into text, separating columns with a space and ending each row with "|",
	 * in _id order; booleans appear as 1 and 0.
	 */
	private String rows() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		StringBuilder rows = new StringBuilder();
		Cursor c = db.getAllBeacons();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " " : "|");
			}
		}
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsFillTableThenUpdateKeepingDroppedDisabled() throws Exception {
		serve("app/1", description(",\"beacons\":[" + BEACON_1 + "," + BEACON_2 + "]"));
		// Served so the promo step gets an answer during the start.
		serve("promo/1", "{\"message\":\"\"}");
		AppsBuilderMain main = launch(null);

		// The adapter is off here, so this bar text shows that the beacon step has run.
		waitFor(() -> "Turn Bluetooth on to find beacons.".equals(text(main, R.id.mbMessage)));
		assertEquals("1 1 u1 2 3 9.5 45.5 Hi http://a near 30|2 1 u2 4 5 1.5 2.5 Bye http://b far 60|", rows());

		AppsBuilderApplication.setJsonApp(app, new JSONObject(description(",\"beacons\":["
				+ BEACON_1.replace("\"Hi\"", "\"Hello\"") + "]")));
		// Bluetooth is turned on for the second run.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		boolean[] done = { false };
		app.beacons(main, r -> done[0] = true);
		// Checked right after the call, so the beacon step must answer before it returns.
		assertTrue(done[0]);
		// Beacon 1 now says Hello, while beacon 2, absent from the description, keeps its row with
		// enabled 0.
		assertEquals("1 1 u1 2 3 9.5 45.5 Hello http://a near 30|2 0 u2 4 5 1.5 2.5 Bye http://b far 60|", rows());
	}

	@Test
	public void descriptionWithoutBeaconsAnswersAtOnceWithoutTable() throws Exception {
		AppsBuilderMain main = launch(null);
		boolean[] done = { false };
		// Both a missing beacons key and an empty array must answer.
		for (String beacons : new String[] { "", ",\"beacons\":[]" }) {
			AppsBuilderApplication.setJsonApp(app, new JSONObject(description(beacons)));
			app.beacons(main, r -> done[0] = true);
			assertTrue(done[0]);
		}
		// Neither case opens the database.
		assertFalse(app.getDatabasePath("beacons.db").exists());
	}
}
