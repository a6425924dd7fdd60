package net.belvotia.auburn_rx;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.PharmacyServer;

/**
 * Not a test: the app's start here. Starts the stand-in pharmacy server, creates Main under
 * Robolectric as the launcher would, and prints what its first screen shows.
 */
@RunWith(AppTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		PharmacyServer.start();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		System.out.println("== " + main.getTitle() + " ==");
		print(main.getWindow().getDecorView().findViewById(R.id.mainRelativeLayout), "");
	}

	private static void print(View v, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A view with no id (View.NO_ID is -1) has no entry name, and asking for one would throw.
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		// TextViews print their text; other views print their content description, which may be
		// null.
		CharSequence words = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		String text = words != null ? " \"" + words + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
