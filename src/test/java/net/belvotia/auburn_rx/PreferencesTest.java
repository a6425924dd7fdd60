/*
 * Covers Preferences: the distance and email settings kept in the "distance" shared preferences,
 * the reset button that also deletes the pharmacy file, the field hidden in single-store mode, and
 * the pharmacy refresh from the test server.
 */
package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 11: the search distance and email toggle, their removal, and the pharmacy update. */
@RunWith(AppTestRunner.class)
public class PreferencesTest {
	/**
	 * Returns the controller so that tests can drive pause, stop and destroy.
	 */
	ActivityController<Preferences> open(boolean multistore) {
		Intent intent = new Intent(context(), Preferences.class).putExtra("multistore", multistore);
		return Robolectric.buildActivity(Preferences.class, intent).setup();
	}

	SharedPreferences settings() {
		return context().getSharedPreferences("distance", 0);
	}

	@Test
	public void settingsAreKeptOnLeavingAndRemovePreferencesResetsThem() throws Exception {
		ActivityController<Preferences> controller = open(true);
		Preferences prefs = controller.get();
		assertEquals("Program Version: 1.0", ((TextView) prefs.findViewById(R.id.prVer)).getText().toString());
		((EditText) prefs.findViewById(R.id.editText1)).setText("10");
		((ToggleButton) prefs.findViewById(R.id.emailToggle)).setChecked(false);
		// The settings are written by the time the screen has been destroyed.
		controller.pause().stop().destroy();
		assertEquals("10", settings().getString("distance", ""));
		assertFalse(settings().getBoolean("email", true));

		// A saved pharmacy lets the test check that the reset also deletes the file.
		savePharms(pharm("0312345", "Main Street", true, "p"));
		controller = open(true);
		assertEquals("10", ((EditText) controller.get().findViewById(R.id.editText1)).getText().toString());
		controller.get().findViewById(R.id.removePrefsB).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// The reset restores the defaults: distance "25" and email on.
		assertEquals("25", settings().getString("distance", ""));
		assertTrue(settings().getBoolean("email", false));
		assertFalse(pharmsFile().exists());
	}

	@Test
	public void singleStoreHidesTheDistance() {
		Preferences prefs = open(false).get();
		// In single-store mode the distance field and its label are both gone.
		assertEquals(View.GONE, prefs.findViewById(R.id.editText1).getVisibility());
		assertEquals(View.GONE, prefs.findViewById(R.id.TextView01).getVisibility());
	}

	@Test
	public void updatePharmacyInfoRefreshesTheStoredList() throws Exception {
		startServer();
		// Three stored pharmacies: 0399999 is not known to the server, and Opelika is the default.
		savePharms(pharm("0312347", "Old Montgomery", false, "p"), pharm("0312346", "Old Opelika", true, "p"),
				pharm("0399999", "Closed Store", false, "p"));
		Preferences prefs = open(true).get();
		prefs.findViewById(R.id.upPharmsB).performClick();
		// Waits until the refresh has finished the screen.
		waitFor(prefs::isFinishing);
		// The refresh renames the entries, drops 0399999, and keeps the star.
		assertEquals(Arrays.asList("0312347 Auburn Rx Montgomery", "0312346 Auburn Rx Opelika *"), storedPharms());
	}
}
