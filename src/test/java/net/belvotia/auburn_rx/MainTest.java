/*
 * Drives Main through Robolectric and checks which screen each button or menu item opens and with
 * which extras. Each test seeds the stored pharmacy list with savePharms and reads it back with
 * storedPharms, whose entries take the form "nabp name", with " *" after the default. The
 * daily-update test backdates the lastUpdate setting so that Main refreshes the list from the test
 * server.
 */
package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(AppTestRunner.class)
public class MainTest {
	/**
	 * The test server answers the refresh requests. The lastUpdate stamp is set here, and the
	 * update test overwrites it with an older date to force a refresh.
	 */
	@Before
	public void setUp() throws Exception {
		startServer();
		updatedToday();
	}

	@Test
	public void launchWithoutPharmacySendsButtonsToPharmList() {
		// With nothing saved, the name is blank, the input layout is hidden, and both buttons fall
		// back to the pharmacy list.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("", main.pName.getText().toString());
		assertEquals(View.GONE, main.inputLayout.getVisibility());
		main.scanRxButton.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(pharmList.class.getName(), next.getComponent().getClassName());
		// The list is opened for the chain key "AUB".
		assertEquals("AUB", next.getStringExtra("chainKey"));
		main.myProfileButton.performClick();
		assertEquals(pharmList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchShowsDefaultPharmacyAndItsDeliveryMethods() throws Exception {
		// The second pharmacy is the default; its letters "pm" mean pickup and mail, so only the
		// first and third radio buttons show.
		savePharms(pharm("0312346", "Opelika", false, "pdm"), pharm("0312345", "Main Street", true, "pm"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Main Street", main.pName.getText().toString());
		assertEquals(View.VISIBLE, main.rb1.getVisibility());
		assertEquals(View.GONE, main.rb2.getVisibility());
		assertEquals(View.VISIBLE, main.rb3.getVisibility());
		assertEquals(View.VISIBLE, main.rg.getVisibility());
		// The first visible method, pickup, starts out checked.
		assertEquals(R.id.radioButton1, main.rg.getCheckedRadioButtonId());
	}

	@Test
	public void launchWithPharmaciesButNoDefaultSendsScanToPharmList() throws Exception {
		// Saved pharmacies without a default behave like an empty list for the scan button.
		savePharms(pharm("0312346", "Opelika", false, "p"), pharm("0312345", "Main Street", false, "p"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("", main.pName.getText().toString());
		main.scanRxButton.performClick();
		assertEquals(pharmList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuOpensPharmacyPreferencesAndProfile() throws Exception {
		savePharms(pharm("0312345", "Main Street", true, "p"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Joins the titles of the first three menu items with spaces.
		assertEquals("Pharmacy Preferences My Profile", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle() + " "
				+ menu.getItem(2).getTitle());
		shadowOf(main).clickMenuItem(R.id.pharm);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(pharmList.class.getName(), next.getComponent().getClassName());
		assertEquals("AUB", next.getStringExtra("chainKey"));
		shadowOf(main).clickMenuItem(R.id.pref);
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		// Main passes its multistore flag, true by default here, to Preferences.
		assertEquals(Boolean.TRUE, next.getSerializableExtra("multistore"));
		shadowOf(main).clickMenuItem(R.id.login);
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// Login receives the default pharmacy, identified by its nabp.
		assertEquals("0312345", ((pharmacy) next.getSerializableExtra("pharm")).nabp);

		main.multiStore = false; // as pharmProperties.xml's Multistore="false" sets it
		// In single-store mode the same menu item skips the list and opens the default pharmacy's
		// details, where saving and removing are hidden.
		shadowOf(main).clickMenuItem(R.id.pharm);
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(PharmDetail.class.getName(), next.getComponent().getClassName());
		PharmDetail detail = Robolectric.buildActivity(PharmDetail.class, next).setup().get();
		assertEquals(View.GONE, detail.saveB.getVisibility());
		assertEquals(View.GONE, detail.removeB.getVisibility());
	}

	@Test
	public void dailyUpdateRewritesPharmsKeepingTheDefault() throws Exception {
		SharedPreferences settings = context().getSharedPreferences("distance", 0);
		// 86400000 ms is one day, so this stamp is two days old and triggers the refresh.
		settings.edit().putString("lastUpdate", new Date(System.currentTimeMillis() - 2 * 86400000L).toString()).commit();
		savePharms(pharm("0312346", "Old Opelika", false, "p"), pharm("0312345", "Old Main", true, "p"),
				pharm("0399999", "Closed", false, "p"));
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// The test takes an empty tType as the sign that the update has finished.
		waitFor(() -> main.tType.equals(""));
		// The server's names replace the old ones, 0399999 is dropped, and the default keeps its
		// star.
		assertEquals(Arrays.asList("0312346 Auburn Rx Opelika", "0312345 Auburn Rx Main Street *"), storedPharms());
		String today = settings.getString("lastUpdate", "");
		updatedToday();
		// Main writes lastUpdate in the same form that updatedToday writes it.
		assertEquals(settings.getString("lastUpdate", ""), today);
		// a list with no default is updated too
		savePharms(pharm("0312347", "Old Montgomery", false, "m"));
		// Date(0) is the epoch, which forces the check again; pause and resume make Main run it.
		settings.edit().putString("lastUpdate", new Date(0).toString()).commit();
		controller.pause().resume();
		waitFor(() -> main.tType.equals(""));
		// The stored names come back with the chain's prefix.
		assertEquals(Arrays.asList("0312347 Auburn Rx Montgomery"), storedPharms());
	}
}
