package net.belvotia.auburn_rx;

import static net.belvotia.auburn_rx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class MainTest {
	@Before
	public void setUp() throws Exception {
		startServer();
		updatedToday();
	}

	@Test
	public void launchWithoutPharmacySendsButtonsToPharmList() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("", main.pName.getText().toString());
		assertEquals(View.GONE, main.inputLayout.getVisibility());
		main.scanRxButton.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(pharmList.class.getName(), next.getComponent().getClassName());
		assertEquals("AUB", next.getStringExtra("chainKey"));
		main.myProfileButton.performClick();
		assertEquals(pharmList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchShowsDefaultPharmacyAndItsDeliveryMethods() throws Exception {
		savePharms(pharm("0312346", "Opelika", false, "pdm"), pharm("0312345", "Main Street", true, "pm"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Main Street", main.pName.getText().toString());
		assertEquals(View.VISIBLE, main.rb1.getVisibility());
		assertEquals(View.GONE, main.rb2.getVisibility());
		assertEquals(View.VISIBLE, main.rb3.getVisibility());
		assertEquals(View.VISIBLE, main.rg.getVisibility());
		assertEquals(R.id.radioButton1, main.rg.getCheckedRadioButtonId());
	}
}
