// Stand-in for Google's Maps add-on (com.google.android.maps): moves and zooms the MapView.
// Nothing is drawn, so there is nothing to move.
package com.google.android.maps;

public class MapController {
	public void animateTo(GeoPoint point) {
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
	}
}
