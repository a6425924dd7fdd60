package net.belvotia.auburn_rx;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.ebay.redlasersdk.BarcodeScanActivity;

/**
 * The scan screen: the barcode SDK's scanner under the app's overlay. The SDK returns the read
 * barcodes to Main; the overlay's cancel button ends the scan with nothing read.
 */
public class scanRx extends BarcodeScanActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner_overlay);
		ImageButton cancelB = (ImageButton) findViewById(R.id.cancelScanButton);
		cancelB.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// RESULT_CANCELED tells Main the scan ended with no barcode read.
		setResult(RESULT_CANCELED);
		finish();
	}
}
