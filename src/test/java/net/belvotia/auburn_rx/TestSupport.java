package net.belvotia.auburn_rx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.PharmacyServer;

/** Shared steps of the tests: the stand-in server, pharms.xml, and waiting for worker threads. */
class TestSupport {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void startServer() throws Exception {
		PharmacyServer.start();
	}

	/** Marks today's update as done, so that Main.onResume starts no update thread. */
	static void updatedToday() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		// Formatting and then parsing drops the time of day. For example, 14:30 today is stored as
		// today's midnight.
		context().getSharedPreferences("distance", 0).edit()
				.putString("lastUpdate", day.parse(day.format(new Date())).toString()).commit();
	}

	/** A stored pharmacy: nabp, name, default flag and its services as letters p, d, m. */
	static pharmacy pharm(String nabp, String name, boolean isDefault, String services) {
		// The phone number takes the nabp from its fourth character on: "0312345" gives
		// "334-555-2345". The nabp must therefore have at least three characters.
		pharmacy p = new pharmacy(nabp, name, nabp + " Main Street", "Auburn", "AL", "36830", "334-555-" + nabp.substring(3),
				"32.6", "-85.4");
		p.setIsDefault(isDefault);
		p.setPickup(services.contains("p"));
		p.setDeliver(services.contains("d"));
		p.setMail(services.contains("m"));
		return p;
	}

	static void savePharms(pharmacy... pharms) throws Exception {
		StringBuilder xml = new StringBuilder("<pharmacies>");
		for (pharmacy p : pharms)
			xml.append(String.format("<pharmacy nabp=\"%s\" name=\"%s\" address=\"%s\" city=\"%s\" state=\"%s\" zip=\"%s\" phone=\"%s\" "
					+ "latitude=\"%s\" longitude=\"%s\" isDefault=\"%s\" pickup=\"%s\" deliver=\"%s\" mail=\"%s\"/>",
					p.nabp, p.name, p.address, p.city, p.state, p.zip, p.phone, p.latitude, p.longitude, p.isDefault, p.pickup,
					p.deliver, p.mail));
		// This replaces any pharms.xml already there.
		try (FileWriter out = new FileWriter(pharmsFile())) {
			out.write(xml.append("</pharmacies>").toString());
		}
	}

	static File pharmsFile() {
		return context().getFileStreamPath("pharms.xml");
	}

	/** pharms.xml's entries as "nabp name" with a " *" after the default. */
	static List<String> storedPharms() throws Exception {
		List<String> stored = new ArrayList<String>();
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pharmsFile())
				.getElementsByTagName("pharmacy");
		for (int x = 0; x < nodes.getLength(); x++) {
			Element e = (Element) nodes.item(x);
			stored.add(e.getAttribute("nabp") + " " + e.getAttribute("name") + (e.getAttribute("isDefault").equals("true") ? " *" : ""));
		}
		return stored;
	}

	/** Runs the main looper until the condition holds, while a worker thread does its request. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// After 15 s of waiting, the assert below fails the test.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs what the worker thread has posted to the main thread, so the condition can see
			// its result.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs a step while connections fail: they go through a SOCKS proxy that is not there. */
	static void whileConnectionsFail(Step step) throws Exception {
		int closedPort;
		// The port is free when found and is closed again right away, so nothing listens on it
		// when a connection is tried.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		// Java's default proxy selector reads these properties for each new connection. They are
		// cleared in finally, so later steps connect directly even if this step throws.
		System.setProperty("socksProxyHost", "localhost");
		System.setProperty("socksProxyPort", Integer.toString(closedPort));
		try {
			step.run();
		}
		finally {
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
		}
	}

	static AlertDialog latestAlert() {
		// Gives null when no alert dialog has been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String latestMessage() {
		return shadowOf(latestAlert()).getMessage().toString();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the handlers the click posted before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
