/*
 * Shows one pharmacy passed in by the starting intent and keeps a favorites list in pharms.xml in
 * the app's private files directory. A click on the save or remove button reads that file into
 * pharmacy objects and edits the list. Save marks the shown pharmacy as the default and clears the
 * other defaults; remove drops every entry with its nabp. The list is then written back through
 * saveXml, a result code is set and the activity finishes. Touching the phone number opens a
 * Yes/No dialog whose Yes button starts a call to the shown number. A false "multistore" extra
 * hides both list buttons.
 */
package net.belvotia.auburn_rx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class PharmDetail extends Activity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * The pharmacy being shown, taken from the intent's "pharmacy" extra. Its nabp is the key
     * matched against stored entries.
     */
    pharmacy pharm;
    /**
     * Kept as a field because the call dialog reads the number from this view's text.
     */
    TextView pPhone;
    /**
     * Set by onCreateDialog; both dialog button listeners dismiss the dialog through this field.
     */
    Dialog nDialog;
    ImageButton saveB;
    ImageButton removeB;
    /**
     * Read from the "multistore" extra and unboxed in onCreate, so the starting intent must supply
     * it.
     */
    Boolean multistore;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pharm_detail);
        
        Intent i = getIntent();
        
        pharm = (pharmacy) i.getSerializableExtra("pharmacy");
        
        multistore = (Boolean) i.getSerializableExtra("multistore");
        
        TextView pName = (TextView) findViewById(R.id.pName);
        TextView pAddr = (TextView) findViewById(R.id.pAddress);
        pPhone = (TextView) findViewById(R.id.pPhone);
        
        // A touch listener rather than a click listener, so any touch on the number opens the call
        // dialog.
        pPhone.setOnTouchListener(this);
        
        saveB = (ImageButton) findViewById(R.id.saveAsFavButton);
        saveB.setOnClickListener(this);
        
        removeB = (ImageButton) findViewById(R.id.remFListButton);
        removeB.setOnClickListener(this);
        
        pName.setText(pharm.name);
        // Street goes on the first line, then city, state and zip on the second.
        pAddr.setText(pharm.address + "\r\n" + pharm.city + ", " + pharm.state + " " + pharm.zip);
        pPhone.setText(pharm.phone);
        
        //Change the layout to not show save/remove buttons if Multistore == false
        if (!multistore)
        {
            saveB.setVisibility(View.GONE);
            removeB.setVisibility(View.GONE);
        }
    }

    public void onClick(View v)
    {
        // getFileStreamPath resolves the name inside the app's private files directory. saveXml
        // uses the same name, so reads and writes act on one file.
        File dPharm = getFileStreamPath("pharms.xml");
        if (dPharm.exists())
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                DocumentBuilder db = factory.newDocumentBuilder();
                Document doc = db.parse(dPharm);
                
                // The document's first child is taken as the pharmacies root, and its children are
                // the stored entries.
                Node pharmRoot = doc.getFirstChild();
                NodeList nList = pharmRoot.getChildNodes();
                int x;
                String pNabp;
                String pN;
                String pA;
                String pC;
                String pS;
                String pZ;
                String pLat;
                String pLon;
                String pP;
                String isDef;
                String pickup;
                String deliver;
                String mail;
                // One slot per child node, filled at the same index as the node it came from.
                pharmacy[] pharmArr = new pharmacy[nList.getLength()];
                for (x = 0; x < nList.getLength(); x++)
                {
                    Node sNode = nList.item(x);
                    if (sNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        NamedNodeMap nMap = sNode.getAttributes();
                        // Each pharmacy element must carry all thirteen attributes. A missing one
                        // makes getNamedItem return null, and the catch below ends the click
                        // without saving.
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
                        
                        // The constructor takes phone before latitude and longitude, which is not
                        // the order the attributes are read in.
                        pharmacy p1 = new pharmacy(pNabp, pN, pA, pC, pS, pZ, pP, pLat, pLon);
                        // Boolean.valueOf gives true only for "true" in any letter case, so any
                        // other stored text reads as false.
                        p1.setIsDefault(Boolean.valueOf(isDef));
                        p1.setPickup(Boolean.valueOf(pickup));
                        p1.setDeliver(Boolean.valueOf(deliver));
                        p1.setMail(Boolean.valueOf(mail));
                        
                        pharmArr[x] = p1;
                    }
                }
                Boolean pharmFound = false;
                int y = 0;
                // The clicked view's id chooses between saving as favorite and removing from the
                // list.
                switch (v.getId())
                {
                case R.id.saveAsFavButton:
                    //If the list has entries, update the defaults in it
                    //otherwise start a new list with the selected pharmacy as the default
                    if (pharmArr.length > 0)
                    {
                        // Within each entry the default flag is cleared first and then set again
                        // on an nabp match. Example: with A as default and B stored, saving B
                        // leaves A false and B true. Saving A ends with A still true.
                        for (x = 0; x < pharmArr.length; x++)
                        {
                            pharmacy oPharm = pharmArr[x];
                            //Change the default one to non-default
                            if (oPharm.isDefault)
                            {
                                oPharm.setIsDefault(false);
                                pharmArr[x] = oPharm;
                            }
                            //if the existing node's nabp = the current, set as default
                            if (oPharm.nabp.equals(pharm.nabp))
                            {
                                oPharm.setIsDefault(true);
                                pharmArr[x] = oPharm;
                                pharmFound = true;
                            }
                        }
                        //if the pharmacy did not exist in the array, add it
                        if (!pharmFound)
                        {
                            // Appended at the end: with two stored entries, pArr has three slots,
                            // arraycopy fills slots 0 and 1, and the new default goes in slot 2.
                            pharm.setIsDefault(true);
                            pharmacy[] pArr = new pharmacy[pharmArr.length + 1];
                            pArr[pArr.length - 1] = pharm;
                            System.arraycopy(pharmArr, 0, pArr, 0, pharmArr.length);
                            saveXml(pArr);
                        }
                        else    //Otherwise just save it
                        {
                            saveXml(pharmArr);
                        }
                    }
                    else //If there were no nodes, save it as a new list
                    {
                        // A root with no entries gets a one-element list holding just this
                        // pharmacy as the default.
                        pharm.setIsDefault(true);
                        pharmacy[] pArr = new pharmacy[1];
                        pArr[0] = pharm;
                        saveXml(pArr);
                    }
                    // RESULT_OK is set even if saveXml failed, because saveXml swallows its own
                    // write errors.
                    setResult(Activity.RESULT_OK);
                    break;
                    
                case R.id.remFListButton:
                    //an empty list has nothing to remove
                    if (pharmArr.length > 0)
                    {
                        // Only the entries kept are saved, so a pharmacy that is not in the list
                        // leaves it whole.
                        pharmacy[] newPharmArr = new pharmacy[pharmArr.length];
                        for (x = 0; x < pharmArr.length; x++)
                        {
                            pharmacy oPharm = pharmArr[x];
                            //If the NABP doesn't equal the current pharmacy
                            if (!oPharm.nabp.equals(pharm.nabp))
                            {
                                //keep it in the new list
                                newPharmArr[y] = oPharm;
                                // y counts the kept entries and is also the next free slot.
                                // Example: removing B from A, B, C puts A at 0 and C at 1, y ends
                                // at 2, and the trimmed copy of length 2 is saved.
                                y++;
                            }
                        }
                        //and save it as the list
                        saveXml(Arrays.copyOf(newPharmArr, y));
                    }
                    // Remove reports RESULT_CANCELED whether or not an entry was dropped, so the
                    // result code alone tells a save from a remove.
                    setResult(Activity.RESULT_CANCELED);
                    break;
                }
            }
            catch (Exception e)
            {
                // Read and parse failures, and errors while editing the list, land here and are
                // only logged. No result is set on this path.
                Log.i("Exception", String.valueOf(e.getMessage()));
            }
        }
        else if (v.getId() == R.id.saveAsFavButton) //the file doesn't exist, save it fresh
        {
            // With no file yet, Save As Favorite writes a new one-entry list with this pharmacy as
            // the default; Remove From List has nothing to remove.
            pharm.setIsDefault(true);
            // With no file yet, this path writes the one-entry document directly instead of going
            // through saveXml. The element layout is the same.
            OutputStream oStream = null;
            try
            {
                // FileOutputStream creates the file. If that fails the stream stays null, the
                // write below throws, and the catch handles it.
                oStream = new FileOutputStream(dPharm);
            }
            catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
            }
            
            try
            {
                XmlSerializer serializer = Xml.newSerializer();
                
                serializer.setOutput(oStream, "UTF-8");
                serializer.startDocument(null, true);

                serializer.startTag(null, "pharmacies");
                
                serializer.startTag(null, "pharmacy");
                serializer.attribute(null, "nabp", pharm.nabp);
                serializer.attribute(null, "name", pharm.name);
                serializer.attribute(null, "address", pharm.address);
                serializer.attribute(null, "city", pharm.city);
                serializer.attribute(null, "state", pharm.state);
                serializer.attribute(null, "zip", pharm.zip);
                serializer.attribute(null, "phone", pharm.phone);
                serializer.attribute(null, "latitude", pharm.latitude);
                serializer.attribute(null, "longitude", pharm.longitude);
                serializer.attribute(null, "isDefault", pharm.isDefault.toString());
                serializer.attribute(null, "pickup", pharm.pickup.toString());
                serializer.attribute(null, "deliver", pharm.deliver.toString());
                serializer.attribute(null, "mail", pharm.mail.toString());
                serializer.endTag(null, "pharmacy");
                
                serializer.endTag(null, "pharmacies");
                
                serializer.endDocument();
                
                // Flushing before close pushes any buffered serializer output into the file.
                serializer.flush();
                
                oStream.close();
                // The result is set only after a complete write, so a failed write leaves none.
                setResult(Activity.RESULT_OK);
            }
            catch (Exception e)
            {
                try // close the stream of a failed write too
                {
                    oStream.close();
                }
                catch (Exception e2)
                {
                }
            }
        }
        // Reached on every path: after saving, removing, a logged error, or a Remove click when no
        // file exists.
        this.finish();
    }
    
    /**
     * Overwrites pharms.xml with exactly the given entries, in array order, under a "pharmacies"
     * root, which is the layout onClick reads back. The four flags must be non-null, since
     * toString is called on each. Their "true"/"false" text round-trips through Boolean.valueOf.
     */
    private void saveXml(pharmacy[] pharmArr)
    {
        File dPharm = getFileStreamPath("pharms.xml");
        OutputStream oStream = null;
        try
        {
            // Opening the stream truncates any existing file, so entries left out of pharmArr are
            // gone after the write.
            oStream = new FileOutputStream(dPharm);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
        }
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            
            serializer.setOutput(oStream, "UTF-8");
            serializer.startDocument(null, true);

            serializer.startTag(null, "pharmacies");
            
            int x;
            pharmacy p1;
            for (x = 0; x < pharmArr.length; x++)
            {
                p1 = pharmArr[x];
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
                serializer.attribute(null, "isDefault", p1.isDefault.toString());
                serializer.attribute(null, "pickup", p1.pickup.toString());
                serializer.attribute(null, "deliver", p1.deliver.toString());
                serializer.attribute(null, "mail", p1.mail.toString());
                serializer.endTag(null, "pharmacy");
            }

            
            serializer.endTag(null, "pharmacies");
            
            serializer.endDocument();
            
            serializer.flush();
            
            // Closes on success. The catch below closes on failure and ignores any error from that
            // close.
            oStream.close();
        }
        catch (Exception e)
        {
            try // close the stream of a failed write too
            {
                oStream.close();
            }
            catch (Exception e2)
            {
            }
        }
    }
    
    /**
     * Every touch event, such as both the down and up of one tap, calls showDialog(0). Returning
     * true consumes the event.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        showDialog(0);
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog nDialog = null;
        if (id == 0)
        {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
            aBuilder.setTitle("Call the pharmacy?");
            // Cancelable, so the back key also closes the dialog without calling.
            aBuilder.setCancelable(true);
            aBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                   PharmDetail.this.nDialog.dismiss();
                }
            }
            );
            aBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    PharmDetail.this.nDialog.dismiss();
                    try
                    {
                        // The number is taken from the displayed text. ACTION_CALL dials straight
                        // away and needs the phone-call permission. Any failure, such as a missing
                        // permission, is swallowed and no call is made.
                        Intent pCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pPhone.getText().toString()));
                        PharmDetail.this.startActivity(pCall);
                    }
                    catch (Exception e)
                    {
                        
                    }
                }
            }
            );
            this.nDialog = aBuilder.create();
            nDialog = this.nDialog;
        }
        return nDialog;
    }

}
