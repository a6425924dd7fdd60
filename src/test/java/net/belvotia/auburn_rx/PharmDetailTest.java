/*
 * Opens PharmDetail for a pharmacy with multistore set, presses its save, remove or phone
 * controls, and checks the stored list, the result code, and the call intent. press asserts that
 * each button also finishes the screen.
 */
package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 10: one pharmacy's details, saved as the favourite or removed, and called. */
@RunWith(AppTestRunner.class)
public class PharmDetailTest {
	PharmDetail open(pharmacy p) {
		// Every screen here opens in multistore mode, in which the save and remove buttons are
		// offered.
		Intent intent = new Intent(context(), PharmDetail.class).putExtra("pharmacy", p).putExtra("multistore", true);
		return Robolectric.buildActivity(PharmDetail.class, intent).setup().get();
	}

	PharmDetail press(pharmacy p, int button) {
		PharmDetail detail = open(p);
		detail.findViewById(button).performClick();
		assertTrue(detail.isFinishing());
		return detail;
	}

	@Test
	public void showsThePharmacy() {
		PharmDetail detail = open(pharm("0312345", "Main Street", false, "p"));
		assertEquals("Main Street", ((TextView) detail.findViewById(R.id.pName)).getText().toString());
		// The address's two lines are joined by a CRLF.
		assertEquals("0312345 Main Street\r\nAuburn, AL 36830", ((TextView) detail.findViewById(R.id.pAddress)).getText().toString());
		assertEquals("334-555-2345", detail.pPhone.getText().toString());
	}

	@Test
	public void saveAsFavoriteMakesItTheOneDefault() throws Exception {
		PharmDetail detail = press(pharm("0312345", "Main Street", false, "p"), R.id.saveAsFavButton);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Saving into an empty file writes one entry, which is marked as the default.
		assertEquals(Arrays.asList("0312345 Main Street *"), storedPharms());
		press(pharm("0312346", "Opelika", false, "dm"), R.id.saveAsFavButton);
		// Saving a second pharmacy appends it, moves the star to it, and takes the star off the
		// first.
		assertEquals(Arrays.asList("0312345 Main Street", "0312346 Opelika *"), storedPharms());
		press(pharm("0312345", "Main Street", false, "p"), R.id.saveAsFavButton);
		// Saving a pharmacy that is already stored only moves the star back, keeps the file's
		// order, and adds no duplicate.
		assertEquals(Arrays.asList("0312345 Main Street *", "0312346 Opelika"), storedPharms());
	}

	@Test
	public void removeFromListDropsIt() throws Exception {
		press(pharm("0312345", "Main Street", false, "p"), R.id.remFListButton);
		// Removing the only entry, or an entry that was never stored, leaves no file at all.
		assertFalse(pharmsFile().exists());
		savePharms(pharm("0312345", "Main Street", true, "p"), pharm("0312346", "Opelika", false, "dm"));
		PharmDetail detail = press(pharm("0312345", "Main Street", true, "p"), R.id.remFListButton);
		// Removing reports RESULT_CANCELED, while saving reports RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
		assertEquals(Arrays.asList("0312346 Opelika"), storedPharms());
	}

	@Test
	public void touchingThePhoneOffersToCall() {
		PharmDetail detail = open(pharm("0312345", "Main Street", false, "p"));
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN on the phone field is enough to bring up the confirm dialog.
		detail.pPhone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals("Call the pharmacy?", shadowOf(latestAlert()).getTitle().toString());
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the number exactly as it is shown, dashes included.
		assertEquals("tel:334-555-2345", call.getDataString());
	}
}
