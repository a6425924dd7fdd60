/*
 * Drives Main through typed and scanned refill requests against the local PharmacyServer under
 * Robolectric, checking the text each Rx box shows and the dialogs that follow. Each test starts
 * the server, marks today's update done, and writes the default pharmacy to pharms.xml before
 * building the activity. Sends run on a worker thread, so each one is followed by a wait that
 * idles the main looper until the progress dialog closes. The server starts once per JVM and keeps
 * its refill queue in memory, so numbers queued in one test stay queued for later tests.
 */
package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Jobs 3 and 4: typed Rx numbers and a scanned Rx bottle, sent to the stand-in pharmacy server. */
@RunWith(AppTestRunner.class)
public class RefillTest {
	/**
	 * Rebuilt by launch in every test, so no test sees another's activity.
	 */
	Main main;

	@Before
	public void setUp() throws Exception {
		startServer();
		// Without this, building Main would start a daily update whose reply could arrive in the
		// middle of a test's own request.
		updatedToday();
	}

	void launch(pharmacy defPharm) throws Exception {
		savePharms(defPharm);
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Set after setup(), so the id holds for requests made later but not for anything done
		// while the activity was created.
		shadowOf(main.tManager).setDeviceId("358240051111110");
	}

	/**
	 * An empty string leaves that box empty, and the server answers 1 for an empty box without
	 * checking anything.
	 */
	void type(String name, String rx1, String rx2, String rx3) {
		main.typeRxButton.performClick();
		main.patName.setText(name);
		main.rx1.setText(rx1);
		main.rx2.setText(rx2);
		main.rx3.setText(rx3);
		main.submit.performClick();
	}

	/** The Notes dialog's Ok starts the send; waits for the server's reply to be handled. */
	void sendNotes() throws Exception {
		assertEquals("Notes", shadowOf(latestAlert()).getTitle().toString());
		// On this dialog, Ok sits on the negative button.
		click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> !main.pDialog.isShowing());
	}

	@Test
	public void typedNumbersShowEachStatusThenQueuedOnesMoveToToday() throws Exception {
		launch(pharm("0312345", "Main Street", true, "p"));
		type("Ann Lee", "1000001", "1000003", "1000002");
		((EditText) shadowOf(latestAlert()).getView()).setText("Ring twice & leave at door #2");
		sendNotes();
		assertEquals("Success!", main.rx1.getText().toString());
		assertEquals("Expired", main.rx2.getText().toString());
		assertEquals("Already in Queue", main.rx3.getText().toString());
		AlertDialog expired = latestAlert();
		// The expired notice comes first, and the prompt to move the queued number to today
		// appears only after it is dismissed.
		assertTrue(latestMessage().startsWith("The prescription(s) below have expired"));
		assertTrue(latestMessage().endsWith("\n\n1000003"));
		click(expired, AlertDialog.BUTTON_POSITIVE);
		assertTrue(latestMessage().endsWith("filled today?\n\n1000002"));
		// Yes resends 1000002 marked ^2, so the server moves its queued date to today and answers
		// 1, while 1000001, already queued today, also answers 1.
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !main.pDialog.isShowing());
		assertEquals("Success!", main.rx1.getText().toString());
		assertEquals("Expired", main.rx2.getText().toString());
		assertEquals("Success!", main.rx3.getText().toString());
		main.rx1.setText("1000006");
		main.rx2.setText("");
		main.rx3.setText("");
		main.submit.performClick();
		sendNotes();
		// 1000006 alone gives the same move-to-today prompt as 1000002, with only its own number
		// listed.
		assertTrue(latestMessage().endsWith("filled today?\n\n1000006"));
	}

	@Test
	public void secondRequestShowsItsOwnNumbersAndFailures() throws Exception {
		launch(pharm("0312345", "Main Street", true, "p"));
		type("Ann Lee", "1000003", "", "");
		sendNotes();
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		main.rx1.setText("1000004");
		// 2000001 succeeds only at 0312346 in the scan test, so here the server answers 5 and the
		// box shows the failure text and background.
		main.rx2.setText("2000001");
		main.submit.performClick();
		sendNotes();
		assertEquals("No Refills Remain", main.rx1.getText().toString());
		assertTrue(latestMessage().endsWith("\n\n1000004"));
		assertEquals("Invalid Name/Rx", main.rx2.getText().toString());
		assertEquals(R.drawable.box_fail2x, shadowOf(main.rx2.getBackground()).getCreatedFromResId());
	}

	@Test
	public void typedRequestErrors() throws Exception {
		// The server does not know 0300000 and answers **NODATA~~, which the app reports as a
		// connection error.
		launch(pharm("0300000", "Unknown Store", true, "p"));
		// With an empty name nothing is sent and no dialog appears, not even Notes.
		type("", "1000001", "", "");
		assertNull(latestAlert());
		main.patName.setText("Ann Lee");
		main.submit.performClick();
		sendNotes();
		assertTrue(latestMessage().startsWith("There Was An Error Connecting To Your Pharmacy."));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		whileConnectionsFail(() -> {
			main.submit.performClick();
			sendNotes();
		});
		assertTrue(latestAlert().isShowing());
		assertTrue(latestMessage().startsWith("There Was An Error Connecting To Your Pharmacy."));
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app shows its message at once, with no Notes dialog and no
		// wait.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.submit.performClick();
		assertEquals("You Are Not Connected To The Internet.", latestMessage());
	}

	@Test
	public void typedNumbersSentWhileTheDailyUpdateRunsGetTheirResults() throws Exception {
		// A lastUpdate of the epoch makes launch start the daily update.
		context().getSharedPreferences("distance", 0).edit().putString("lastUpdate", new Date(0).toString()).commit();
		launch(pharm("0312345", "Main Street", true, "p"));
		// the daily update's reply is in, and not handled yet, when the typed numbers go out
		for (int wait = 0; shadowOf(Looper.getMainLooper()).isIdle() && wait < 750; wait++)
			Thread.sleep(20);
		type("Ann Lee", "1000001", "", "");
		sendNotes();
		assertEquals("Success!", main.rx1.getText().toString());
		// tType is empty only once both the update's reply and the typed reply have been handled.
		assertEquals("", main.tType);
	}

	/** Scans a bottle in scanRx, hands its result to Main, and answers the Notes dialog. */
	void scan(String barcode) throws Exception {
		main.scanRxButton.performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The scanner is built from the intent Main started, so it gets whatever extras Main sent.
		scanRx scanner = Robolectric.buildActivity(scanRx.class, started.intent).setup().get();
		scanner.onBarcodeRead(barcode);
		assertTrue(scanner.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void scanKeepsAtMostSevenDigits() throws Exception {
		launch(pharm("0312345", "Main Street", true, "p"));
		// The digits are 100000199, and the first seven give 1000001, which succeeds whether or
		// not an earlier test already queued it today.
		scan("RX 100-0001-99");
		assertEquals("1000001", main.scannedRx);
		sendNotes();
		assertEquals("Your refill request was successfully received by the pharmacy.", latestMessage());
	}

	@Test
	public void scanSendsTheDeliveryMethodPickedInDialog7() throws Exception {
		// the server's store offers deliver and mail only, so only a D from dialog 7 is accepted;
		// the bottle is scanned after the day's update
		context().getSharedPreferences("distance", 0).edit().putString("lastUpdate", new Date(0).toString()).commit();
		launch(pharm("0312346", "Opelika", true, "pd"));
		// Waits for the daily update to finish before scanning.
		waitFor(() -> main.tType.equals(""));
		scan("2000001");
		ArrayList<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(latestAlert()).getItems())
			items.add(item.toString());
		assertEquals("[Pickup, Deliver]", items.toString());
		// Item 1 is Deliver, so the request carries method d.
		shadowOf(latestAlert()).clickOnItem(1);
		sendNotes();
		assertEquals("Your refill request was successfully received by the pharmacy.", latestMessage());
	}

	@Test
	public void scanResultsGiveTheirDialogs() throws Exception {
		launch(pharm("0312345", "Main Street", true, "p"));
		scan("9999999");
		sendNotes();
		assertEquals("There was a problem verifying your Rx number.", latestMessage());
		scan("1000004");
		sendNotes();
		assertTrue(latestMessage().startsWith("The prescription has no refills remaining."));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		scan("1000003");
		sendNotes();
		assertTrue(latestMessage().startsWith("The prescription has expired."));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		scan("1000005");
		sendNotes();
		assertTrue(latestMessage().startsWith("The prescription is already queued to be filled on another date."));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		// Yes resends 1000005 to move it to today, and the second reply gives the success message.
		waitFor(() -> !main.pDialog.isShowing());
		assertEquals("Your refill request was successfully received by the pharmacy.", latestMessage());
		assertFalse(main.tType.equals("sendScannedRx"));
	}
}
