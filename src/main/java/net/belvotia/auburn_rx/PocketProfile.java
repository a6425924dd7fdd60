/*
 * Shows a patient's profile card from a String[] "patInfo" extra and a pharmacy "pharm" extra.
 * Positions 0 to 6 hold the patient, fax, insurance name, BIN, PCN, group and ID. Positions 7 to 9
 * hold "~"-separated lists of allergies, medications and doctors, and an optional position 10
 * holds ICD codes. Each list becomes one multi-line string with its trailing newline removed.
 */
package net.belvotia.auburn_rx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PocketProfile extends Activity {

	TextView ppPatient;
	TextView ppPharmName;
	TextView ppPharmPhone;
	TextView ppPharmFax;
	TextView ppInsName;
	TextView ppInsBIN;
	TextView ppInsPCN;
	TextView ppInsGroup;
	TextView ppInsID;
	TextView ppICD;
	TextView ppMeds;
	TextView ppAllergies;
	TextView ppDocs;
	String[] patInfo;
	pharmacy pharm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pocketprofile);
		ppPatient = (TextView) findViewById(R.id.ppPatient);
		ppPharmName = (TextView) findViewById(R.id.ppPharmName);
		ppPharmPhone = (TextView) findViewById(R.id.ppPharmPhone);
		ppPharmFax = (TextView) findViewById(R.id.ppPharmFax);
		ppInsName = (TextView) findViewById(R.id.ppInsName);
		ppInsBIN = (TextView) findViewById(R.id.ppInsBIN);
		ppInsPCN = (TextView) findViewById(R.id.ppInsPCN);
		ppInsGroup = (TextView) findViewById(R.id.ppInsGroup);
		ppInsID = (TextView) findViewById(R.id.ppInsID);
		ppICD = (TextView) findViewById(R.id.ppICD);
		ppMeds = (TextView) findViewById(R.id.ppMeds);
		ppAllergies = (TextView) findViewById(R.id.ppAllergies);
		ppDocs = (TextView) findViewById(R.id.ppDocs);
		Intent i = getIntent();
		pharm = (pharmacy)i.getExtras().get("pharm");
		patInfo = (String[]) i.getExtras().get("patInfo");
		ppPatient.setText(patInfo[0].trim());
		ppPharmFax.setText("Fax: " + patInfo[1].trim());
		ppInsName.setText(patInfo[2].trim());
		ppInsBIN.setText("BIN: " + patInfo[3].trim());
		ppInsPCN.setText("PCN: " + patInfo[4].trim());
		ppInsGroup.setText("Group: " + patInfo[5].trim());
		ppInsID.setText("ID: " + patInfo[6].trim());
		String tempStr = "";
		// Empty segments are skipped, so "Penicillin~~Latex" shows "- Penicillin\n- Latex".
		String[] algArr = patInfo[7].split("\\~");
		for (int x = 0; x < algArr.length; x++){
			if (algArr[x].length() > 0)
				tempStr += "- " + algArr[x].trim() + "\n";
				}
		if (tempStr.length() > 0)
			tempStr = tempStr.substring(0, tempStr.length() - 1);
		ppAllergies.setText(tempStr);
		tempStr = "";
		String[] medArr = patInfo[8].split("\\~");
		for (int x = 0; x < medArr.length; x++){
			// Each medication is "name;detail", shown as the name and then the detail on a
			// tab-indented line; an entry without a ";" is left out.
			String[] med = medArr[x].split(";");
			if (med.length > 1)
				tempStr += med[0].trim() + "\n\t" + med[1].trim() + "\n";
			}
		if (tempStr.length() > 0)
			tempStr = tempStr.substring(0, tempStr.length() - 1);
		ppMeds.setText(tempStr);
		tempStr = "";
		String[] docArr = patInfo[9].split("\\~");
		for (int x = 0; x < docArr.length; x++){
			String[] doc = docArr[x].split("\\,");
			// Three comma parts put the third on an indented second line, so "Smith, John,
			// Cardiology" shows "- Smith, John\n\tCardiology"; entries with fewer than two parts
			// are dropped.
			if (doc.length > 2)
				tempStr += "- " + doc[0].trim() + ", " + doc[1].trim() + "\n\t" + doc[2].trim() + "\n";
			else
				if (doc.length > 1)
					tempStr += "- " + doc[0].trim() + ", " + doc[1].trim() + "\n";
		}
		if (tempStr.length() > 0)
			tempStr = tempStr.substring(0, tempStr.length() - 1);
			// Runs unconditionally; only the substring line belongs to the if above, despite the
			// indentation.
			ppDocs.setText(tempStr);
			tempStr = "";
			// ppICD is only set when an eleventh entry exists; unlike the other lists, empty
			// segments here still produce a "- " line.
			if (patInfo.length > 10){
				String[] icdArr = patInfo[10].split("\\~");
				for (int x = 0; x < icdArr.length; x++)
					tempStr += "- " + icdArr[x].trim() + "\n";
					// Runs once after the loop, since the loop body is only the single append.
					if (tempStr.length() > 0)
						tempStr = tempStr.substring(0, tempStr.length() - 1);
			ppICD.setText(tempStr);}
			// Name and phone come from the pharmacy object, while the fax shown above comes from
			// patInfo.
			ppPharmName.setText(pharm.name);
			ppPharmPhone.setText("Phone: " + pharm.phone);
	}
}
