// Stand-in for Google's Maps add-on (com.google.android.maps): a layer on the map. Nothing is
// drawn; the map hands a tap at a point to each overlay.
package com.google.android.maps;

public abstract class Overlay {
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
