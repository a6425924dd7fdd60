/*
 * Signs in on a worker thread and hands the reply back to the UI thread. onClick checks the fields
 * and the network, shows the progress dialog and starts run() on a new thread. run() fetches one
 * reply line into the shared field line and posts an empty message to handler. handleMessage reads
 * line only after that message, closes the progress dialog and picks an error dialog or starts
 * PocketProfile. showDialog(0) has to come before the thread starts, so that pDialog exists when
 * the handler dismisses it.
 */
package net.belvotia.auburn_rx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Signs the patient in at the default pharmacy (the "pharm" extra) and opens PocketProfile with
 * the profile that the server sends back. Dialog ids: 0 progress, 1 missing email or password, 2
 * no internet, 3 invalid login, 4 connection error.
 */
public class Login extends Activity implements View.OnClickListener, Runnable {
	/**
	 * Read on the UI thread by onClick and again on the worker thread by executeHttpGet when the
	 * query is built.
	 */
	EditText email, pw;
	/**
	 * Taken from the "pharm" extra; its nabp goes into the query and the object itself is passed
	 * on to PocketProfile.
	 */
	pharmacy pharm;
	/**
	 * Hand-off from the worker thread to handler: the reply's first line, or null after any
	 * failure.
	 */
	String line;
	/**
	 * Created only by onCreateDialog(0), so it stays null until the first sign-in attempt gets
	 * past validation; ProfileTest relies on that null.
	 */
	ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		email = (EditText)findViewById(R.id.email);
		pw = (EditText)findViewById(R.id.pw);
		ImageButton loginBut = (ImageButton)findViewById(R.id.loginBut);
		loginBut.setOnClickListener(this);
		// With no "pharm" extra this is null; executeHttpGet then throws on pharm.nabp, run()
		// catches it, and the user sees dialog 4.
		pharm = (pharmacy)getIntent().getSerializableExtra("pharm");
	}

	@Override
	public void onClick(View v) {
		// Empty fields are checked first, so an empty password shows dialog 1 without checking the
		// network or starting a thread.
		if (email.getText().length() == 0 || pw.getText().length() == 0)
			showDialog(1);
		else if (isNetAvail()) {
			// Shown before the thread starts, so pDialog is already assigned when handleMessage
			// calls dismiss on it.
			showDialog(0);
			// The blocking HTTP call runs on this thread, not the UI thread; the activity itself
			// is the Runnable.
			Thread thread = new Thread(this);
			thread.start();
		}
		else
			showDialog(2);
	}

	@Override
	public void run() {
		try {
			line = executeHttpGet();
		}
		catch (Exception e) {
			// Any exception, including a missing pharmacy or an unreachable host, is reduced to
			// null and later shown as dialog 4.
			line = null;
		}
		// The message carries no data; handleMessage reads the shared field line instead.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Built with the activity on the UI thread, so handleMessage runs there and may touch dialogs
	 * and start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed on every outcome, before any error dialog appears.
			pDialog.dismiss();
			// The null check comes first so that equals is never called on null; an empty reply
			// body also gives null here and so shows dialog 4.
			if (line == null)
				showDialog(4);
			else if (line.equals("invalid login"))
				showDialog(3);
			else {
				// the profile's fields are "|"-separated in PocketProfile's order; empty ones are kept
				Intent intent = new Intent(Login.this, PocketProfile.class);
				// With limit -1 the reply "Bob|334||" splits into 4 fields; without it, the
				// trailing empties would be dropped and only 2 would remain.
				intent.putExtra("patInfo", line.split("\\|", -1));
				intent.putExtra("pharm", pharm);
				startActivity(intent);
			}
		}
	};

	/**
	 * Builds the query from the two URL-encoded fields and the pharmacy's nabp, runs a blocking
	 * GET, and returns only the first line of the body, or null if the body is empty.
	 */
	public String executeHttpGet() throws Exception {
		String sUrl = "https://pharmacy-gateway.example/lsiphone?e=" + URLEncoder.encode(email.getText().toString(), "UTF-8") +
		"&p=" + URLEncoder.encode(pw.getText().toString(), "UTF-8") + "&n=" + pharm.nabp;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet();
		request.setURI(new URI(sUrl));
		HttpResponse response = client.execute(request);
		BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String reply = in.readLine();
		// Only the first line is read before the stream is closed; any later lines of the reply
		// are ignored.
		in.close();
		return reply;
	}

	/**
	 * Android calls this once per id and reuses the dialog it returns, so pDialog is assigned only
	 * on the first showDialog(0).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Signing In");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Getting Your Profile From Your Pharmacy");
			return pDialog;
		}
		// Ids 1 to 4 share this builder; any id other than 0 to 3 gets the connection-error
		// message.
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		aBuilder.setTitle("Sorry!!!");
		aBuilder.setIcon(R.drawable.wifi);
		if (id == 1)
			aBuilder.setMessage("Please Enter Your Email And Password.");
		else if (id == 2)
			aBuilder.setMessage("You Are Not Connected To The Internet.");
		else if (id == 3)
			aBuilder.setMessage("The Email Or Password You Entered Is Incorrect.");
		else
			aBuilder.setMessage("There Was An Error Connecting To Your Pharmacy.\n\nPlease Try Again In A Few Minutes.");
		// The dialog cannot be cancelled, so it closes only through its Ok button.
		aBuilder.setCancelable(false);
		aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return aBuilder.create();
	}

	/**
	 * Treats a network that is still connecting as available; returns false when there is no
	 * active network at all.
	 */
	private boolean isNetAvail() {
		ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cManager.getActiveNetworkInfo();
		return netInfo != null ? netInfo.isConnectedOrConnecting() : false;
	}
}
