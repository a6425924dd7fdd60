// Stand-in for Google's Maps add-on (com.google.android.maps): a plain view that keeps its
// overlays. No map is drawn.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * This stub ignores the setting, unlike the add-on, which shows zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}
}
