package net.belvotia.auburn_rx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.redlasersdk.BarcodeResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class Main extends Activity 
                        implements View.OnClickListener, 
                        View.OnTouchListener,
                        TextWatcher,
                        Runnable {
	
	ImageButton typeRxButton, scanRxButton, myProfileButton;
	LinearLayout inputLayout;
	RadioGroup rg;
	RadioButton rb1, rb2, rb3;
	EditText patName, rx1, rx2, rx3;
	Button submit;
	RelativeLayout mainRelativeLayout;
	String escPipe ="%7C";
	String escHash ="%23";
	String[] returnVals;
	String note ="";
	String scannedRx ="";
	String dMeth ="";
	String nabp, tType, sSize, density;
	String nabps;
	String chainKey;
	String[] expRx;
	String[] noFills;
	String[] inQueRx;
	String[] inQueDate;
	String[] changeDateRx;
	pharmacy[] pharmArray;
	TelephonyManager tManager;
	Boolean isTablet, multiStore;
	ProgressDialog pDialog;
	Dialog nDialog;
	TextView pName;
	pharmacy defPharm;
	SharedPreferences.Editor editor;	
	int expNum=0;
	int qNum=0;
	int noFillNum=0;
	int numMethods;//number of delivery methods we have
    Boolean changeD;//is set to true if they need to change the delivery date for the RX
	@Override
    public void onCreate(Bundle icicle) {// any code that needs to run when the app is first opened goes here
        super.onCreate(icicle);
        setContentView(R.layout.main);
        submit = (Button)findViewById(R.id.submit);
        scanRxButton = (ImageButton)findViewById(R.id.scanButton);
        typeRxButton = (ImageButton)findViewById(R.id.typeRxButton);
        myProfileButton = (ImageButton)findViewById(R.id.myProfileButton);
        inputLayout = (LinearLayout)findViewById(R.id.inputLayout);
        mainRelativeLayout = (RelativeLayout)findViewById(R.id.mainRelativeLayout);
        patName = (EditText)findViewById(R.id.patName);
        rx1 = (EditText)findViewById(R.id.rx1);
        rx2 = (EditText)findViewById(R.id.rx2);
        rx3 = (EditText)findViewById(R.id.rx3);
        rg = (RadioGroup)findViewById(R.id.radGroup1);
        rb1 = (RadioButton)findViewById(R.id.radioButton1);
        rb2 = (RadioButton)findViewById(R.id.radioButton2);
        rb3 = (RadioButton)findViewById(R.id.radioButton3);
        pName = (TextView)findViewById(R.id.pharmName);
        
        submit.setOnClickListener(this);
        scanRxButton.setOnClickListener(this);
        typeRxButton.setOnClickListener(this);
        myProfileButton.setOnClickListener(this);
        patName.setOnTouchListener(this);
        rx1.setOnTouchListener(this);
        rx2.setOnTouchListener(this);
        if (rx3 != null)
        	rx3.setOnTouchListener(this);
        patName.addTextChangedListener(this);
        
        SharedPreferences settings = getSharedPreferences("distance", MODE_PRIVATE);
        File dPharm = getFileStreamPath("pharms.xml");
        multiStore = true;
        Boolean isDef = false;
		Boolean pickup = false;
		Boolean deliver = false;
		Boolean mail = false;
        editor = settings.edit();
        
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		AssetManager aManager=getResources().getAssets();
		InputStream inStream = null;
	    //Open the InputStream of the fs to read data from the asset
	    try{
	    	inStream = aManager.open("pharmProperties.xml");
	    }
	    catch(IOException e){}
	    
		try{ 
			db = dbf.newDocumentBuilder();
			// The chain settings are attributes on the root element of pharmProperties.xml. If the
			// asset failed to open, inStream is null, this parse throws, and the catch below
			// leaves multiStore true.
			NamedNodeMap nMap = db.parse(inStream).getFirstChild().getAttributes();
			multiStore = Boolean.valueOf(nMap.getNamedItem("Multistore").getNodeValue());
			chainKey = nMap.getNamedItem("chainKey").getNodeValue();
			// if it is a single store chain and an xml has not been created then create the xml
			if (!multiStore && !dPharm.exists()) {
				isDef = true;//set the default store to that one
				//create the default pharm
				String pNabp = nMap.getNamedItem("nabp").getNodeValue(); 
				String pN = nMap.getNamedItem("name").getNodeValue(); 
				String pA =nMap.getNamedItem("address").getNodeValue(); 
				String pC =nMap.getNamedItem("city").getNodeValue(); 
				String pS =nMap.getNamedItem("state").getNodeValue(); 
				String pZ =nMap.getNamedItem("zip").getNodeValue(); 
				// The asset carries no coordinates, so the single store is saved with "0" for
				// both.
				String pLat = "0";
				String pLon = "0";
				String pP = nMap.getNamedItem("phone").getNodeValue(); 
				
				pickup = Boolean.valueOf(nMap.getNamedItem("pickup").getNodeValue());
				deliver = Boolean.valueOf(nMap.getNamedItem("deliver").getNodeValue());
				mail = Boolean.valueOf(nMap.getNamedItem("mail").getNodeValue());
				
				defPharm = new pharmacy(pNabp, pN, pA, pC, pS, pZ, pP, pLat, pLon);
				defPharm.setIsDefault(isDef);
				defPharm.setPickup(pickup);
				defPharm.setDeliver(deliver);
				defPharm.setMail(mail);
				pharmacy[] tempArr = {defPharm};
				saveXml(tempArr);
				// The same "distance" preference file also holds lastUpdate, read in onResume.
				editor.putBoolean("multiStore", false);
			}// if not a single store, then save that information for the preferences files
			else {
				editor.putBoolean("multiStore", true);
			}
			editor.commit();
		}
		catch (Exception e) {}
		
	}
    @Override
    protected void onResume(){// this method is called whenever the app becomes active
    	super.onResume();
    	//get the pixel density of the phone
    	DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = Integer.toString(metrics.densityDpi);
		//determine the phone screen size
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
		sSize = Integer.toString(width) + " x " + Integer.toString(height);
		// Only these two exact pixel sizes count as a tablet, in either orientation. Tablets get
		// the tab box drawables elsewhere.
		if (sSize.equals("1280 x 800") || sSize.equals("800 x 1280"))
			isTablet =true;
		else
			isTablet = false;
		String pharmName ="";
		Boolean isDef = false;
		Boolean pickup = false;
		Boolean deliver = false;
		Boolean mail = false;
		//get the default pharmacy information so that we can display the correct info
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		File dPharm = getFileStreamPath("pharms.xml");
		defPharm = null;
		// The default pharmacy is read only when pharms.xml exists and holds one. The pharmacy
		// name stays empty otherwise, and the buttons then route to pharmList.
		if (dPharm.exists()) {// make sure we have pharmXml
	    	try{ 
				db = dbf.newDocumentBuilder();
				NodeList nList = db.parse(dPharm).getFirstChild().getChildNodes();
				for (int x = 0; x < nList.getLength(); x ++) {
					Node sNode = nList.item(x);
					if (sNode.getNodeType() == Node.ELEMENT_NODE) {
						NamedNodeMap nMap = sNode.getAttributes();
						Node iNode = nMap.getNamedItem("isDefault");
						//get the pharmacy and info with the isDefault attribute = true
						if (iNode.getNodeValue().equals("true")) {
							isDef = Boolean.valueOf(iNode.getNodeValue());
							String pNabp = nMap.getNamedItem("nabp").getNodeValue(); 
							String pN = nMap.getNamedItem("name").getNodeValue(); 
							String pA =nMap.getNamedItem("address").getNodeValue(); 
							String pC =nMap.getNamedItem("city").getNodeValue(); 
							String pS =nMap.getNamedItem("state").getNodeValue(); 
							String pZ =nMap.getNamedItem("zip").getNodeValue(); 
							String pLat = nMap.getNamedItem("latitude").getNodeValue();
							String pLon = nMap.getNamedItem("longitude").getNodeValue();
							String pP = nMap.getNamedItem("phone").getNodeValue(); 
							pickup = Boolean.valueOf(nMap.getNamedItem("pickup").getNodeValue());
							deliver = Boolean.valueOf(nMap.getNamedItem("deliver").getNodeValue());
							mail = Boolean.valueOf(nMap.getNamedItem("mail").getNodeValue());
							
							
							defPharm = new pharmacy(pNabp, pN, pA, pC, pS, pZ, pP, pLat, pLon);
							defPharm.setIsDefault(isDef);
							
						}
					}
				}
			}
			catch (Exception e) {}
			// The name and nabp are cleared first; nabp is reassigned just below, and pName is
			// refilled at the end of onResume.
			nabp = "";
			pName.setText("");
			if (defPharm != null) {// set the default pharm info
			nabp =  defPharm.nabp;
	    	pharmName = defPharm.name;
	    	defPharm.setPickup(pickup);
	    	if (pickup)
	    		rb1.setVisibility(View.VISIBLE);
	    	else
	    		rb1.setVisibility(View.GONE);
	    	defPharm.setDeliver(deliver);
	    	if (deliver)
	    		rb2.setVisibility(View.VISIBLE);
	    	else
	    		rb2.setVisibility(View.GONE);
	    	defPharm.setMail(mail);
	    	if (mail)
	    		rb3.setVisibility(View.VISIBLE);
	    	else
	    		rb3.setVisibility(View.GONE);
	    	// check the top display method
	    	if (rb1.getVisibility() == View.VISIBLE)
    			rg.check(R.id.radioButton1);
	    	else
		    	if (rb2.getVisibility() == View.VISIBLE)
	    			rg.check(R.id.radioButton2);
		    	else
		    		if (rb3.getVisibility() == View.VISIBLE)
		    			rg.check(R.id.radioButton3);
		    // see how many delivery methods we have. If we only have 1 then get rid of the radio group
	    	numMethods = 0;
	    	if (rb1.getVisibility() == View.VISIBLE)
	    		numMethods++;
	    	if (rb2.getVisibility() == View.VISIBLE)
	    		numMethods++;
	    	if (rb3.getVisibility() == View.VISIBLE)
	    		numMethods++;
	    	// With fewer than two methods the choice is fixed, so the group is hidden.
	    	// onActivityResult reads numMethods to skip the picker dialog 7.
	    	if (numMethods < 2)
	    		rg.setVisibility(View.GONE);
			}
		}
		// check for update
		SharedPreferences lUpdate = getSharedPreferences("distance", MODE_PRIVATE);
		String d = lUpdate.getString("lastUpdate", "");
		try {// used the lack of time parsing to make this work
			SimpleDateFormat dFormater = new SimpleDateFormat("yyyy/MM/dd");
			// Formatting and reparsing with a date-only pattern drops the time of day, so today is
			// midnight. The update check then fires at most once per calendar day, even though
			// lastUpdate is saved with Date.toString and read back through the Date(String)
			// constructor.
			Date today = dFormater.parse(dFormater.format(new Date()));// get todays date
			if (!d.equals("")) {
				// lastUpdate holds the text written by Date.toString below, and this constructor
				// parses it back.
				Date lastDate = new Date(d);
				if (today.after(lastDate)){// check for update
					if (isNetAvail()) {
						tType="update";
						Thread thread =  new Thread(this);// create a update thread
						thread.start();
						SharedPreferences.Editor editor = lUpdate.edit();
						// The date is written only when a network was available, so an offline
						// launch retries on the next resume.
						editor.putString("lastUpdate", today.toString());
						editor.commit();
					}
				}
			}
			else {// never been updated
				// An empty lastUpdate means no update has run yet, so one runs whenever a network
				// is available.
				if (isNetAvail()) {
					// create an update thread
					tType="update";
					Thread thread =  new Thread(this);
					thread.start();
					// save the update time
					SharedPreferences.Editor editor = lUpdate.edit();
					editor.putString("lastUpdate", today.toString());
					editor.commit();
				}
			}
		}
		catch (Exception e) {}
		// adjust text sizes and layout for specific screen sizes
		if (sSize.equals("320 x 480") && density.equals("160")) {
			// Longer names get smaller text on this screen. For example, 26 characters gives 23sp,
			// 29 gives 22sp and 31 gives 20sp. Names of 23 characters or fewer use 25sp.
			if (pharmName.length() > 23) {
				if (pharmName.length() > 24)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				if (pharmName.length() > 28)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				if (pharmName.length() > 30)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
			else
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,  
	                LinearLayout.LayoutParams.WRAP_CONTENT );
			params.setMargins(0, 5, 0, 0);
			rx1.setLayoutParams(params);
			rx2.setLayoutParams(params);
			rx3.setLayoutParams(params);
			// The third box is hidden on this screen size to fit the layout.
			rx3.setVisibility(View.GONE);
			rg.setLayoutParams(params);
			submit.setLayoutParams(params);
		}
		else if ((sSize.equals("240 x 320") && density.equals("120")) ||
				(sSize.equals("480 x 640") && density.equals("240"))) {
			// Same idea with tighter steps for these screens. For example, 24 characters gives
			// 23sp, 25 gives 21sp, 29 gives 18sp and 31 gives 17sp.
			if (pharmName.length() > 23) {
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				if (pharmName.length() > 24)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
				if (pharmName.length() > 28)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				if (pharmName.length() > 30)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			}
			else
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}
		else if (sSize.equals("240 x 400") && density.equals("120")) {
			if (pharmName.length() > 23) {
				if (pharmName.length() > 24)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
				if (pharmName.length() > 28)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				if (pharmName.length() > 30)
					pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
			else
				pName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
		}
		else
			if ((sSize.equals("640 x 960") && density.equals("320")) || // hide the third rx box on these sizes
				(sSize.equals("600 x 1024") && density.equals("240"))) {
				rx3.setVisibility(View.GONE);
			}
	    pName.setText(pharmName);
	    tManager=(TelephonyManager)super.getSystemService(TELEPHONY_SERVICE);		
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	//inflate the options menu
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {// get the item that was selected and act accordingly
    	switch (item.getItemId()) {
    	case R.id.pharm://pharmacy menu option
    		Intent intent1;
    		if (multiStore){
    			intent1 = new Intent(this, pharmList.class);
    			intent1.putExtra("chainKey", chainKey);
    		}
    		else {
    			intent1 = new Intent(this, PharmDetail.class);
    			intent1.putExtra("pharmacy", defPharm);
    		}
	    		
    		intent1.putExtra("multistore", multiStore);
	        startActivity(intent1);
	        break;
    	case R.id.pref://preferences menu option
	    	Intent intent = new Intent(this, Preferences.class);
	    	intent.putExtra("multistore", multiStore);
	        startActivity(intent);
	        break;
    	case R.id.login://My Profile menu option
    		if (pName.getText().toString().equals("")) {
    			Intent intent2 = new Intent(this, pharmList.class);
    			intent2.putExtra("chainKey", chainKey);
    			intent2.putExtra("multistore", multiStore);
	        	startActivity(intent2);
    		}
    		else {
	    		Intent intent2 = new Intent(this, Login.class);
	    		intent2.putExtra("multistore", multiStore);
	    		intent2.putExtra("pharm", defPharm);
		        startActivity(intent2);
    		}
	        break;
    	default:    	 
	        return super.onOptionsItemSelected(item);
    	}
	    
        return true;
    }

	@Override
	public void onClick(View v) {// Button click handler
		// The boxes are looked up again on each click before their text is read.
		rx1 = (EditText)findViewById(R.id.rx1);
		rx2 = (EditText)findViewById(R.id.rx2);
        rx3 = (EditText)findViewById(R.id.rx3);
		switch (v.getId()) {
		case R.id.scanButton:
			if (pName.getText().toString().equals("")) {
    			Intent intent1 = new Intent(this, pharmList.class);
    			intent1.putExtra("chainKey", chainKey);
    			intent1.putExtra("multistore", multiStore);
	        	startActivity(intent1);
    		}
			else {
				Intent scanIntent = new Intent(this, scanRx.class);
			    startActivityForResult(scanIntent, 1);
			}
			break;
		case R.id.typeRxButton:
			typeRxButton.setVisibility(View.GONE);
			myProfileButton.setVisibility(View.GONE);
			scanRxButton.setImageResource(R.drawable.scanrxbottle_sm);
			inputLayout.setVisibility(View.VISIBLE);
			
			break;
		case R.id.myProfileButton:
			if (pName.getText().toString().equals("")) {
    			Intent intent1 = new Intent(this, pharmList.class);
    			intent1.putExtra("chainKey", chainKey);
    			intent1.putExtra("multistore", multiStore);
	        	startActivity(intent1);
    		}
			else {
				Intent intent2 = new Intent(this, Login.class);
				intent2.putExtra("multistore", multiStore);
				intent2.putExtra("pharm", defPharm);
		        startActivity(intent2);
			}
			break;
		case R.id.submit: // submit the rx
			// Leftover status text is cleared before sending so it is never sent as an Rx number.
			if (rx1.getText().toString().equals("Success!") || rx1.getText().toString().equals("Invalid Name/Rx") ||
					rx1.getText().toString().equals("Already in Queue") || rx1.getText().toString().equals("No Refills Remain") ||
					rx1.getText().toString().equals("Expired")) {
				rx1.setText("");
				if (isTablet)
					rx1.setBackgroundResource(R.drawable.box_normaltab);
				else
					rx1.setBackgroundResource(R.drawable.box_normal2x);
				rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			if (rx2.getText().toString().equals("Success!") || rx2.getText().toString().equals("Invalid Name/Rx") ||
					rx2.getText().toString().equals("Already in Queue") || rx2.getText().toString().equals("No Refills Remain") ||
					rx2.getText().toString().equals("Expired")) {
				rx2.setText("");
				if (isTablet)
					rx2.setBackgroundResource(R.drawable.box_normaltab);
				else
					rx2.setBackgroundResource(R.drawable.box_normal2x);
				rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			if (rx3.getText().toString().equals("Success!") || rx3.getText().toString().equals("Invalid Name/Rx") ||
					rx3.getText().toString().equals("Already in Queue") || rx3.getText().toString().equals("No Refills Remain") ||
					rx3.getText().toString().equals("Expired")) {
				rx3.setText("");
				if (isTablet)
					rx3.setBackgroundResource(R.drawable.box_normaltab);
				else
					rx3.setBackgroundResource(R.drawable.box_normal2x);
				rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			if (isNetAvail()) {
				// A send needs a patient name and at least one number. Otherwise nothing happens
				// and no dialog is shown.
				if (patName.getText().length() > 0 && (rx1.getText().length() > 0 || rx2.getText().length() > 0 || rx3.getText().length() > 0)) {
					tType="sendRx";
					// The notes dialog starts the send. Its Ok button reads tType to pick the
					// typed or scanned path.
					showDialog(3);
				}
					
			}
			else {
				showDialog(2); // no internet connection
			}
			break;
		}
		
	}
	
	
	public String executeHttpGet() throws Exception { // This is the code that sends the users prescriptions to the pharmacy and gets info back
		// We initialize the buffered reader with null, create the http client, and the http get request
		BufferedReader in = null;
		String scode = "";
		// The delivery code is the first letter of the checked radio button's text. "N" is sent
		// when no button is checked, which happens when all three options are hidden.
		RadioButton rb = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
		if (rb!= null)
			scode = rb.getText().toString().substring(0,1);
		else
			scode = "N";
		String line = "";
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();

			//get the URL, and get the response
			String sUrl;
			// changeD selects the resend form. It sends the numbers saved in changeDateRx with the
			// %5E2 marker instead of the current box text with %5E1.
			if (changeD) {
				// Without this step, concatenating a null slot would put the text "null" into the
				// URL.
				for (int x = 0; x < 3; x++) // make sure that the string was not null when passed in
					if (changeDateRx[x] == null)
						changeDateRx[x] = "";
				// The patient name and the device id appear both as query parameters and inside
				// the d field. The typed name and note are encoded, so that &, # and % stay inside
				// their fields.
				sUrl = "https://pharmacy-gateway.example/sdiphone?u=" + encode(patName.getText().toString()) + "&s=" + tManager.getDeviceId() +
				"&n=" + nabp + "&d=b" + escPipe + tManager.getDeviceId() + escPipe + encode(patName.getText().toString()) + escPipe + changeDateRx[0] + "%5E2" + escPipe +
				changeDateRx[1] + escPipe + changeDateRx[2] + escPipe + escPipe + escPipe + escHash + encode(note) + escPipe + scode + "~";
			}
			else {
				sUrl = "https://pharmacy-gateway.example/sdiphone?u=" + encode(patName.getText().toString()) + "&s=" + tManager.getDeviceId() +
				"&n=" + nabp + "&d=b" + escPipe + tManager.getDeviceId() + escPipe + encode(patName.getText().toString()) + escPipe + rx1.getText().toString() + "%5E1" + escPipe +
				rx2.getText().toString() + escPipe + rx3.getText().toString() + escPipe + escPipe + escPipe + escHash + encode(note) + escPipe + scode + "~";
			}
			// Runs of whitespace left in the other fields become %20 so the URI constructor accepts
			// them; the typed name and note are already encoded.
			sUrl = sUrl.replaceAll("\\s+","%20");
			request.setURI(new URI(sUrl));
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			line = in.readLine();
			in.close();
		}
		finally {
			if (in !=null) {
				try{
					in.close();
				}
				catch (IOException e) {
					{
						e.printStackTrace();
					}
				}
			}
		}
		return line;
	}

	public String executeHttpGetScan() throws Exception {// this is the code that sends the scanned RX back
		BufferedReader in = null;
		RadioButton rb = (RadioButton)findViewById(rg.getCheckedRadioButtonId());
		// dMeth comes from the radio group only when dialog 7 did not ask for it.
		if (numMethods < 2) {
			if (rb!= null)
				dMeth = rb.getText().toString().substring(0,1);
			else
				dMeth = "N";
		}
		String line = "";
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			String sUrl;
			if (changeD)
				sUrl = "https://pharmacy-gateway.example/sdiphone?u=" + tManager.getDeviceId() + "&s=" + tManager.getDeviceId() +
				"&n=" + nabp + "&d=B" + escPipe + tManager.getDeviceId() + escPipe + scannedRx + "%5E2" + escPipe + escHash + encode(note) + escPipe + dMeth.substring(0,1) + "~";
			else
				sUrl = "https://pharmacy-gateway.example/sdiphone?u=" + tManager.getDeviceId() + "&s=" + tManager.getDeviceId() +
				"&n=" + nabp + "&d=B" + escPipe + tManager.getDeviceId() + escPipe + scannedRx + "%5E1" + escPipe + escHash + encode(note) + escPipe + dMeth.substring(0,1) + "~";
			sUrl = sUrl.replaceAll("\\s+","%20");
			request.setURI(new URI(sUrl));
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			line = in.readLine();
			in.close();
		}
		finally {
			if (in !=null) {
				try{
					in.close();
				}
				catch (IOException e) {
					{
						e.printStackTrace();
					}
				}
			}
		}
		return line;
	}

	/**
	 * A typed value for the query: runs of whitespace become one space, then it is percent-encoded.
	 * For example, "Ann  Lee & co" becomes "Ann%20Lee%20%26%20co".
	 */
	private String encode(String value) {
		return Uri.encode(value.replaceAll("\\s+", " "));
	}

	public String executeHttpGetUpdate() throws Exception {// send all the installed pharmacies and get the pharmacy info
		String sUrl = "https://pharmacy-gateway.example/usiphone?n=" +nabps;
		String line = "";
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			// In the update URL, whitespace is removed rather than encoded, since nabps should
			// hold only ids and tildes.
			sUrl = sUrl.replaceAll("\\s+","");
			request.setURI(new URI(sUrl));
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			line = in.readLine();
			in.close();
		}
		catch (Exception e) {}
		return line;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (v.getId()){
		case R.id.patName://set patient name
			patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			break;
		case R.id.rx1:// set rx1
			// Touching a box that shows a status message clears it so a new number can be typed.
			// Returning false lets the normal touch handling still place focus and the cursor.
			if (rx1.getText().toString().equals("Success!") || 
					rx1.getText().toString().equals("Invalid Name/Rx") ||  
					rx1.getText().toString().equals("Already in Queue") || 
					rx1.getText().toString().equals("No Refills Remain") ||
					rx1.getText().toString().equals("Expired") ) {
				rx1.setText("");
				if (isTablet)// depending on the size of the screen, adjust the background
					rx1.setBackgroundResource(R.drawable.box_normaltab);
				else 
					rx1.setBackgroundResource(R.drawable.box_normal2x);
				rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			break;
		case R.id.rx2:// set rx2
			if (rx2.getText().toString().equals("Success!") || 
					rx2.getText().toString().equals("Invalid Name/Rx") || 
					rx2.getText().toString().equals("Already in Queue") || 
					rx2.getText().toString().equals("No Refills Remain") ||
					rx2.getText().toString().equals("Expired") ) {
				rx2.setText("");
				if (isTablet) // adjust the background depending on screen size
					rx2.setBackgroundResource(R.drawable.box_normaltab);
				else
					rx2.setBackgroundResource(R.drawable.box_normal2x);
				rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			break;
		case R.id.rx3:// set rx3
			if (rx3.getText().toString().equals("Success!") || 
					rx3.getText().toString().equals("Invalid Name/Rx") || 
					rx3.getText().toString().equals("Already in Queue") || 
					rx3.getText().toString().equals("No Refills Remain") ||
					rx3.getText().toString().equals("Expired") ) {
				rx3.setText("");
				if (isTablet)
					rx3.setBackgroundResource(R.drawable.box_normaltab);
				else
					rx3.setBackgroundResource(R.drawable.box_normal2x);
				rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
			}
			break;
		}
		return false;
	}
	@Override
	public void afterTextChanged(Editable s) {// required by TextWatcher
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//if a letter is being enetered check to see if we need to make it any smaller, if the name
		//inputted is too long compared to the EditText, then set its textSize
		if (patName.getText().length() > 8) {
			patName.setTextSize(40);
			if (patName.getText().length() > 11) {
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
			}
			if (patName.getText().length() > 13) {
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
			}
			if (patName.getText().length() > 15) {
				patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}
		}
		else
			patName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 45);
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	/**
	 * showDialog builds each id once and reuses it afterwards, so the handler removes dialogs 8, 9
	 * and 10 before each refill reply: their texts are built from expRx, inQueRx and the counters.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {// build the required alerts
		Dialog mainDialog = null;
		if (id ==0) {
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Sending Information");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Sending The Refill Request To Your Pharmacy");
			pDialog.show();
			mainDialog = pDialog;
		}
		else
			if (id ==1) {
				AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
				aBuilder.setTitle("Sorry!!!");
				aBuilder.setIcon(R.drawable.wifi);
				aBuilder.setMessage("There Was An Error Connecting To Your Pharmacy.\n\nPlease Try Again In A Few Minutes.");
				aBuilder.setCancelable(false);
				aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	 				public void onClick(DialogInterface dialog, int which) {
	 					nDialog.dismiss();
	 				}
				});
				nDialog = aBuilder.create();
				mainDialog = nDialog;
			}
			else {
				if (id ==2) {
					AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
					aBuilder.setTitle("Sorry!!!");
					aBuilder.setIcon(R.drawable.wifi);
					aBuilder.setMessage("You Are Not Connected To The Internet.");
					aBuilder.setCancelable(false);
					aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		 				public void onClick(DialogInterface dialog, int which) {
		 					nDialog.dismiss();
		 				}
					});
					nDialog = aBuilder.create();
					mainDialog = nDialog;
				}
				else {
					if (id ==3) {
						AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
						aBuilder.setTitle("Notes");
						aBuilder.setMessage("If You Have Any Notes For The Pharmacy, Add Them Below.");
						final EditText notes = new EditText(this);
						aBuilder.setView(notes);	
						aBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			 				public void onClick(DialogInterface dialog, int which) {
			 					// The note is saved into the field that both URL builders append,
			 					// then the box is cleared for next time.
			 					note = notes.getText().toString();
			 					notes.setText("");
								if (tType.equals("sendRx")) {
									// A typed send from the notes dialog is always a first send,
									// never the date-change resend.
									changeD = false;
									sendRxs();
								}
			 					else {
			 						if (tType.equals("sendScannedRx")) {
			 							sendScannedRx();
			 						}
			 					}
			 				}
						});
						nDialog = aBuilder.create();
						mainDialog = nDialog;
					}
					else {
						if (id ==4) {
							AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
							aBuilder.setTitle("Success!");
							aBuilder.setIcon(R.drawable.wifi);
							aBuilder.setMessage("Your refill request was successfully received by the pharmacy.");
							aBuilder.setCancelable(false);
							aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				 				public void onClick(DialogInterface dialog, int which) {
				 					nDialog.dismiss();
				 				}
							});
							nDialog = aBuilder.create();
							mainDialog = nDialog;
						}
						else {
							if (id ==5) {
								AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
								aBuilder.setTitle("Sorry!");
								aBuilder.setIcon(R.drawable.wifi);
								aBuilder.setMessage("There was a problem verifying your Rx number.");
								aBuilder.setCancelable(false);
								aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					 				public void onClick(DialogInterface dialog, int which) {
					 					nDialog.dismiss();
					 				}
								});
								nDialog = aBuilder.create();
								mainDialog = nDialog;
							}
							else {
								if (id ==6) {
									AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
									aBuilder.setTitle("Sorry!!!");
									aBuilder.setIcon(R.drawable.wifi);
									aBuilder.setMessage("You Are Not Connected To The Internet.");
									aBuilder.setCancelable(false);
									aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						 				public void onClick(DialogInterface dialog, int which) {
						 					nDialog.dismiss();
						 				}
									});
									nDialog = aBuilder.create();
									mainDialog = nDialog;
								}
								else {
									if (id ==7) {// build the dialog if they have more than one delivery type
										AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
										aBuilder.setTitle("Please select");
										ArrayList<String> dMethods = new ArrayList<String>();
										if (defPharm.pickup)
											dMethods.add("Pickup");
										if (defPharm.deliver)
											dMethods.add("Deliver");
										if (defPharm.mail)
											dMethods.add("Mail");
										final CharSequence[] delMethods = new CharSequence[dMethods.size()];// fill a char set with all the delivery types from defPharm
										for (int x = 0; x < dMethods.size();x++)
											delMethods[x] = dMethods.get(x);
										aBuilder.setItems(delMethods, new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int item) {
										    	// The chosen item is recorded, and the notes dialog
										    	// follows so the send proceeds as in the
										    	// single-method case.
										    	dMeth = (String)delMethods[item];
										    	nDialog.dismiss();
										    	showDialog(3);
										    }
										});
										nDialog = aBuilder.create();
										mainDialog = nDialog;
									}
									else {
										if (id ==8) {// create this message if it has a prescription that needs to be delayed
											String msg;
											if (tType.equals("sendScannedRx"))// if it is only a single RX, then use this
												msg = "The prescription is already queued to be filled on another date.\n\nWould you like it filled today?";
											else
												//if they are typing in rx numbers, then we use this one
												msg = "The prescription(s) below are already queued to be filled on another date.\n\nWould you like them filled today?";
											// add in all the rxs that are queued
											for (int x = 0; x < qNum; x++)
												msg = msg + "\n\n" + inQueRx[x];
											AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
											aBuilder.setTitle("");
											aBuilder.setMessage(msg);
											aBuilder.setCancelable(false);
											aBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								 				public void onClick(DialogInterface dialog, int which) {
								 					// The scanned type is kept so run() still takes the
								 					// scan path. Anything else is set to the typed send.
								 					if (!tType.equals("sendScannedRx"))// if it isn't a scanned rx, send the typed rxs
								 						tType="sendRx";
								 					// if they tell it to change the delivery dates of the RX then we send them
								 					changeD = true;
								 					sendRxs();
								 				}
											});
											aBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
								 				public void onClick(DialogInterface dialog, int which) {
								 					nDialog.dismiss();
								 				}
											});
											nDialog = aBuilder.create();
											mainDialog = nDialog;
										}
										else {
											if (id ==9) {
												String msg = "The prescription(s) below have expired or have no refills remaining.\n\n" +
														"Please note that the pharmacy will have to contact your doctor to authorize additional " +
														"refills and this may require extra time.";
												for (int x = 0; x < expNum; x++)
													msg = msg + "\n\n" + expRx[x];
												AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
												aBuilder.setTitle("");
												aBuilder.setIcon(R.drawable.wifi);
												aBuilder.setMessage(msg);
												aBuilder.setCancelable(false);
												aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									 				public void onClick(DialogInterface dialog, int which) {
									 					nDialog.dismiss();
									 					if (qNum > 0)
									 						showDialog(8);
									 				}
												});
												nDialog = aBuilder.create();
												mainDialog = nDialog;
											} 
											else {
												if (id ==10) {
													String msg = "";
													if (noFillNum > 0)
														msg = "The prescription has no refills remaining.\n\n" +
														"Please note that the pharmacy will have to contact your doctor to authorize additional " +
														"refills and this may require extra time.";
													else
														if (expNum > 0)
															msg = "The prescription has expired.\n\n" + 
															"Please note that the pharmacy will have to contact your doctor to authorize additional " +
															"refills and this may require extra time.";
													AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
													aBuilder.setTitle("");
													aBuilder.setIcon(R.drawable.wifi);
													aBuilder.setMessage(msg);
													aBuilder.setCancelable(false);
													aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										 				public void onClick(DialogInterface dialog, int which) {
										 					// Clearing tType ends the scanned-send flow.
										 					tType = "";
										 					nDialog.dismiss();
										 				}
													});
													nDialog = aBuilder.create();
													mainDialog = nDialog;

												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		return mainDialog;
	}
	@Override
	public void run() {// the main threads code, right now to direct the program which tasks to run
		// tType is shared between the UI thread and this worker, so it is read once to choose the
		// task, and the message to the handler says which task finished.
		String task = tType;
		if (task.equals("update")) {
			File dPharm = getFileStreamPath("pharms.xml");
			if (dPharm.exists()) {// make sure the file exists
		    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db;
				try {
					db = dbf.newDocumentBuilder();
					NodeList nList = db.parse(dPharm).getFirstChild().getChildNodes();
					nabps = "";
					// loop through all the pharms in the file
					for (int x = 0; x < nList.getLength(); x ++) {
						Node sNode = nList.item(x);
						if (sNode.getNodeType() == Node.ELEMENT_NODE) {
							NamedNodeMap nMap = sNode.getAttributes();
							Node iNode = nMap.getNamedItem("isDefault");
							// if it is the default pharmacy, grab the info
							if (iNode.getNodeValue().equals("true")) {
								String isDef = iNode.getNodeValue();
								String pNabp = nMap.getNamedItem("nabp").getNodeValue(); 
								String pN = nMap.getNamedItem("name").getNodeValue(); 
								String pA =nMap.getNamedItem("address").getNodeValue(); 
								String pC =nMap.getNamedItem("city").getNodeValue(); 
								String pS =nMap.getNamedItem("state").getNodeValue(); 
								String pZ =nMap.getNamedItem("zip").getNodeValue(); 
								String pLat = nMap.getNamedItem("latitude").getNodeValue();
								String pLon = nMap.getNamedItem("longitude").getNodeValue();
								String pP = nMap.getNamedItem("phone").getNodeValue(); 
								pharmacy p1 = new pharmacy(pNabp, pN, pA, pC, pS, pZ, pP, pLat, pLon);
								p1.setIsDefault(Boolean.valueOf(isDef));
								// dialog 7 lists the default pharmacy's delivery methods
								p1.setPickup(Boolean.valueOf(nMap.getNamedItem("pickup").getNodeValue()));
								p1.setDeliver(Boolean.valueOf(nMap.getNamedItem("deliver").getNodeValue()));
								p1.setMail(Boolean.valueOf(nMap.getNamedItem("mail").getNodeValue()));
								defPharm = p1;
								// nabps is a tilde-terminated list of every stored store. Two
								// stores A and B give "A~B~".
								nabps+=(pNabp + "~");// add the nabp to the list of nabps to get new info about
							}
							else {// if it isn't default, add the nabp to the list of nabps to get new info about
								iNode= nMap.getNamedItem("nabp");
								nabps+=(iNode.getNodeValue() + "~");
							}
						}
					}
					// get the new data into string (if we have a connection
					String newList = executeHttpGetUpdate();
					// The text "no store found" means the stored list is left untouched.
					if (!newList.equals("no store found")) {// if there is at least one store still in this chain with the pharmacy we are asking for
						
						String[] pharms = newList.split("~");//split the list
						pharmArray = new pharmacy[pharms.length];//creathe pharm list
						// fill the list with pharmacies from the server
						for (int x = 0; x < pharms.length; x++) {
							
							String[] pInfo = pharms[x].split("\\|");
							// Each server record is pipe-separated. The first nine fields go
							// straight into the constructor, and field 9 is a letter set where p,
							// d and m switch on pickup, deliver and mail. For example, "pm" gives
							// pickup and mail but not deliver.
							pharmacy p1 = new pharmacy(pInfo[0], pInfo[1], pInfo[2], pInfo[3], pInfo[4], pInfo[5], pInfo[6], pInfo[7], pInfo[8]);
							//set the deliver method info
							if (pInfo[9].contains("p"))
								p1.setPickup(true);
							if (pInfo[9].contains("d"))
								p1.setDeliver(true);
							if (pInfo[9].contains("m"))
								p1.setMail(true);
							// The default flag comes only from the stored default pharmacy,
							// matched by nabp. Every other record, and every record of a list
							// with no default, keeps the constructor's default flag.
							if (defPharm != null && p1.nabp.equals(defPharm.nabp)) {
								p1.setIsDefault(defPharm.isDefault);
							}
							pharmArray[x] = p1;
						}
						// The whole list from the server replaces pharms.xml, so stores missing
						// from the reply are dropped from the file.
						saveXml(pharmArray);// save the new list
					}
				}
				catch (Exception e) {}
			}
		}
		else
			if (task.equals("sendRx")) {// send rx data and get the info that is returned from the server
				String rData = "";
				try{
					rData = executeHttpGet();
				}
				catch(Exception e){
					e.printStackTrace();// handle the exception
				}
				// The response is one pipe-separated line. For typed numbers, fields 0 to 2 are
				// the results for rx1 to rx3, in box order. An empty reply has no line.
				returnVals = (rData == null ? "" : rData).split("\\|");
			}
			else {// send the barcode that was scanned, and process the responses
				if (task.equals("sendScannedRx")) {
					String rData = "";
					try{
						rData = executeHttpGetScan();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					returnVals = (rData == null ? "" : rData).split("\\|");
				}
			}
		// Sent for every task, including update, so the handler always gets a chance to reset
		// tType.
		handler.sendMessage(handler.obtainMessage(0, task));
		
	}
	/**
	 * This Handler is built when the Activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread. That is why the worker in run() only posts a message here and never
	 * touches views itself.
	 */
	private Handler handler = new Handler() {// handle the response from the server
		  @Override
		  public void handleMessage(Message msg) {
			  // Update results are not checked. A finished update clears tType unless a send has
			  // taken it over meanwhile.
			  if (msg.obj.equals("update")) {// it assumes it updated successfully
				  if (tType.equals("update"))
					  tType="";
			  }
			  else {// if it is an rx post from the typed rx numbers
				  removeDialog(8);
				  removeDialog(9);
				  removeDialog(10);
				  if (msg.obj.equals("sendRx")) {
					  tType ="";// reset the type flag
					  // if it has no data for us, or the send failed and there are not three results,
					  // then send an alert that there was a problem
					  if (returnVals[0].equals("**NODATA~~") || returnVals.length < 3) {
						  pDialog.dismiss();
						  showDialog(1);
					  }
					  else { // we have data process it
						expNum=0;
						qNum = 0;
						noFillNum = 0;
						// Each array holds three slots, one per input box. With at most three
						// boxes, expNum, qNum and noFillNum can never pass 3.
						expRx = new String[3];
						noFills = new String[3];
						inQueRx = new String[3];
						inQueDate = new String[3];
						changeDateRx = new String[3];
						// rx1
						if (returnVals[0].equals("1") && rx1.getText().length() > 0) {
							rx1.setText("Success!");
						}
						else {// 1 is the only success value, anything else is handled as a failure
							if (rx1.getText().length() > 0) {
								rx1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
								// Every non-success box with text is recorded here, whatever its
								// code. If the user answers Yes in dialog 8, executeHttpGet
								// resends exactly these numbers with changeD set. Empty boxes
								// leave a null slot, which is blanked before the URL is built.
								changeDateRx[0] = rx1.getText().toString();// there was an error. (invalid number for ex.) and we need to change the input box to say Invalid Name/Rx
								// Only the first character of each server field is the status
								// code. For code 2, the rest of the field after that character is
								// kept as the queued date, so "2" followed by a date fills inQueRx
								// and inQueDate at the same index qNum.
								if (returnVals[0].substring(0,1).equals("2")){// if they already have an Rx queued then set the value and increase the counter to let the user know that it is already queued
									inQueRx[qNum] = rx1.getText().toString();
									inQueDate[qNum] = returnVals[0].substring(1);
									qNum++;
									rx1.setText("Already in Queue");
								}
								else {
									if (returnVals[0].substring(0,1).equals("3")) {
										expRx[expNum] = rx1.getText().toString();
										expNum++;
										rx1.setText("Expired");
									}
									else {
										if (returnVals[0].substring(0,1).equals("4")) {
											expRx[expNum] = rx1.getText().toString();
											expNum++;
											rx1.setText("No Refills Remain");
										}
										else {
											if (isTablet)
												rx1.setBackgroundResource(R.drawable.box_failtab);
											else
												rx1.setBackgroundResource(R.drawable.box_fail2x);
											rx1.setText("Invalid Name/Rx");
										}
									}
								}
							}
						}
						// rx2
						if (returnVals[1].equals("1") && rx2.getText().length() > 0) {
							rx2.setText("Success!");
						}
						else {
							if (rx2.getText().length() > 0) {
								rx2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
								changeDateRx[1] = rx2.getText().toString();
								if (returnVals[1].substring(0,1).equals("2")){
									inQueRx[qNum] = rx2.getText().toString();
									inQueDate[qNum] = returnVals[1].substring(1);
									qNum++;
									rx2.setText("Already in Queue");
								}
								else {
									if (returnVals[1].substring(0,1).equals("3")) {
										expRx[expNum] = rx2.getText().toString();
										expNum++;
										rx2.setText("Expired");
									}
									else {
										if (returnVals[1].substring(0,1).equals("4")) {
											expRx[expNum] = rx2.getText().toString();
											expNum++;
											rx2.setText("No Refills Remain");
										}
										else {
											if (isTablet)
												rx2.setBackgroundResource(R.drawable.box_failtab);
											else
												rx2.setBackgroundResource(R.drawable.box_fail2x);
											rx2.setText("Invalid Name/Rx");
										}
									}
								}
							}
						}
						// rx3
						if (returnVals[2].equals("1") && rx3.getText().length() > 0) {
							rx3.setText("Success!");
						}
						else {
							if (rx3.getText().length() > 0) {
								rx3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
								changeDateRx[2] = rx3.getText().toString();
								if (returnVals[2].substring(0,1).equals("2")){
									inQueRx[qNum] = rx3.getText().toString();
									inQueDate[qNum] = returnVals[2].substring(1);
									qNum++;
									rx3.setText("Already in Queue");
								}
								else {
									if (returnVals[2].substring(0,1).equals("3")) {
										expRx[expNum] = rx3.getText().toString();
										expNum++;
										rx3.setText("Expired");
									}
									else {
										if (returnVals[2].substring(0,1).equals("4")) {
											expRx[expNum] = rx3.getText().toString();
											expNum++;
											rx3.setText("No Refills Remain");
										}
										else {
											if (isTablet)
												rx3.setBackgroundResource(R.drawable.box_failtab);
											else
												rx3.setBackgroundResource(R.drawable.box_fail2x);
											rx3.setText("Invalid Name/Rx");
										}
									}
								}
							}
						}
						// The order matters. Dialog 9 goes first, and its Ok button opens dialog 8
						// when qNum > 0, so a mix of expired and queued numbers shows both in
						// turn. On a resend (changeD true), dialog 9 is skipped and only the queue
						// prompt can appear.
						if (expNum > 0 && !changeD) // if there was an expired rx, ask about it. If changeD is true (if they select yes) then don't ask about the expried rx (it already said they can't fil them)
							showDialog(9);
						else
							if (qNum > 0)
								showDialog(8);
						pDialog.dismiss();
					}
				}else {
					//if the task is sendScannedRx
					if (msg.obj.equals("sendScannedRx")) {
						//reset all the arrays and counters
						expNum = 0;
						qNum = 0;
						noFillNum = 0;
						expRx = new String[3];
						noFills = new String[3];
						inQueRx = new String[3];
						inQueDate = new String[3];
						changeDateRx = new String[3];
						// For a scan, field 0 holds the single result. The codes are matched
						// exactly as 1, 3 and 4, while 2 only needs to be the leading character.
						pDialog.dismiss();
						// if the result is 1 (returnVals[] stores the result not the same as the rx input method)
						if (returnVals[0].equals("1")) {
							tType="";
							showDialog(4);
						}
						else
							// if the rx falls into the 3 category
							if (returnVals[0].equals("3")) {
								// These set only the counters that dialog 10 checks. noFillNum is
								// tested before expNum there, so a "no refills" message takes
								// priority.
								expRx[0] = scannedRx;
								expNum = 1;
								showDialog(10);
							}
							else 
								if (returnVals[0].equals("4")) {// 4 category
									noFills[0] = scannedRx;
									noFillNum = 1;
									showDialog(10);
								}
								else {
									if (returnVals[0].startsWith("2")) {// 2 category
										inQueRx[0] = scannedRx;
										inQueDate[0] = returnVals[0].substring(1);
										showDialog(8);
									}
									else // anything else is a failure
										showDialog(5); 
								}
					}
				}
			  }
		  }
		};

		private void saveXml(pharmacy[] pharmArr) {
			File dPharm = getFileStreamPath("pharms.xml");
			OutputStream oStream = null;
			try {
				// FileOutputStream truncates an existing file, so the whole list is rewritten each
				// time.
				oStream = new FileOutputStream(dPharm);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try{
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(oStream, "UTF-8");
				// The document is declared standalone, and the root pharmacies element holds one
				// pharmacy element per array entry.
				serializer.startDocument(null, true);
				serializer.startTag(null, "pharmacies");
				for (int x = 0; x < pharmArr.length; x++) {
					
					pharmacy p1 = pharmArr[x];
					serializer.startTag(null, "pharmacy");
					serializer.attribute(null, "nabp", p1.nabp);
					serializer.attribute(null, "name", p1.name);
					serializer.attribute(null, "address", p1.address);
					serializer.attribute(null, "city", p1.city);
					serializer.attribute(null, "state", p1.state);
					serializer.attribute(null, "zip", p1.zip);
					serializer.attribute(null, "phone", p1.phone);
					serializer.attribute(null, "latitude", p1.latitude);
					serializer.attribute(null, "longitude", p1.longitude);
					// Booleans are written with toString, so readers compare against "true" and
					// use Boolean.valueOf.
					serializer.attribute(null, "isDefault", p1.isDefault.toString());
					serializer.attribute(null, "pickup", p1.pickup.toString());
					serializer.attribute(null, "deliver", p1.deliver.toString());
					serializer.attribute(null, "mail", p1.mail.toString());
					serializer.endTag(null, "pharmacy");
				}
				serializer.endTag(null, "pharmacies");
				serializer.endDocument();
				serializer.flush();
				oStream.close();
			}
			catch (Exception e) {
				try {// close the stream of a failed write too
					oStream.close();
				}
				catch (Exception e2) {}
			}
		}
		/**
		 * isConnectedOrConnecting also returns true while a link is still being set up, so a
		 * request can start before the network is usable.
		 */
		private boolean isNetAvail() {// try to see if we have a phone signal or wifi
			boolean result = false;
			ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cManager.getActiveNetworkInfo();
			if (netInfo != null)
				result = netInfo.isConnectedOrConnecting();
			return result;
		}
		/**
		 * An empty pharmacy name means no default is set, so the user is sent to pick a pharmacy
		 * first. Otherwise the progress dialog is shown before the worker starts, and the handler
		 * dismisses it.
		 */
		private void sendRxs() {
			// send rx numbers
			if (pName.getText().toString().equals("")) {
				Intent intent1 = new Intent(this, pharmList.class);
				intent1.putExtra("chainKey", chainKey);
    			intent1.putExtra("multistore", multiStore);
	        	startActivity(intent1);
    		}
			else {
				if (isNetAvail()) {
					showDialog(0);
					Thread thread =  new Thread(this);
					thread.start();
				}
				else
					showDialog(6);
			}
		}
		private void sendScannedRx() {
			// send scanned rx
			if (pName.getText().toString().equals("")) {
				Intent intent1 = new Intent(this, pharmList.class);
				intent1.putExtra("chainKey", chainKey);
    			intent1.putExtra("multistore", multiStore);
	        	startActivity(intent1);
    		}
			else{
				if (isNetAvail()) {
					showDialog(0);
					Thread thread =  new Thread(this);
					thread.start();
				}
				else
					showDialog(6);
			}
		}
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {// handle scan results
	        // Only the scan activity is started for a result here, with request code 1, so
	        // requestCode is not checked.
	        if (resultCode == RESULT_OK) {
	            // BarcodeResult array data is returned in the activity result for user convenience
	            ArrayList<BarcodeResult> barcodes = data.getParcelableArrayListExtra("com.ebay.redlasersdk.results");
	            if (barcodes != null && barcodes.size() > 0) {
	            	typeRxButton.setVisibility(View.VISIBLE);
					scanRxButton.setImageResource(R.drawable.scanrxbottle);
					inputLayout.setVisibility(View.GONE);
	                tType = "sendScannedRx";
	                BarcodeResult barcode = barcodes.get(0);
	                // For example, "RX 12-345678-9" becomes "1234567".
	                scannedRx = barcode.barcodeString;// keep only the digits, at most 7 of them
	                String tempStr = "";
	                char[] rxArray = scannedRx.toCharArray();
	                for (int x = 0; x < rxArray.length; x++)
	                	if (Character.isDigit(rxArray[x]))
	                		tempStr+=rxArray[x];
	                scannedRx = tempStr;
	                if (tempStr.length() > 7)
	                	scannedRx = scannedRx.substring(0, 7);
	                changeD = false;
	                // With one or no delivery method, nothing needs choosing, so the notes dialog
	                // opens directly. Otherwise the picker dialog 7 comes first.
	                if (numMethods < 2) // go ahead and send the rx. It won't need a dialog since there is only one way to deliver it
	                	showDialog(3);
	                else
	                	showDialog(7);
	            }
	        }
	    }

}
