/*
 * Turns a "~"-separated list of "|"-separated pharmacy records from the launching intent into
 * pharmacy objects. Each one appears as a map marker and as a list row, and the map is zoomed and
 * centred to fit them all. A tap opens the detail screen, and an OK result from it is passed back
 * to this screen's caller before closing. A long-press stores the pharmacy in selPharm and shows a
 * yes/no dialog. Yes rewrites pharms.xml in the app's private file area so the chosen pharmacy is
 * marked default and every other one is not, then closes, with saveXml writing the same attribute
 * set the dialog reads back.
 */
package net.belvotia.auburn_rx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class PharmacyLookup extends MapActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	int 		requestCode;
	Dialog 		nDialog;
	mapOverlayItems	itemizedoverlay;
	/**
	 * Raw record string from the "iData" extra; onCreate splits it on "~" into records and each
	 * record on "|" into fields.
	 */
	String 		inData; 
	/**
	 * Holds the pharmacies in record order, so a list row position indexes straight into it.
	 */
	pharmacy[] 	pharmArray;
	ListView	lv;
	MapView 	map;
	/**
	 * Set by a long-press before the favourite dialog opens; the dialog's Yes handler reads it at
	 * click time.
	 */
	pharmacy	selPharm;
	/**
	 * Default pharmacy passed in by the caller; when it is null, no parsed record gets a default
	 * flag copied onto it.
	 */
	pharmacy	defPharm;
	/**
	 * Passed through unchanged to the detail screen.
	 */
	Boolean		multistore; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pharmacy_lookup);
        Intent i = getIntent();
        inData = i.getStringExtra("iData");
        multistore = (Boolean) i.getSerializableExtra("multistore");
        defPharm  = (pharmacy) i.getExtras().get("defPharm");
        map = (MapView)findViewById(R.id.map);
        map.setBuiltInZoomControls(true);
        List<Overlay> mapItems = map.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.maps_icon);
        itemizedoverlay = new mapOverlayItems(drawable, this);
        String[] pharms = inData.split("~");
        pharmArray = new pharmacy[pharms.length];
        GeoPoint[] geoArr = new GeoPoint[pharms.length];
        for (int x = 0; x < pharms.length; x++){
		        // Each record needs at least eleven fields: field 0 is not read, fields 1 to 9
		        // feed the constructor in the same order the dialog uses when rebuilding from XML
		        // (nabp, name, address, city, state, zip, phone, latitude, longitude), and field
		        // 10 holds service flags.
		        String[] pInfo = pharms[x].split("\\|");
		        pharmacy p1 = new pharmacy(pInfo[1], pInfo[2], pInfo[3], pInfo[4], pInfo[5], pInfo[6], pInfo[7], pInfo[8], pInfo[9]);
		        // Letters in field 10 switch services on independently, so "pd" sets pickup and
		        // delivery and leaves mail as it was.
		        if (pInfo[10].contains("p"))
		        	p1.setPickup(true);
		        if (pInfo[10].contains("d"))
		        	p1.setDeliver(true);
		        if (pInfo[10].contains("m"))
		        	p1.setMail(true);	
		        // Matching on nabp copies the caller's default flag onto the freshly parsed
		        // record, so the saved favourite is reflected in this list.
		        if ((defPharm != null)  &&  (p1.nabp.equals(defPharm.nabp)))
		        	p1.setIsDefault(defPharm.isDefault);				
		        // Degrees become integer microdegrees as GeoPoint expects, so "32.6" gives
		        // 32600000.
		        int lat_temp = (int)(new Double(p1.latitude) * 1e6);
		        int lon_temp = (int)(new Double(p1.longitude) * 1e6);
		        GeoPoint p = new GeoPoint(lat_temp, lon_temp); 
		        geoArr[x] = p;
		        OverlayItem item = new OverlayItem(p, p1.name, p1.address);
		        itemizedoverlay.addOverlay(item, p1);
		        pharmArray[x] = p1;
		        }
        lv = (ListView)findViewById(R.id.pLookupList);
        lv.setDivider(null);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        mapItems.add(itemizedoverlay);
        // Bounding box over all markers; starting at the opposite extremes lets the first point
        // set every bound.
        int minLat = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int minLon = Integer.MAX_VALUE;
        int maxLon = Integer.MIN_VALUE;
        for (GeoPoint item : geoArr) { 
        	int lat = item.getLatitudeE6();
        	int lon = item.getLongitudeE6();
        	maxLat = Math.max(lat, maxLat);
        	minLat = Math.min(lat, minLat);
        	maxLon = Math.max(lon, maxLon);
        	minLon = Math.min(lon, minLon);
        	}	
        // Widens the span by 20% so edge markers are not on the border: latitudes 32500000 to
        // 32700000 span 200000 and are zoomed to 240000. With a single pharmacy both spans are 0.
        final double fitFactor = 1.2; 
        map.getController().zoomToSpan((int)(Math.abs(maxLat - minLat) * fitFactor), (int)(Math.abs(maxLon - minLon) * fitFactor));
        // Centre of the box, for example (32700000 + 32500000) / 2 = 32600000.
        map.getController().animateTo(new GeoPoint( (maxLat + minLat)/2, (maxLon + minLon)/2 ));
     	// The adapter keeps the array order, so row positions match the pharmArray indices used by
     	// both click handlers.
     	ArrayList<pharmacy> pList = new ArrayList<pharmacy>(Arrays.asList(pharmArray));
     	ListAdapter adapter = new ListAdapter(getApplicationContext(), pList);
        lv.setAdapter(adapter);
	}
	
	@Override
	protected boolean isRouteDisplayed(){ 
		return false;
	}
	
	@Override
	protected void onResume() {  
		 super.onResume();
		 // On each resume, the overlay's dialog is dismissed only when a marker currently has
		 // focus.
		 if (itemizedoverlay.getFocus() != null)
			 itemizedoverlay.dismissDialog();
	    }
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	pharmacy pharm = pharmArray[position]; 
		Intent intent = new Intent(getApplicationContext(), PharmDetail.class);
		intent.putExtra("pharmacy", pharm);
		intent.putExtra("multistore", multistore);
		startActivityForResult(intent, requestCode);
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Any OK from the detail screen, whatever its request code, is forwarded as this screen's
	    // result and ends it; other results leave the screen open.
	    if (resultCode == RESULT_OK){
	    	setResult(RESULT_OK);
	    	finish();
	    	}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	// The platform builds the dialog for id 0 once and reuses it, so the selection is kept in
    	// a field rather than captured in the listener.
    	selPharm = pharmArray[position];
    	showDialog(0);
    	return true;
		
	}
	
	/**
	 * Builds the same favourite dialog whatever id is asked for.
	 */
	protected Dialog onCreateDialog(int id) {
		  AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		  aBuilder.setMessage("Save As Favorite?");
		  aBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// If the file exists, its records are read, reflagged and written back through
		    	// saveXml; otherwise a one-record file is written directly. finish runs in both
		    	// cases, even when reading or writing threw.
		    	File dPharm = getFileStreamPath("pharms.xml");
		    	if (dPharm.exists())	{
		    		DocumentBuilderFactory currDBF = DocumentBuilderFactory.newInstance();
		    		try{
		    			String pNabp, pN, pA, pC, pS, pZ, pLat, pLon, pP, isDef, pickup, deliver, mail;
		    			DocumentBuilder db = currDBF.newDocumentBuilder();
		    			Document doc = db.parse(dPharm);
		    			Node rootNode = doc.getFirstChild();
		    			NodeList nList = rootNode.getChildNodes();
		    			pharmacy[] pharmArr = new pharmacy[nList.getLength()];
		    			for (int x = 0; x < nList.getLength(); x++){
		    				Node sNode = nList.item(x);
		    				if (sNode.getNodeType() == Node.ELEMENT_NODE){
		    					NamedNodeMap nMap = sNode.getAttributes();
		    					// Each element must carry all thirteen attributes; a missing one
		    					// makes getNamedItem return null and the whole update ends in the
		    					// catch below.
		    					pNabp = nMap.getNamedItem("nabp").getNodeValue();
		    					pN = nMap.getNamedItem("name").getNodeValue();
		    					pA = nMap.getNamedItem("address").getNodeValue();
		    					pC = nMap.getNamedItem("city").getNodeValue();
		    					pS = nMap.getNamedItem("state").getNodeValue();
		    					pZ = nMap.getNamedItem("zip").getNodeValue();
		    					pLat = nMap.getNamedItem("latitude").getNodeValue();
		    					pLon = nMap.getNamedItem("longitude").getNodeValue();
		    					pP = nMap.getNamedItem("phone").getNodeValue();
		    					isDef = nMap.getNamedItem("isDefault").getNodeValue();
		    					pickup = nMap.getNamedItem("pickup").getNodeValue();
		    					deliver = nMap.getNamedItem("deliver").getNodeValue();
		    					mail = nMap.getNamedItem("mail").getNodeValue();
		    					pharmacy p1 = new pharmacy(pNabp, pN, pA, pC, pS, pZ, pP, pLat, pLon);
		    					// Boolean.valueOf gives true only for "true" in any letter case,
		    					// matching the toString values saveXml writes.
		    					p1.setIsDefault(Boolean.valueOf(isDef));
		    					p1.setPickup(Boolean.valueOf(pickup));
		    					p1.setDeliver(Boolean.valueOf(deliver));
		    					p1.setMail(Boolean.valueOf(mail));
		    					pharmArr[x] = p1;
		    					}
		    				}
		    			Boolean pharmFound = false;
		    			if (pharmArr.length > 0) {
		    				for (int x = 0; x < pharmArr.length; x++){
		    					pharmacy oPharm = pharmArr[x];
		    					// Clearing comes before the match test in the same pass, so the
		    					// matching record ends up default even if it already was, and
		    					// every other record ends up not default.
		    					if (oPharm.isDefault) {
		    						oPharm.setIsDefault(false);
		    						pharmArr[x] = oPharm;
		    						}
		    					if (oPharm.nabp.equals(selPharm.nabp)){
		    						oPharm.setIsDefault(true);
		    						pharmArr[x] = oPharm;
		    						pharmFound = true;
		    						}
		    					}
		    				// A pharmacy not yet in the file is appended as the new last record,
		    				// after the existing ones are copied into the front of the larger
		    				// array.
		    				if (!pharmFound){
		    					selPharm.setIsDefault(true);
		    					pharmacy[] pArr = new pharmacy[pharmArr.length + 1];
		    					pArr[pArr.length - 1] = selPharm;
		    					System.arraycopy(pharmArr, 0, pArr, 0, pharmArr.length);
		    					saveXml(pArr);
		    					}
		    				else 
		    					saveXml(pharmArr);
		    				} 
		    			else {
		    				// The file existed but held no child nodes, so the selection becomes
		    				// the sole record.
		    				selPharm.setIsDefault(true);
		    				pharmacy[] pArr = new pharmacy[1];
		    				pArr[0] = selPharm;
		    				saveXml(pArr);
		    				}
		    			// Reached only when parsing and writing raised nothing.
		    			setResult(RESULT_OK);
		    			}	
		    		catch (Exception e) {}	
		    		}
		    	else {
		    		// No file yet: writes a one-record document in the same layout saveXml uses.
		    		selPharm.setIsDefault(true);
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
			    		serializer.startTag(null, "pharmacy");
			    		serializer.attribute(null, "nabp", selPharm.nabp);
			    		serializer.attribute(null, "name", selPharm.name);
			    		serializer.attribute(null, "address", selPharm.address);
			    		serializer.attribute(null, "city", selPharm.city);
			    		serializer.attribute(null, "state", selPharm.state);
			    		serializer.attribute(null, "zip", selPharm.zip);
			    		serializer.attribute(null, "phone", selPharm.phone);
			    		serializer.attribute(null, "latitude", selPharm.latitude);
			    		serializer.attribute(null, "longitude", selPharm.longitude);
			    		serializer.attribute(null, "isDefault", selPharm.isDefault.toString());
			    		serializer.attribute(null, "pickup", selPharm.pickup.toString());
			    		serializer.attribute(null, "deliver", selPharm.deliver.toString());
			    		serializer.attribute(null, "mail", selPharm.mail.toString());
			    		serializer.endTag(null, "pharmacy");
			    		serializer.endTag(null, "pharmacies");
			    		serializer.endDocument();
			    		serializer.flush();
			    		oStream.close();
			    		setResult(RESULT_OK);
		    			}
						catch (Exception e1){
							try {// close the stream of a failed write too
								oStream.close();
							}
							catch (Exception e2){}
						}
		    		}
		    	finish();	
		    	}
		  });
		  // No only closes the dialog; the screen and the file are left as they are.
		  aBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		      nDialog.dismiss();
		    }
		  });
	    
		  nDialog = aBuilder.create();
		  return nDialog;
	}
	
	/**
	 * Rewrites pharms.xml from scratch with one pharmacy element per array entry, in array order;
	 * FileOutputStream truncates earlier content, so any record left out of the array is gone.
	 */
	private void saveXml(pharmacy[] pharmArr){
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
	    		// Booleans are stored as "true" or "false" text, which the favourite dialog reads
	    		// back with Boolean.valueOf.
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
    		catch (Exception e){
    			// errors are ignored, and the stream of a failed write is closed too
    			try {
    				oStream.close();
    			}
    			catch (Exception e2){}
    		}
     	}

}
