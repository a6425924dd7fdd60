/*
 * Lets the user edit a search distance and an email flag, reset both, or refresh the locally
 * stored pharmacy list from a web service. Both settings live in the shared preferences file named
 * "distance" and are written back whenever the screen stops. A refresh runs on a background
 * thread. run reads pharms.xml, builds a tilde-joined list of nabp values, fetches one line of
 * records through executeHttpGet and rewrites pharms.xml through saveXml, keeping the default
 * pharmacy by nabp. The handler then closes the progress dialog and the screen on the UI thread.
 */
package net.belvotia.auburn_rx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class Preferences extends Activity implements View.OnClickListener, Runnable{
	private ImageButton removeB, updateB;
	private EditText dist;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Rebuilt by run from the server reply, one entry per record, then passed to saveXml.
	 */
	private pharmacy[] pharmArray;
	/**
	 * The stored pharmacy whose isDefault attribute is "true". It stays null if none is marked,
	 * and if several are marked the last one read wins.
	 */
	private pharmacy defPharm;
	/**
	 * Query value built by run and read by executeHttpGet, so it must be filled before the request
	 * is made.
	 */
	private String nabps;
	private Dialog nDialog;
	private ProgressDialog pDialog;
	/**
	 * Taken from the launching intent and unboxed in onCreate, so the caller must supply the
	 * "multistore" extra.
	 */
	private Boolean multistore;
	private TextView prVer;
	private ToggleButton emailToggle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		
		Intent myIntent = this.getIntent();
	    multistore = (Boolean)myIntent.getSerializableExtra("multistore");
		
		removeB = (ImageButton)findViewById(R.id.removePrefsB);
		updateB = (ImageButton)findViewById(R.id.upPharmsB);
		dist = (EditText)findViewById(R.id.editText1);
		prVer = (TextView)findViewById(R.id.prVer);
		emailToggle = (ToggleButton)findViewById(R.id.emailToggle);
		
		settings = getSharedPreferences("distance", MODE_PRIVATE);
		editor = settings.edit();
		
		// Falls back to "25" when nothing is saved, the same value the reset button restores.
		dist.setText(settings.getString("distance", "25"));
		
		try{
		    prVer.setText("Program Version: " + getPackageManager().getPackageInfo(getPackageName(),0).versionName);
		  }catch (PackageManager.NameNotFoundException e) {
		    prVer.setText("");
		}
		
		// Email defaults to on, which matches the reset in onClick.
		emailToggle.setChecked(settings.getBoolean("email", true));
		removeB.setOnClickListener(this);
		updateB.setOnClickListener(this);
		
		// A single-store setup hides the distance field, but saveSettings still writes its text.
		if(!multistore){
			TextView searchTB = (TextView)findViewById(R.id.TextView01);
			searchTB.setVisibility(View.GONE);
			dist.setVisibility(View.GONE);
		}
	}
	
	@Override 
	protected void onStop(){
		super.onStop();
		// Saving on every stop keeps edits without a save button, whether the user leaves or
		// finish is called.
		saveSettings();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.removePrefsB:
				// Removing the keys rather than writing defaults lets later reads fall back to
				// their default arguments.
				editor.remove("email");
				editor.remove("distance");
				
				editor.commit();
				
				dist.setText("25");
				emailToggle.setChecked(true);
				
				// Delete preferred pharmacy list file
				File dPharm = this.getFileStreamPath("pharms.xml");
				if(dPharm.exists())
					dPharm.delete();
				
				// Finishing triggers onStop, which writes the fields back, so they are reset to
				// the defaults first.
				finish();
				break;
			case R.id.upPharmsB:
		        // When offline, only the alert (id 2) is shown and no thread starts.
		        if(isNetAvail()){
		        	 // Dialog 0 creates pDialog, which the handler later dismisses.
		        	 showDialog(0);
		        	 Thread thread = new Thread(this);
		        	 thread.start();
		         }else{
		        	 showDialog(2);
		         }
				 break;
		}
	}
	
	// Closes the progress dialog and the screen once the update thread is done
	private Handler handler = new Handler() {
	        // Created while the activity is constructed on the main thread, so handleMessage runs
	        // on the UI thread and may touch views.
	        @Override
	        public void handleMessage(Message msg) {
          	pDialog.dismiss();          	
          	finish();
	        }
		};
	
	@Override
	public void run() {
    	// Without a stored list there is nothing to refresh, but the handler is still signalled
    	// below so the dialog closes.
    	File dPharm = this.getFileStreamPath("pharms.xml");
    	if(dPharm.exists()){
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		try{
    			DocumentBuilder db = factory.newDocumentBuilder();
    			Document doc = db.parse(dPharm);
    			// Reads the children of the root element. Text nodes between elements are skipped
    			// by the type check.
    			NodeList nList = doc.getFirstChild().getChildNodes();
    			nabps = "";
    			
    			for (int x = 0; x < nList.getLength(); x++){
    				Node sNode = nList.item(x);
    				if(sNode.getNodeType() == Node.ELEMENT_NODE){
    					NamedNodeMap nMap = sNode.getAttributes();
    					// Every pharmacy element is expected to carry isDefault; otherwise the
    					// outer catch ends the update.
    					Node iNode = nMap.getNamedItem("isDefault");
    					
    					if(iNode.getNodeValue().equals("true")){
    						String isDef = iNode.getNodeValue();
    						String pNabp = nMap.getNamedItem("nabp").getNodeValue();
    						String pN = nMap.getNamedItem("name").getNodeValue();
    						String pA = nMap.getNamedItem("address").getNodeValue();
    						String pC = nMap.getNamedItem("city").getNodeValue();
    						String pS = nMap.getNamedItem("state").getNodeValue();
    						String pZ = nMap.getNamedItem("zip").getNodeValue();
    						String pLat = nMap.getNamedItem("latitude").getNodeValue();
    						String pLon = nMap.getNamedItem("longitude").getNodeValue();
    						String pP = nMap.getNamedItem("phone").getNodeValue();
    						
    						pharmacy p1 = new pharmacy(pNabp, pN, pA, pC, pS, pZ, pP, pLat, pLon);
    						p1.setIsDefault(Boolean.valueOf(isDef));
    						defPharm = p1;
    						// For stored nabps 111 and 222 this builds "111~222~", trailing tilde
    						// included.
    						nabps += pNabp + "~";
    					}else{
    						iNode = nMap.getNamedItem("nabp");
    						nabps += iNode.getNodeValue() + "~";
    					}
    				}
    			}
    			
    			String newList = executeHttpGet();
    			// The literal reply "no store found" leaves pharms.xml as it was.
    			if(newList.equals("no store found")){
    			}else{
    				// Records are split on tildes and fields on pipes. Each record needs at least
    				// ten fields: the nine constructor values, then a string of service letters at
    				// index 9.
    				String[] pharms = newList.split("~");
        			pharmArray = new pharmacy[pharms.length];
        			
        			for(int x = 0; x < pharms.length; x++){
        				// The pipe is escaped because split takes a regex, where a bare | means
        				// alternation.
        				String[] pInfo = pharms[x].split("\\|");
        				pharmacy p1 = new pharmacy(pInfo[0], pInfo[1], pInfo[2], pInfo[3], pInfo[4], 
        						pInfo[5], pInfo[6], pInfo[7], pInfo[8]);
        				// Service letters are tested independently. For example, "pd" sets pickup
        				// and deliver but leaves mail unset.
        				if(pInfo[9].contains("p"))
        					p1.setPickup(true);
        				if(pInfo[9].contains("d"))
        					p1.setDeliver(true);
        				if(pInfo[9].contains("m"))
        					p1.setMail(true);
        				// The default choice survives the refresh only if the server returns the
        				// same nabp.
        				if(defPharm != null && p1.nabp.equals(defPharm.nabp))
        					p1.setIsDefault(defPharm.isDefault);
        				pharmArray[x] = p1;
        			}
        			saveXml(pharmArray);
    			}
    		}catch(Exception ex){
		        }
    	}
    	// Sent on every path, including when the file is missing or an exception is caught, so the
    	// progress dialog never stays open.
    	handler.sendEmptyMessage(0);
	}
	
	public String executeHttpGet() throws Exception {
		// The tilde list is appended as it is, without URL encoding.
		String sUrl = "https://api.refill-host.example/usiphone?n=" + nabps;
		String line = "";
	    try {
	      HttpClient client = new DefaultHttpClient();
	      HttpGet request = new HttpGet();
	      // Whitespace is stripped so that URI accepts the string.
	      sUrl = sUrl.replaceAll("\\s+","");
	      request.setURI(new URI(sUrl));
	      HttpResponse response = client.execute(request);

	      BufferedReader in = new BufferedReader(
	      new InputStreamReader(response.getEntity().getContent()));
	      // Only the first line is read, so the whole list must arrive on one line. If the request
	      // fails, the initial empty string is returned.
	      line = in.readLine();
	      in.close();
	    } catch(Exception e) {
	    }
	    return line;
	}
	
	/**
	 * Overwrites pharms.xml using the attribute names run reads back, plus the pickup, deliver and
	 * mail flags.
	 */
	private void saveXml(pharmacy[] pharmArr){
       	File dPharm = this.getFileStreamPath("pharms.xml");
       	OutputStream oStream = null;
		try {
			oStream = new FileOutputStream(dPharm);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
       	 
       	try{
               XmlSerializer serializer = Xml.newSerializer();
               serializer.setOutput(oStream, "UTF-8");
               serializer.startDocument(null, true);
               serializer.startTag(null, "pharmacies");
               for(int x = 0; x < pharmArr.length; x++){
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
                       // The Boolean fields are converted with toString, so each must be non-null.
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
       	}catch(Exception e){
       		try{// close the stream of a failed write too
       			oStream.close();
       		}catch(Exception e2){
       		}
       	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        // Only ids 0 and 2 are used by onClick, and any other id yields no dialog.
        switch (id) {
	        case 0:
	             pDialog = new ProgressDialog(this);
	             pDialog.setTitle("Getting Information");
	             pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	             pDialog.setIcon(R.drawable.wifi);
	             pDialog.setMessage("Updating Pharmacy Information");
	             pDialog.show();
	             return pDialog;
	        case 2:
	             AlertDialog.Builder builder = new AlertDialog.Builder(this);
	             builder.setTitle("Sorry!!!");
	             builder.setIcon(R.drawable.wifi);
	             builder.setMessage("You Are Not Connected To The Internet.");
	             builder.setCancelable(false);
	             builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which) {
	                       // Dismissing the alert leaves it held by the activity, so later
	                       // showDialog(2) calls reuse it.
	                       nDialog.dismiss();
	                  }
	             });
	             nDialog = builder.create();
	             return nDialog;
	        }
	   return null;
    }
	
	private boolean isNetAvail(){
	    ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cManager.getActiveNetworkInfo();
	    // A network that is still connecting counts as available, and no active network counts as
	    // offline.
	    return netInfo != null ? netInfo.isConnectedOrConnecting() : false;
	}

	// Save Settings
	private void saveSettings(){
		// Stored as raw text, with no check that it is a number.
		editor.putString("distance", dist.getText().toString());
		editor.putBoolean("email", emailToggle.isChecked());
		editor.commit();
	}
}
