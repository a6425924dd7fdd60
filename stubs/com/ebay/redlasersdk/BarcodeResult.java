// Stand-in for the RedLaser barcode SDK's BarcodeResult, which no registry serves: one read
// barcode, handed back to the app in the scanner activity's result.
package com.ebay.redlasersdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BarcodeResult implements Parcelable {
	public String barcodeString;

	public BarcodeResult(String barcodeString) {
		this.barcodeString = barcodeString;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(barcodeString);
	}

	public static final Parcelable.Creator<BarcodeResult> CREATOR = new Parcelable.Creator<BarcodeResult>() {
		public BarcodeResult createFromParcel(Parcel in) {
			return new BarcodeResult(in.readString());
		}

		public BarcodeResult[] newArray(int size) {
			return new BarcodeResult[size];
		}
	};
}
