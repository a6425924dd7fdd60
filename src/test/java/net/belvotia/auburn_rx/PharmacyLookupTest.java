/*
 * Opens PharmacyLookup on two fixed result records and checks the list rows, the map markers, the
 * marker popup, and the long-press save of a default. open can pass a default pharmacy, and rows
 * with the same nabp are then marked as default.
 */
package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the search results as pharmList hands them, on the map and in the list. */
@RunWith(AppTestRunner.class)
public class PharmacyLookupTest {
	/**
	 * Each record has eleven "|"-separated fields ending in the method letters, and each record
	 * ends with "~".
	 */
	static final String RESULTS = "0.4|0312345|Auburn Rx Main Street|100 Main Street|Auburn|AL|36830|334-555-0100|32.6099|-85.4808|pd~"
			+ "6.1|0312346|Auburn Rx Opelika|200 2nd Avenue|Opelika|AL|36801|334-555-0200|32.6454|-85.3783|dm~";

	ActivityController<PharmacyLookup> controller;

	PharmacyLookup open(pharmacy defPharm) {
		Intent intent = new Intent(context(), PharmacyLookup.class).putExtra("iData", RESULTS)
				.putExtra("defPharm", defPharm).putExtra("multistore", true);
		controller = Robolectric.buildActivity(PharmacyLookup.class, intent).setup();
		return controller.get();
	}

	@Test
	public void resultsShowInTheListAndOnTheMapAndTapOpensDetails() {
		// Opelika is passed as the default, so its row comes back marked, with delivery and mail
		// and no pickup.
		PharmacyLookup lookup = open(pharm("0312346", "Opelika", true, "dm"));
		assertEquals(2, lookup.lv.getAdapter().getCount());
		assertEquals("Auburn Rx Main Street", ((pharmacy) lookup.lv.getAdapter().getItem(0)).name);
		pharmacy opelika = (pharmacy) lookup.lv.getAdapter().getItem(1);
		assertTrue(opelika.isDefault && opelika.deliver && opelika.mail && !opelika.pickup);
		// Exactly one overlay is on the map, and it holds a marker for each record.
		assertEquals(Arrays.asList(lookup.itemizedoverlay), lookup.map.getOverlays());
		assertEquals(2, lookup.itemizedoverlay.size());
		lookup.lv.performItemClick(null, 0, 0);
		Intent detail = shadowOf(lookup).getNextStartedActivity();
		assertEquals("0312345", ((pharmacy) detail.getSerializableExtra("pharmacy")).nabp);
		assertEquals(Boolean.TRUE, detail.getSerializableExtra("multistore"));
	}

	@Test
	public void markerPopupShowsThePharmacyAndOpensItsDetails() {
		PharmacyLookup lookup = open(null);
		// GeoPoint takes microdegrees: 32.6454 × 10^6 = 32645400 and -85.3783 × 10^6 = -85378300,
		// which is exactly the Opelika marker.
		assertTrue(lookup.itemizedoverlay.onTap(new GeoPoint(32645400, -85378300), lookup.map));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Auburn Rx Opelika", ((TextView) popup.findViewById(R.id.overlayName)).getText().toString());
		assertEquals("200 2nd Avenue", ((TextView) popup.findViewById(R.id.overlayAddr)).getText().toString());
		popup.findViewById(R.id.overlayButton).performClick();
		Intent detail = shadowOf(lookup).getNextStartedActivity();
		assertEquals(PharmDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("0312346", ((pharmacy) detail.getSerializableExtra("pharmacy")).nabp);
		// After a resume the popup is closed and no marker keeps focus, which is what
		// dismissDialog leaves behind.
		controller.pause().resume();
		assertTrue(!popup.isShowing());
		assertNull(lookup.itemizedoverlay.getFocus());
	}

	void saveAsFavorite(PharmacyLookup lookup, int position) {
		// Long-pressing a row asks for confirmation; the helper confirms it and expects RESULT_OK
		// and a finishing screen.
		assertTrue(lookup.lv.getOnItemLongClickListener().onItemLongClick(lookup.lv, null, position, position));
		assertEquals("Save As Favorite?", latestMessage());
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
		assertTrue(lookup.isFinishing());
	}

	@Test
	public void longPressSavesTheOneDefault() throws Exception {
		// With nothing saved, the chosen record becomes the only entry and the default.
		saveAsFavorite(open(null), 1);
		assertEquals(Arrays.asList("0312346 Auburn Rx Opelika *"), storedPharms());
		savePharms(pharm("0312347", "Montgomery", true, "m"));
		saveAsFavorite(open(null), 0);
		// An existing default loses its star, and the new one is appended.
		assertEquals(Arrays.asList("0312347 Montgomery", "0312345 Auburn Rx Main Street *"), storedPharms());
		savePharms(pharm("0312347", "Montgomery", true, "m"), pharm("0312346", "Opelika", false, "dm"));
		saveAsFavorite(open(null), 1);
		// A record whose nabp is already stored is matched by nabp: the stored name stays, only
		// the star moves, and no duplicate is added.
		assertEquals(Arrays.asList("0312347 Montgomery", "0312346 Opelika *"), storedPharms());
	}
}
