/*
 * Shows the saved pharmacies from pharms.xml in a sorted list and starts a nearby-pharmacy search
 * from a location fix or a geocoded zip code. onResume parses the file into pharmArray and the
 * list adapter, keeping both in the same sorted order so that a list position indexes the array;
 * the long-press actions rewrite the file through saveXml. A search stores latitude and longitude,
 * then runs this class as a background Runnable that fetches one reply line into the shared field
 * line. The main-thread handler then turns that line into an error dialog or a PharmacyLookup
 * screen. Dialogs are built by id in onCreateDialog and share the nDialog and pDialog fields.
 */
package net.belvotia.auburn_rx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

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

public class pharmList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LocationListener, Runnable {
	/**
	 * A zero in either coordinate means no location yet: onClick and the zip dialogs start a fetch
	 * only when both are non-zero.
	 */
	double latitude = 0;
	double longitude = 0;
	LayoutInflater mInflater = null;
	/**
	 * line holds the reply that the background thread reads for handler; chainKey comes from the
	 * starting intent and is sent with each search.
	 */
	String sDist, line, chainKey;
	/**
	 * The pharmacy flagged isDefault, found while parsing; it stays null when none is flagged and
	 * is passed on to PharmacyLookup.
	 */
	pharmacy defPharm;
	/**
	 * Never assigned here, so every child activity is started with request code 0.
	 */
	int requestCode;
	/**
	 * isWaiting is true from a GPS click that had no location until the next fix, timeout or
	 * reply; the two enabled flags follow onProviderDisabled and onProviderEnabled.
	 */
	Boolean gpsEnabled, netLocEnabled, isWaiting, multiStore;
	ProgressDialog pDialog;
	/**
	 * Kept in the same sorted order as the adapter's list, so list positions index into it.
	 */
	pharmacy[] pharmArray;
	ListAdapter adapter;
	LocationManager lManager;
	Timer timer;
	/**
	 * Holds the alert most recently built by onCreateDialog; the Ok and No buttons dismiss through
	 * this field.
	 */
	Dialog nDialog;
	ListView lv;
	/**
	 * The long-pressed pharmacy, read later by the handler of dialog 7.
	 */
	pharmacy selPharm;
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  isWaiting = false;
		  setContentView(R.layout.pharmgrid);
		  
		  Intent intent = getIntent();
		  // These extras are read once; multiStore is forwarded unchanged to each activity this
		  // screen starts.
		  chainKey = (String)intent.getSerializableExtra("chainKey");
		  multiStore = (Boolean)intent.getSerializableExtra("multistore");
		  
		  //get handles to buttons & attach listeners
		  ImageButton findByGPS = (ImageButton) findViewById(R.id.findByGPS);
		  ImageButton findByZip = (ImageButton) findViewById(R.id.findByZip);
		  findByGPS.setOnClickListener(this);
		  findByZip.setOnClickListener(this);
		  
		  //for listeview
		  lv = (ListView)findViewById(android.R.id.list);
		  lv.setDivider(null);
		  lv.setOnItemClickListener(this);
		  lv.setOnItemLongClickListener(this);
		  
		  //for gps location
		  lManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		  timer = new Timer();
	  }
	  
	  @Override
	  protected void onResume(){
		  super.onResume();
		  isWaiting = false;
		  
		  //gps location
		  lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, this);
		  lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1, this);
		  gpsEnabled = true;
		  netLocEnabled = true;
		
		  //read download file to get pharmacies
		  File dPharm = getFileStreamPath("pharms.xml");
		  // Without the file the list stays empty and pharmArray stays null.
		  if(dPharm.exists()){
			  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				try {
					DocumentBuilder db = dbFactory.newDocumentBuilder();
					Document doc = db.parse(dPharm);
					// The first child is the pharmacies root that saveXml writes; its children are
					// the pharmacy elements.
					Node rElement = doc.getFirstChild();
					NodeList nList = rElement.getChildNodes();
					
					//fill the array
					pharmacy[] pharmArr = new pharmacy[nList.getLength()];
					for(int x = 0; x < nList.getLength(); x++){
						Node sNode = nList.item(x);
						if(sNode.getNodeType() == Node.ELEMENT_NODE){
							NamedNodeMap nMap = sNode.getAttributes();
							// Every attribute is required: a missing one makes getNamedItem return
							// null, and the resulting exception ends parsing before any list is
							// shown.
							String pNabp = nMap.getNamedItem("nabp").getNodeValue();
							String pN = nMap.getNamedItem("name").getNodeValue();
							String pA = nMap.getNamedItem("address").getNodeValue();
							String pC = nMap.getNamedItem("city").getNodeValue();
							String pS = nMap.getNamedItem("state").getNodeValue();
							String pZ = nMap.getNamedItem("zip").getNodeValue();
							String pLat = nMap.getNamedItem("latitude").getNodeValue();
							String pLon = nMap.getNamedItem("longitude").getNodeValue();
							String pP = nMap.getNamedItem("phone").getNodeValue();
							String isDef = nMap.getNamedItem("isDefault").getNodeValue();
							String pickup = nMap.getNamedItem("pickup").getNodeValue();
							String deliver = nMap.getNamedItem("deliver").getNodeValue();
							String mail = nMap.getNamedItem("mail").getNodeValue();
							
							//create the pharmacy
							pharmacy p1 = new pharmacy(pNabp, pN, pA, pC, pS, pZ, pP, pLat, pLon);
							// Boolean.valueOf gives true only for the text true, in any case,
							// which matches what saveXml writes through Boolean.toString.
							p1.setIsDefault(Boolean.valueOf(isDef));
							p1.setPickup(Boolean.valueOf(pickup));
							p1.setDeliver(Boolean.valueOf(deliver));
							p1.setMail(Boolean.valueOf(mail));
							
							pharmArr[x] = p1;
							// If several entries are flagged, the last one parsed becomes
							// defPharm.
							if(p1.isDefault)
								defPharm = p1;
						}
					}
					//take pharmArr and load the listview
					pharmArray = pharmArr;
					//sort array
					ArrayList<pharmacy> pList = new ArrayList<pharmacy>(Arrays.asList(pharmArray));
					Collections.sort(pList, new comparer());
					// pharmArray has exactly the list's length, so toArray writes the sorted order
					// back into it; the array and the adapter then match position for position.
					pList.toArray(pharmArray);
					adapter = new ListAdapter(getApplicationContext(), pList);
					lv.setAdapter(adapter);
				} catch(Exception e){
				}
		  }
	  }
	  
	  @Override
	  protected void onPause(){
		  super.onPause();
		  // Stops both providers registered in onResume, so no fixes arrive while the screen is
		  // paused.
		  lManager.removeUpdates(this);
		  timer.cancel();
	  }
	  
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu){
		  //create menu
		  MenuInflater inflater = getMenuInflater();
		  inflater.inflate(R.menu.options_menu, menu);
		  
		  //remove items not needed
		  menu.removeItem(R.id.pharm);
		  menu.removeItem(R.id.login);
		  return true;
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item){
		  boolean result = true;
		  
		  switch(item.getItemId()){
		  case R.id.pref:
			  //open preferences
			  Intent intent = new Intent(this, Preferences.class);
			  intent.putExtra("multistore", multiStore);
			  startActivity(intent);
			  break;
		  default:
			  result = super.onOptionsItemSelected(item);
			  break;
		  }
		  return result;
	  }
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.findByGPS:
			//check for internet connection
			if(isNetAvail()){
				// With neither provider enabled no fix can arrive, so dialog 3 offers a zip search
				// instead.
				if(!gpsEnabled && !netLocEnabled)
					showDialog(3);
				else{
					showDialog(0);
					// A stored location starts the fetch at once; otherwise the search waits for
					// onLocationChanged, which re-runs this click while isWaiting is set.
					if(!(latitude == 0) && !(longitude == 0)){
						Thread thread =  new Thread(this);
						thread.start();
					}else{
						//set a 20 second timer in case gps stops working
						final Handler timeoutH = new Handler();
						// After 20 s showDiag4 checks isWaiting; if no fix or reply has cleared
						// it, updates stop and dialog 4 offers a zip search.
						timeoutH.postDelayed(new Runnable() {
							public void run(){
						        showDiag4();
						    }
						}, 20000);
						isWaiting = true;
					}
				}
			}else
				showDialog(2);
			break;
		case R.id.findByZip:
			//check for internet connection
			if(isNetAvail())
				showDialog(6);
			else
				showDialog(2);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position can index pharmArray because the array is sorted in the same order as the
		// adapter.
		pharmacy pharm = pharmArray[position];
		Intent intent = new Intent(getApplicationContext(), PharmDetail.class);
		intent.putExtra("pharmacy", pharm);
		intent.putExtra("multistore", multiStore);
		// A RESULT_OK from the detail screen also closes this screen; see onActivityResult.
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored in a field because dialog 7's item handler runs later and reads it.
		selPharm = pharmArray[position];
		showDialog(7);
		// Consumes the event, so no click follows the long press.
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix, from either provider, replaces the stored coordinates.
		timer.cancel();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// Re-runs the GPS click so the search starts with the new fix; onClick shows dialog 0
		// again. The wait ends here, so later fixes start no other search.
		if(isWaiting){
			isWaiting = false;
			onClick(findViewById(R.id.findByGPS));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the GPS and network providers are tracked, since onClick reads just these two
		// flags.
		if(provider.equals(LocationManager.GPS_PROVIDER))
			gpsEnabled = false;
		else if(provider.equals(LocationManager.NETWORK_PROVIDER))
			netLocEnabled = false;
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(provider.equals(LocationManager.GPS_PROVIDER))
			gpsEnabled = true;
		else if(provider.equals(LocationManager.NETWORK_PROVIDER))
			netLocEnabled = true;
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	  @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A successful child passes RESULT_OK up and finishes this screen, so a completed
			// choice unwinds back to whatever started it.
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
	  }
	
	@Override
	public void run() {
		try{
			// Runs on the thread a search starts; executeHttpGet catches its own errors and
			// returns the empty string when a step fails.
			line = executeHttpGet();
		} catch(Exception e){
			//do nothing
		}
		
		// Posts to handler in every case, so the progress dialog is dismissed on the main thread
		// even after a failure.
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Created along with the activity on the main thread, so handleMessage can show dialogs and
	 * start activities; it reads line, which run wrote.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// No reply line (an empty body), an empty one (a failed request) or an HTML page is
			// treated as a connection or server error; any other text is passed on as search
			// results.
			if(line == null || line.equals("") || line.contains("DOCTYPE") || line.contains("HTML"))
				showDialog(8);
			else if(line.equals("none in range"))
				showDialog(5);
			else{
				Intent intent = new Intent(getApplicationContext(), PharmacyLookup.class);
				intent.putExtra("iData", line);
				intent.putExtra("defPharm", defPharm);
				intent.putExtra("multistore", multiStore);
				startActivityForResult(intent, requestCode);
			}
			// Clears the wait so that a late timeout does not act on a search that has already
			// finished.
			isWaiting = false;
			pDialog.dismiss();
		}
    };
	
	public String executeHttpGet() throws Exception {
		//get default distance from preferences
		SharedPreferences dist = getSharedPreferences("distance", MODE_PRIVATE);
		// The search radius comes from the distance preference, 25 when none is saved.
		sDist = dist.getString("distance", "25");
        String sUrl = "https://iphone.pharmacy-service.example/fmsiphone?l=" + latitude + "&l=" + longitude + "&d=" + sDist + "&k=" + chainKey;
        // Stays the empty string if any step below throws.
        String line = "";
        try {
			HttpClient client = new DefaultHttpClient();
	        HttpGet request = new HttpGet();
	        // Whitespace is stripped before building the URI, because the URI constructor rejects
	        // spaces; a chainKey of "ab c" is sent as "abc".
	        sUrl = sUrl.replaceAll("\\s+","");
	        request.setURI(new URI(sUrl));
	        HttpResponse response = client.execute(request);

	        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

	        // Only the first line of the reply is read, and the rest of the body is ignored.
	        line = in.readLine();
	        in.close();
		} catch (Exception e) {
			//do nothing
		}
        return line;
	}
	  
	  @Override
	  protected Dialog onCreateDialog(int id){
		  // showDialog calls this only the first time each id is used; the activity keeps and
		  // reuses the returned dialog after that, so each branch runs once per id.
		  Dialog result = null;
		  
		  if(id == 0){
			  //searching progress
			pDialog = new ProgressDialog(this);
			pDialog.setTitle("Locating Pharmacies");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setIcon(R.drawable.wifi);
			pDialog.setMessage("Getting Your Location & Retrieving Pharmacies In Your Area");
			pDialog.show();
			result = pDialog;
		  }else if(id == 2){
			  //no internet connection
			  AlertDialog.Builder aBuilder = new AlertDialog.Builder(pharmList.this);
			  aBuilder.setTitle("Sorry!!!");
			  aBuilder.setIcon(R.drawable.wifi);
			  aBuilder.setMessage("You Are Not Connected To The Internet.");
			  // Not cancellable, so the Ok button is the only way to close it.
			  aBuilder.setCancelable(false);
			  aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nDialog.dismiss();
				}
				});
			nDialog = aBuilder.create();
			result = nDialog;
		 }else if(id == 3){
			//cant get location
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(pharmList.this);
			// Dialogs 3, 4 and 6 share one flow: the typed zip is geocoded to its first match,
			// those coordinates replace the stored ones, and a search starts as it does after a
			// GPS click.
			final Geocoder geocoder = new Geocoder(this);
			final EditText zip = new EditText(this);
			zip.setInputType(InputType.TYPE_CLASS_NUMBER);
			aBuilder.setView(zip);
			aBuilder.setMessage("I Need To Get Your Location.\n\nSearch By Zip Code?");
			aBuilder.setCancelable(false);
			aBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					// When there is no match the coordinates stay as they were; any geocoder error
					// is swallowed.
					List<Address> addrs = geocoder.getFromLocationName(zip.getText().toString(), 1);
					if(addrs != null && !addrs.isEmpty()){
						Address addr = addrs.get(0);
						latitude = addr.getLatitude();
						longitude = addr.getLongitude();
						showDialog(0);
						// Same zero test as in onClick: the fetch thread starts only when both
						// coordinates are non-zero.
						if(!(latitude == 0) && !(longitude == 0)){
							Thread thread =  new Thread(pharmList.this);
							thread.start();
						}
					}
				}catch(Exception e){
					//do nothing
				}
			}
			});
			aBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nDialog.dismiss();
			}
			});
			nDialog = aBuilder.create();
			result = nDialog;
		  }else if(id == 4){
			//cant get location
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(pharmList.this);
			final Geocoder geocoder = new Geocoder(this);
			final EditText zip = new EditText(this);
			zip.setInputType(InputType.TYPE_CLASS_NUMBER);
			aBuilder.setView(zip);
			// This one is left cancellable, unlike dialogs 3 and 6.
			aBuilder.setMessage("Your Location Could Not Be Determined.\n\nSearch By Zip Code?");
			aBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					List<Address> addrs = geocoder.getFromLocationName(zip.getText().toString(), 1);
					if(addrs != null && !addrs.isEmpty()){
						Address addr = addrs.get(0);
						latitude = addr.getLatitude();
						longitude = addr.getLongitude();
						showDialog(0);
						if(!(latitude == 0) && !(longitude == 0)){
							Thread thread =  new Thread(pharmList.this);
							thread.start();
						}
					}
				}catch(Exception e){
					//do nothing
				}
			}
			});
			aBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nDialog.dismiss();
			}
			});
			nDialog = aBuilder.create();
			result = nDialog;
		  }else if(id == 5){
			  //no pharmacies found
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(pharmList.this);
			aBuilder.setTitle("Sorry!!!");
			aBuilder.setIcon(R.drawable.wifi);
			aBuilder.setMessage("No Pharmacies Were Found In Your Area.");
			aBuilder.setCancelable(false);
			aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nDialog.dismiss();
				}
				});
			nDialog = aBuilder.create();
			result = nDialog;
		  }else if(id == 6){
			  //search by zip
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(pharmList.this);
			final Geocoder geocoder = new Geocoder(this);
			final EditText zip = new EditText(this);
			zip.setInputType(InputType.TYPE_CLASS_NUMBER);
			aBuilder.setView(zip);
			aBuilder.setMessage("Search By Zip Code");
			aBuilder.setCancelable(false);
			aBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					List<Address> addrs = geocoder.getFromLocationName(zip.getText().toString(), 1);
					if(addrs != null && !addrs.isEmpty()){
						Address addr = addrs.get(0);
						latitude = addr.getLatitude();
						longitude = addr.getLongitude();
						showDialog(0);
						if(!(latitude == 0) && !(longitude == 0)){
							Thread thread =  new Thread(pharmList.this);
							thread.start();
						}
					}
				}catch(Exception e){
					//do nothing
				}
			}
			});
			aBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nDialog.dismiss();
			}
			});
			nDialog = aBuilder.create();
			result = nDialog;
		  }else if(id == 7){
			//select from store options
			final CharSequence[] items = {"Save As Favorite", "Remove From List"};
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(pharmList.this);
			aBuilder.setTitle("What Do You Want To Do?");
			aBuilder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        switch(item){
			        case 0:
			        	//save as default
			        	if(defPharm != selPharm){
			        	    //move default flag to selected pharmacy
			        		for(int x = 0; x < pharmArray.length; x++){
			        			if(pharmArray[x] == defPharm){
			        				defPharm.setIsDefault(false);
			        				pharmArray[x] = defPharm;
			        			}else if(pharmArray[x] == selPharm){
			        				selPharm.setIsDefault(true);
			        				pharmArray[x] = selPharm;
			        			}
			        		}
			        		defPharm = selPharm;
			        	}
			        	saveXml(pharmArray);
			        	break;
			        case 1:
			        	//remove from list
			        	pharmacy[] newPharmArr = new pharmacy[pharmArray.length - 1];
			        	int y = 0;
			        	for(int x = 0; x < pharmArray.length; x++){
			    			if(pharmArray[x] != selPharm){
			    				newPharmArr[y] = pharmArray[x];
			    				y++;
			    			}
			    		}
			        	
			        	pharmArray = newPharmArr;
			    		lv.invalidate();
			    		saveXml(pharmArray);
			    		break;
			        }
					//sort array
					ArrayList<pharmacy> pList = new ArrayList<pharmacy>(Arrays.asList(pharmArray));
					Collections.sort(pList, new comparer());
					pList.toArray(pharmArray);
					adapter = new ListAdapter(getApplicationContext(), pList);
					lv.setAdapter(adapter);
			    }
			});
			nDialog = aBuilder.create();
			result = nDialog;
		  }else if(id == 8){
			//connectivity issue
			  AlertDialog.Builder aBuilder = new AlertDialog.Builder(pharmList.this);
			  aBuilder.setTitle("Sorry!!!");
			  aBuilder.setIcon(R.drawable.wifi);
			  aBuilder.setMessage("There was a problem connecting to the website.\n\nPlease ensure you are connected and try again.");
			  aBuilder.setCancelable(false);
			  aBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nDialog.dismiss();
				}
				});
			nDialog = aBuilder.create();
			result = nDialog;
		  }
		  return result;
	  }
	  
	  private boolean isNetAvail(){
			ConnectivityManager cManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cManager.getActiveNetworkInfo();
			// No active network counts as offline; a network that is still connecting counts as
			// available.
			return netInfo != null ? netInfo.isConnectedOrConnecting() : false;
	  }
	  
	  private void showDiag4(){
		  //if timer finishes and isWaiting, show alternate
		  if(isWaiting){
			// Location updates stay off until the next onResume registers them again.
			lManager.removeUpdates(this);
			pDialog.dismiss();
			showDialog(4);
		  }
	  }
	  
	  private void saveXml(pharmacy[] pharms){
		  // Overwrites the same private file that onResume reads, in the layout it parses: a
		  // pharmacies root with one pharmacy element per entry and every attribute present.
		  File dPharm = getFileStreamPath("pharms.xml");
		  OutputStream oStream = null;
		  try {
			oStream = new FileOutputStream(dPharm);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		  try{
              XmlSerializer serializer = Xml.newSerializer();
              serializer.setOutput(oStream, "UTF-8");

              // write pharmacies document properties
              serializer.startDocument(null, true);
              
              // write pharmacies element
              serializer.startTag(null, "pharmacies");

              for(int x = 0; x < pharms.length; x++){
            	  //get pharmacy
            	  pharmacy p1 = pharms[x];
            	  // write pharmacy element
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
            	  // The flags are written as true or false, which Boolean.valueOf in onResume
            	  // reads back.
            	  serializer.attribute(null, "isDefault", p1.isDefault.toString());
            	  serializer.attribute(null, "pickup", p1.pickup.toString());
            	  serializer.attribute(null, "deliver", p1.deliver.toString());
            	  serializer.attribute(null, "mail", p1.mail.toString());
            	  serializer.endTag(null, "pharmacy");
              }
              serializer.endTag(null, "pharmacies");
              serializer.endDocument();
              // Flushes before closing so the serializer's buffered output reaches the file.
              serializer.flush();
              oStream.close();
          }
          catch(Exception e){
              try{// close the stream of a failed write too
                  oStream.close();
              }
              catch(Exception e2){
              }
          }
	  }
	
}
