/*
 * Reaches Login from Main's My Profile button, signs in against the test server, and checks every
 * field of the PocketProfile card. It also checks the field-validation and wrong-password dialogs,
 * and a card built directly from fields whose last entries are empty.
 */
package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Job 12: My Profile, signing in at the pharmacy's server, and the profile card. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
	Login login;

	@Before
	public void setUp() throws Exception {
		startServer();
		updatedToday();
		// A default pharmacy makes My Profile open Login instead of the pharmacy list.
		savePharms(pharm("0312345", "Auburn Rx Main Street", true, "p"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.myProfileButton.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), intent.getComponent().getClassName());
		login = Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	void signIn(String email, String password) throws Exception {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.pw)).setText(password);
		login.findViewById(R.id.loginBut).performClick();
		// pDialog stays null when validation stops the sign-in, so the wait happens only after a
		// request was sent; once created, the same dialog is checked on every later call.
		if (login.pDialog != null)
			waitFor(() -> !login.pDialog.isShowing());
	}

	String text(PocketProfile card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void signInShowsTheWholeProfileCard() throws Exception {
		signIn("ann.lee@example.com", "secret1");
		PocketProfile card = Robolectric.buildActivity(PocketProfile.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals("Ann Lee", text(card, R.id.ppPatient));
		assertEquals("Auburn Rx Main Street", text(card, R.id.ppPharmName));
		assertEquals("Phone: 334-555-2345", text(card, R.id.ppPharmPhone));
		assertEquals("Fax: 334-555-0101", text(card, R.id.ppPharmFax));
		assertEquals("Blue Shield", text(card, R.id.ppInsName));
		assertEquals("BIN: 610014", text(card, R.id.ppInsBIN));
		assertEquals("PCN: ADV", text(card, R.id.ppInsPCN));
		assertEquals("Group: GRP100", text(card, R.id.ppInsGroup));
		assertEquals("ID: XJ123456", text(card, R.id.ppInsID));
		assertEquals("- Penicillin\n- Sulfa", text(card, R.id.ppAllergies));
		// Each medicine line is followed by its directions on a tab-indented line.
		assertTrue(text(card, R.id.ppMeds).startsWith("Lisinopril 10mg\n\tTake 1 tablet daily\nMetformin 500mg\n\t"));
		// A doctor's phone number, when present, follows on a tab-indented line.
		assertEquals("- Smith, John\n\t334-555-0400\n- Jones, Mary", text(card, R.id.ppDocs));
		assertEquals("- E11.9\n- I10", text(card, R.id.ppICD));
	}

	@Test
	public void signInErrors() throws Exception {
		signIn("ann.lee@example.com", "");
		assertEquals("Please Enter Your Email And Password.", latestMessage());
		// A still-null pDialog shows that the empty password stopped the sign-in before any
		// request was sent.
		assertNull(login.pDialog);
		signIn("ann.lee@example.com", "wrong");
		// The server's invalid-login reply shows dialog 3 and starts no other screen.
		assertEquals("The Email Or Password You Entered Is Incorrect.", latestMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void cardWithoutCodesLeavesThemEmpty() {
		// Ten fields, the last two empty, as a split with limit -1 keeps them; the empty fields
		// leave the medicines, doctors and codes blank.
		String[] patInfo = {"Bob Ray", "334-555-0201", "Care Plus", "004336", "MEDD", "GRP200", "CP998877", "Latex", "", ""};
		Intent intent = new Intent(context(), PocketProfile.class).putExtra("patInfo", patInfo)
				.putExtra("pharm", pharm("0312346", "Opelika", true, "dm"));
		PocketProfile card = Robolectric.buildActivity(PocketProfile.class, intent).setup().get();
		assertEquals("- Latex", text(card, R.id.ppAllergies));
		assertEquals("", text(card, R.id.ppMeds) + text(card, R.id.ppDocs) + text(card, R.id.ppICD));
	}
}
