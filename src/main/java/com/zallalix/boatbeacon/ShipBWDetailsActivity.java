package com.zallalix.boatbeacon;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Details of the ship whose uid arrives under "shipUid": the header page on top and one name/value
 * row per reported attribute, highlighted rows marked. The ship is looked up among the local AIS
 * ships first, then among the running service's map ships.
 */
public class ShipBWDetailsActivity extends CloudListActivity {

	private String mShipUid;
	private boolean mHeaderLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ship_details_activity);
		mShipUid = getIntent().getStringExtra(ShipAnnotation.SHIP_UID);
		WebView web = (WebView) findViewById(R.id.ship_details_header);
		web.getSettings().setJavaScriptEnabled(true);
		Utils.keepScreenOn(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so the rows show the ship's latest report.
		ShipAnnotation ship = findShip(mShipUid);
		WebView web = (WebView) findViewById(R.id.ship_details_header);
		String header = (ship == null) ? "" : ship.headerHTML(this);
		if (Utils.isEmpty(header)) {
			web.setVisibility(View.GONE);
		} else if (!mHeaderLoaded) {
			web.setVisibility(View.VISIBLE);
			web.loadDataWithBaseURL(null, header, "text/html", "UTF-8", null);
			mHeaderLoaded = true;
		}
		if (ship == null) {
			setListAdapter(null);
		} else {
			setListAdapter(new DetailsAdapter(this, ship.reportAttributes(this)));
		}
	}

	/**
	 * Only ships with a location qualify: reportAttributes reads speed and course from it.
	 */
	static ShipAnnotation findShip(String uid) {
		if (Utils.isEmpty(uid)) {
			return null;
		}
		ShipAnnotation ship = null;
		synchronized (CloudService.mLocalShips.lock1) {
			ship = CloudService.mLocalShips.getmShipAnnotationsForMap().get(uid);
		}
		if (ship == null || ship.mLocation == null) {
			CloudService cs = (CloudService.mRunningCloudService != null) ? CloudService.mRunningCloudService.get() : null;
			Map<String, ShipAnnotation> ships = (cs != null) ? cs.mShipAnnotationsForMap : null;
			ship = (ships != null) ? ships.get(uid) : null;
		}
		return (ship != null && ship.mLocation != null) ? ship : null;
	}

	private static class DetailsAdapter extends ArrayAdapter<AnnotationDetailsEntry> {
		private final LayoutInflater mInflater;

		DetailsAdapter(Context context, List<AnnotationDetailsEntry> entries) {
			super(context, R.layout.ship_details_row, entries);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = (convertView != null) ? convertView : mInflater.inflate(R.layout.ship_details_row, parent, false);
			AnnotationDetailsEntry entry = getItem(position);
			TextView name = (TextView) row.findViewById(R.id.ship_details_name);
			TextView value = (TextView) row.findViewById(R.id.ship_details_value);
			name.setText(entry.name);
			value.setText(entry.value);
			row.setBackgroundColor(entry.highlight ? getContext().getResources().getColor(R.color.ship_details_highlight) : Color.TRANSPARENT);
			return row;
		}
	}
}
