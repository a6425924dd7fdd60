// Stand-in for the pharmacy's web service (pharmacy-gateway.example, api.refill-host.example,
// iphone.pharmacy-service.example), which can't be had here. An HTTPS server on 127.0.0.1:443
// that answers the app's endpoints from stubs/pharmacy-data.txt and the request, and keeps the
// refill queue in memory:
//   /fmsiphone?l=LAT&l=LON&d=MILES&k=CHAINKEY  the chain's stores within d miles, nearest first
//   /usiphone?n=NABP~NABP~                     the known stores of the list
//   /sdiphone?u=&s=&n=&d=                      refill requests, typed (d=b|...) or scanned (d=B|...)
//   /lsiphone?e=EMAIL&p=PASSWORD&n=NABP        a patient's profile line
// The certificate comes from the keystore named by javax.net.ssl.trustStore (made at build time).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PharmacyServer {
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	static final String BAD_REQUEST = "<!DOCTYPE html><html><body><h1>400 Bad Request</h1></body></html>";

	final Map<String, String[]> stores = new LinkedHashMap<String, String[]>();
	final Map<String, String[]> patients = new LinkedHashMap<String, String[]>();
	final Map<String, String[]> rxs = new LinkedHashMap<String, String[]>();

	/** Starts the server once in this JVM (a system property marks it, whichever class loader asks). */
	public static synchronized void start() throws Exception {
		if (System.getProperty("standin.started") != null)
			return;
		PharmacyServer data = new PharmacyServer(System.getProperty("standin.data", "stubs/pharmacy-data.txt"));
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		int port = Integer.parseInt(System.getProperty("standin.port", "443"));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", data::handle);
		server.start();
		System.setProperty("standin.started", "true");
	}

	PharmacyServer(String dataFile) throws Exception {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("store"))
				stores.put(f[1], f);
			else if (f[0].equals("patient"))
				patients.put(f[1], f);
			else if (f[0].equals("rx"))
				rxs.put(f[1], f);
		}
	}

	synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, List<String>> q = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String reply;
		int status = 200;
		try {
			if (path.equals("/fmsiphone"))
				reply = findStores(Double.parseDouble(q.get("l").get(0)), Double.parseDouble(q.get("l").get(1)),
						Double.parseDouble(one(q, "d")), one(q, "k"));
			else if (path.equals("/usiphone"))
				reply = updateStores(one(q, "n"));
			else if (path.equals("/sdiphone"))
				reply = refill(one(q, "n"), one(q, "d"));
			else if (path.equals("/lsiphone"))
				reply = profile(one(q, "e"), one(q, "p"), one(q, "n"));
			else {
				status = 404;
				reply = BAD_REQUEST.replace("400 Bad Request", "404 Not Found");
			}
		}
		catch (RuntimeException e) {
			status = 400;
			reply = BAD_REQUEST;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/plain; charset=utf-8" : "text/html");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new HashMap<String, List<String>>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			q.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
		return q;
	}

	static String one(Map<String, List<String>> q, String key) {
		if (!q.containsKey(key))
			throw new IllegalArgumentException("missing " + key);
		return q.get(key).get(0);
	}

	/** nabp to longitude and the services, "|"-separated: the fields the app's pharmacy holds. */
	static String storeFields(String[] s) {
		return String.join("|", s[1], s[3], s[4], s[5], s[6], s[7], s[8], s[10], s[11], s[12]);
	}

	String findStores(double lat, double lon, double miles, String chainKey) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] s : stores.values())
			if (s[2].equals(chainKey) && miles(lat, lon, s) <= miles)
				found.add(s);
		if (found.isEmpty())
			return "none in range";
		found.sort(Comparator.comparingDouble(s -> miles(lat, lon, s)));
		StringBuilder reply = new StringBuilder();
		for (String[] s : found)
			reply.append(String.format("%.1f", miles(lat, lon, s))).append('|').append(storeFields(s)).append('~');
		return reply.toString();
	}

	/** Great-circle distance in miles from a point to a store. */
	static double miles(double lat, double lon, String[] store) {
		double lat2 = Double.parseDouble(store[10]);
		double dLat = Math.toRadians(lat2 - lat);
		double dLon = Math.toRadians(Double.parseDouble(store[11]) - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	String updateStores(String nabps) {
		StringBuilder reply = new StringBuilder();
		for (String nabp : nabps.split("~"))
			if (stores.containsKey(nabp))
				reply.append(storeFields(stores.get(nabp))).append('~');
		return reply.length() == 0 ? "no store found" : reply.toString();
	}

	/**
	 * d is b|device|name|rx1^M|rx2|rx3|||#note|method~ (typed) or B|device|rx^M|#note|method~
	 * (scanned), M being 1 for a request and 2 for moving a queued refill to today.
	 */
	String refill(String nabp, String d) {
		if (!stores.containsKey(nabp))
			return "**NODATA~~";
		String[] f = d.split("\\|", -1);
		boolean typed = f[0].equals("b");
		String first = typed ? f[3] : f[2];
		boolean moveToToday = first.endsWith("^2");
		String patientName = typed ? f[2] : null;
		String method = f[f.length - 1].replace("~", "").trim().toLowerCase();
		boolean offered = method.length() == 1 && stores.get(nabp)[12].contains(method);
		String[] numbers = typed ? new String[] {first, f[4], f[5]} : new String[] {first};
		List<String> answers = new ArrayList<String>();
		for (String number : numbers)
			answers.add(refillOne(nabp, patientName, number.replaceAll("\\^\\d$", "").trim(), offered, moveToToday));
		return String.join("|", answers);
	}

	/**
	 * 1 queued for today (a refill used; also an empty box, which asks nothing), 2 and the date
	 * when queued for another date, 3 expired, 4 no refills left, 5 unknown here, another
	 * patient's, or a delivery method that the store does not offer.
	 */
	String refillOne(String nabp, String patientName, String number, boolean offered, boolean moveToToday) {
		if (number.isEmpty())
			return "1";
		String[] rx = rxs.get(number);
		if (rx == null || !rx[3].equals(nabp) || !offered)
			return "5";
		if (patientName != null && !patients.get(rx[2])[2].equalsIgnoreCase(patientName.trim().replaceAll("\\s+", " ")))
			return "5";
		String today = LocalDate.now().format(DAY);
		if (LocalDate.parse(rx[7], DAY).isBefore(LocalDate.now()))
			return "3";
		if (rx[8].equals(today))
			return "1";
		if (!rx[8].isEmpty()) {
			if (!moveToToday)
				return "2" + rx[8];
			rx[8] = today;
			return "1";
		}
		int refills = Integer.parseInt(rx[6]);
		if (refills == 0)
			return "4";
		rx[6] = Integer.toString(refills - 1);
		rx[8] = today;
		return "1";
	}

	/** name|pharmacy fax|insurance|BIN|PCN|group|ID|allergies|medications|doctors, then |codes when there are any */
	String profile(String email, String password, String nabp) {
		for (String[] p : patients.values()) {
			if (p[3].equalsIgnoreCase(email) && p[4].equals(password) && p[5].equals(nabp)) {
				List<String> meds = new ArrayList<String>();
				for (String[] rx : rxs.values())
					if (rx[2].equals(p[1]))
						meds.add(rx[4] + ";" + rx[5]);
				String line = String.join("|", p[2], stores.get(nabp)[9], p[6], p[7], p[8], p[9], p[10], p[11],
						String.join("~", meds), p[12]);
				return p[13].isEmpty() ? line : line + "|" + p[13];
			}
		}
		return "invalid login";
	}
}
