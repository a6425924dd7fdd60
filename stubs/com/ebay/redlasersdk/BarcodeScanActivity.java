// Stand-in for the RedLaser barcode SDK's scanner activity, which no registry serves. There is no
// camera here: whoever plays the camera's part hands a read barcode's text to onBarcodeRead, and
// the activity ends with RESULT_OK and the results under "com.ebay.redlasersdk.results".
package com.ebay.redlasersdk;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class BarcodeScanActivity extends Activity {
	public void onBarcodeRead(String barcodeText) {
		ArrayList<BarcodeResult> results = new ArrayList<BarcodeResult>();
		results.add(new BarcodeResult(barcodeText));
		Intent data = new Intent();
		data.putParcelableArrayListExtra("com.ebay.redlasersdk.results", results);
		setResult(RESULT_OK, data);
		finish();
	}
}
