/*
 * Covers pharmList: the saved list sorted by name, long-press save and remove, and searches by GPS
 * fix or zip code against the test server. fix feeds fake locations through the LocationManager
 * shadow, and findByGps waits for the progress dialog to close. The location test goes on to
 * PharmacyLookup and back, and ends by checking that Main shows the new default.
 */
package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 6 to 8: the saved pharmacy list and the search by location or zip code. */
@RunWith(AppTestRunner.class)
public class PharmListTest {
	ActivityController<pharmList> controller;
	pharmList list;

	@Before
	public void setUp() throws Exception {
		startServer();
		updatedToday();
	}

	/**
	 * Opens the list with the chain key and multistore set, as Main's buttons open it.
	 */
	void open() {
		Intent intent = new Intent(context(), pharmList.class).putExtra("chainKey", "AUB").putExtra("multistore", true);
		controller = Robolectric.buildActivity(pharmList.class, intent).setup();
		list = controller.get();
	}

	String rowName(int position) {
		// Reads the pharmacy behind the row at this position in the adapter's sorted order.
		return ((pharmacy) list.lv.getAdapter().getItem(position)).name;
	}

	boolean rowMarked(int position) {
		// Builds the row view and checks whether its default marker is visible.
		View row = list.lv.getAdapter().getView(position, null, list.lv);
		return row.findViewById(R.id.defImg).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listIsSortedByNameWithTheDefaultMarkedAndTapOpensDetails() throws Exception {
		// The pharmacies are saved out of name order, and the third one is the default.
		savePharms(pharm("0312347", "Montgomery", false, "m"), pharm("0312345", "Auburn", false, "pd"),
				pharm("0312346", "Opelika", true, "dm"));
		open();
		assertEquals(3, list.lv.getAdapter().getCount());
		assertEquals(Arrays.asList("Auburn", "Montgomery", "Opelika"), Arrays.asList(rowName(0), rowName(1), rowName(2)));
		assertTrue(!rowMarked(0) && !rowMarked(1) && rowMarked(2));
		// After sorting, position 1 is Montgomery, so its nabp 0312347 is what reaches the details
		// screen.
		list.lv.performItemClick(null, 1, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(PharmDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("0312347", ((pharmacy) detail.getSerializableExtra("pharmacy")).nabp);
	}

	@Test
	public void longPressSavesTheFavouriteOrRemovesFromTheFile() throws Exception {
		savePharms(pharm("0312347", "Montgomery", false, "m"), pharm("0312345", "Auburn", true, "pd"),
				pharm("0312346", "Opelika", false, "dm"));
		open();
		// Position 2 in sorted order is Opelika; the long press returns true, meaning it was
		// handled.
		assertTrue(list.lv.getOnItemLongClickListener().onItemLongClick(list.lv, null, 2, 2));
		assertEquals("[Save As Favorite, Remove From List]", Arrays.toString(shadowOf(latestAlert()).getItems()));
		shadowOf(latestAlert()).clickOnItem(0);
		// Saving rewrites the file in the list's sorted order and moves the star to Opelika.
		assertEquals(Arrays.asList("0312345 Auburn", "0312347 Montgomery", "0312346 Opelika *"), storedPharms());
		assertTrue(rowMarked(2) && !rowMarked(0));
		// Position 1 is Montgomery; after it is removed, Opelika moves up to position 1.
		list.lv.getOnItemLongClickListener().onItemLongClick(list.lv, null, 1, 1);
		shadowOf(latestAlert()).clickOnItem(1);
		assertEquals(Arrays.asList("0312345 Auburn", "0312346 Opelika *"), storedPharms());
		assertEquals("Opelika", rowName(1));
	}

	/**
	 * Counts the fixes so that each gets a later elapsed time than the one before.
	 */
	int fixes;

	/** A location fix comes in, a second after the one before; it is handled when the main looper next runs. */
	void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// The first fix is at 1 s, the second at 2 s, so every fix is newer than the last.
		fix.setElapsedRealtimeNanos(++fixes * 1000000000L);
		shadowOf((LocationManager) list.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	void locate(double latitude, double longitude) {
		fix(latitude, longitude);
		// Idling the main looper delivers the fix at once instead of at the next looper pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void findByGps() throws Exception {
		list.findViewById(R.id.findByGPS).performClick();
		// The search is finished when its progress dialog closes.
		waitFor(() -> !list.pDialog.isShowing());
	}

	@Test
	public void locationSearchOpensResultsAndTheSavedResultBecomesMainsDefault() throws Exception {
		ActivityController<Main> mainController = Robolectric.buildActivity(Main.class).setup();
		Main main = mainController.get();
		// With nothing saved, Main's scan button opens pharmList, and that intent is reused here.
		main.scanRxButton.performClick();
		list = Robolectric.buildActivity(pharmList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.findByGPS).performClick();
		// the search waits for a fix; a second one comes in before the reply
		fix(32.61, -85.48);
		fix(32.62, -85.47);
		waitFor(() -> !list.pDialog.isShowing());
		// Gives the reply time to be posted before the main looper is idled.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult results = shadowOf(list).getNextStartedActivityForResult();
		// one results screen: the one started before it is Main's pharmList
		assertEquals(pharmList.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(PharmacyLookup.class.getName(), results.intent.getComponent().getClassName());
		// Records are split on "~"; the trailing "~" after the last record yields no extra
		// element, so there are 2.
		String[] records = results.intent.getStringExtra("iData").split("~");
		assertEquals(2, records.length);
		assertTrue(records[0].contains("|0312345|Auburn Rx Main Street|") && records[1].contains("|0312346|"));
		PharmacyLookup lookup = Robolectric.buildActivity(PharmacyLookup.class, results.intent).setup().get();
		// Long-pressing position 1, the Opelika record, and confirming saves it as the default.
		lookup.lv.getOnItemLongClickListener().onItemLongClick(lookup.lv, null, 1, 1);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		// Passes the lookup's result code back to the list, which then finishes.
		shadowOf(list).receiveResult(results.intent, shadowOf(lookup).getResultCode(), null);
		assertTrue(list.isFinishing());
		mainController.pause().resume();
		// Main's resume picks up the newly saved default under the name from the server.
		assertEquals("Auburn Rx Opelika", main.pName.getText().toString());
	}

	@Test
	public void locationSearchFailures() throws Exception {
		// Sets a numeric search distance.
		context().getSharedPreferences("distance", 0).edit().putString("distance", "5").commit();
		open();
		list.findViewById(R.id.findByGPS).performClick();
		// With no fix at all, 20 seconds of looper time bring up the offer to search by zip code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals("Your Location Could Not Be Determined.\n\nSearch By Zip Code?", latestMessage());
		controller.pause().resume();
		// A fix far from every test pharmacy gives the no-results message.
		locate(40.0, -100.0);
		findByGps();
		assertEquals("No Pharmacies Were Found In Your Area.", latestMessage());
		whileConnectionsFail(this::findByGps);
		assertTrue(latestMessage().startsWith("There was a problem connecting to the website."));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		// A distance that is not a number is reported with the same connection-error message.
		context().getSharedPreferences("distance", 0).edit().putString("distance", "far").commit();
		findByGps();
		assertTrue(latestAlert().isShowing());
		assertTrue(latestMessage().startsWith("There was a problem connecting to the website."));
	}

	/** The geocoding service's part: Opelika's zip code is at its post office. */
	@Implements(Geocoder.class)
	public static class ZipGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			Address opelika = new Address(Locale.US);
			opelika.setPostalCode(locationName);
			opelika.setLatitude(32.6454);
			opelika.setLongitude(-85.3783);
			return locationName.equals("36801") ? Arrays.asList(opelika) : new ArrayList<Address>();
		}
	}

	@Test
	@Config(shadows = ZipGeocoder.class)
	public void zipSearchGeocodesTheZip() throws Exception {
		open();
		list.findViewById(R.id.findByZip).performClick();
		AlertDialog zipDialog = latestAlert();
		assertEquals("Search By Zip Code", latestMessage());
		((EditText) shadowOf(zipDialog).getView()).setText("36801");
		click(zipDialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !list.pDialog.isShowing());
		Intent results = shadowOf(list).getNextStartedActivity();
		// The first record in the results is Opelika, 0312346.
		assertEquals("0312346", results.getStringExtra("iData").split("\\|")[1]);
	}
}
