package net.belvotia.auburn_rx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The search results' markers on the map, each kept with its pharmacy. A tap on a marker focuses
 * it and shows a popup with the pharmacy's name and address; the popup's button opens its details.
 */
public class mapOverlayItems extends ItemizedOverlay<OverlayItem> implements View.OnClickListener {
	/**
	 * mOverlays and pharms are parallel lists: the pharmacy for item i is pharms.get(i), so add
	 * only through addOverlay.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private ArrayList<pharmacy> pharms = new ArrayList<pharmacy>();
	private Context mContext;
	private Dialog popup;
	private int selected;

	public mapOverlayItems(Drawable defaultMarker, Context context) {
		// Anchors the marker at its bottom centre, so its tip sits on the point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay, pharmacy pharm) {
		mOverlays.add(overlay);
		pharms.add(pharm);
		// populate has to run after each add so the overlay reads the new size and creates the new
		// item.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		super.onTap(index);
		// Kept so the popup's button opens the pharmacy of the marker that was tapped.
		selected = index;
		OverlayItem item = mOverlays.get(index);
		popup = new Dialog(mContext);
		popup.setContentView(R.layout.overlay_popup);
		((TextView) popup.findViewById(R.id.overlayName)).setText(item.getTitle());
		((TextView) popup.findViewById(R.id.overlayAddr)).setText(item.getSnippet());
		popup.findViewById(R.id.overlayButton).setOnClickListener(this);
		popup.show();
		return true;
	}

	@Override
	public void onClick(View v) {
		// opens the details as a tap on the results list does, with the search's multistore flag
		Activity activity = (Activity) mContext;
		Intent intent = new Intent(activity, PharmDetail.class);
		intent.putExtra("pharmacy", pharms.get(selected));
		intent.putExtra("multistore", activity.getIntent().getSerializableExtra("multistore"));
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Needs a popup from an earlier tap; clearing the focus leaves no marker selected.
	 */
	public void dismissDialog() {
		popup.dismiss();
		setFocus(null);
	}
}
