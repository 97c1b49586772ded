/*
 * Shows a map legend as a list of sample ShipAnnotation objects. Each row's icon and label come
 * from the annotation itself. onCreate builds the fixed list with createShips, hands it to the
 * nested adapter, sets a white list background and keeps the screen on. For each position, the
 * adapter inflates a legend_item row and fills it from the annotation's type string, or from its
 * status string when the status is 5, plus its type image.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LegendListActivity extends CloudListActivity {

	/**
	 * Built once in onCreate; the adapter holds this same list, so row order equals list order.
	 */
	List<ShipAnnotation> ships;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ships = createShips();
		MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, ships);
		setListAdapter(adapter);
		ListView listView = getListView();
		int color = Color.parseColor("#FFFFFF");
		listView.setBackgroundColor(color);
		Utils.keepScreenOn(this);
	}
	/**
	 * Returns sixteen entries, which matches the initial capacity. The first eleven share status
	 * 0, course 90 and one MMSI and differ only in mShipType, so each of their rows shows a type's
	 * icon and label.
	 */
	private List<ShipAnnotation> createShips() {
		List<ShipAnnotation> values = new ArrayList<ShipAnnotation>(
				16);
		ShipAnnotation aship = new ShipAnnotation();
		aship.mShipType = 36;
		aship.mStatus = 0;
		aship.mMmsi = "123456789";
		aship.mCog = 90;
		values.add( aship);
		ShipAnnotation aship1 = new ShipAnnotation();
		aship1.mStatus = 0;
		aship1.mMmsi = "123456789";
		aship1.mCog = 90;

		aship1.mShipType = 37;
		values.add( aship1);
		ShipAnnotation aship2 = new ShipAnnotation();
		aship2.mStatus = 0;
		aship2.mMmsi = "123456789";
		aship2.mCog = 90;

		aship2.mShipType = 80;
		values.add( aship2);
		ShipAnnotation aship3 = new ShipAnnotation();
		aship3.mStatus = 0;
		aship3.mMmsi = "123456789";
		aship3.mCog = 90;

		aship3.mShipType = 50;
		values.add( aship3);
		ShipAnnotation aship4 = new ShipAnnotation();
		aship4.mStatus = 0;
		aship4.mMmsi = "123456789";
		aship4.mCog = 90;

		aship4.mShipType = 40;
		values.add( aship4);
		ShipAnnotation aship5 = new ShipAnnotation();
		aship5.mStatus = 0;
		aship5.mMmsi = "123456789";
		aship5.mCog = 90;

		aship5.mShipType = 70;
		values.add( aship5);
		ShipAnnotation aship6 = new ShipAnnotation();
		aship6.mStatus = 0;
		aship6.mMmsi = "123456789";
		aship6.mCog = 90;

		aship6.mShipType = 60;
		values.add( aship6);
		ShipAnnotation aship7 = new ShipAnnotation();
		aship7.mStatus = 0;
		aship7.mMmsi = "123456789";
		aship7.mCog = 90;

		aship7.mShipType = 33;
		values.add( aship7);
		ShipAnnotation aship8 = new ShipAnnotation();
		aship8.mStatus = 0;
		aship8.mMmsi = "123456789";
		aship8.mCog = 90;

		aship8.mShipType = 35;
		values.add( aship8);
		ShipAnnotation aship9 = new ShipAnnotation();
		aship9.mStatus = 0;
		aship9.mMmsi = "123456789";
		aship9.mCog = 90;

		aship9.mShipType = 30;
		values.add( aship9);
		ShipAnnotation aship10 = new ShipAnnotation();
		aship10.mStatus = 0;
		aship10.mMmsi = "123456789";
		aship10.mCog = 90;

		aship10.mShipType = 1;
		values.add( aship10);
		ShipAnnotation aship11 = new ShipAnnotation();
		// This is the only entry with status 5, so getView labels its row with the status string
		// instead of the type.
		aship11.mStatus = 5;
		aship11.mMmsi = "123456789";
		aship11.mCog = 90;

		aship11.mShipType = 0;
		values.add( aship11);
		ShipAnnotation aship12 = new ShipAnnotation();
		aship12.mStatus = 0;
		aship12.mMmsi = "123456789";
		// From here on, course changes to 270 for two entries and then to 0 for the last two.
		aship12.mCog = 270;

		aship12.mShipType = 51;
		values.add(aship12);
		ShipAnnotation aship13 = new ShipAnnotation();
		aship13.mStatus = 0;
		// Together with the next two entries, this one has type 0 and differs only in MMSI and
		// course, so any difference between their rows comes from how ShipAnnotation uses those
		// fields.
		aship13.mMmsi = "111456789";
		aship13.mCog = 270;

		aship13.mShipType = 0;
		values.add(aship13);
		ShipAnnotation aship14 = new ShipAnnotation();
		aship14.mStatus = 0;
		aship14.mMmsi = "993456789";
		aship14.mCog = 0;

		aship14.mShipType = 0;
		values.add(aship14);
		ShipAnnotation aship15 = new ShipAnnotation();
		aship15.mStatus = 0;
		aship15.mMmsi = "003456789";
		aship15.mCog = 0;

		aship15.mShipType = 0;
		values.add(aship15);
		return values;
	}

	/**
	 * Keeps its own references to the context and list for use in getView.
	 */
	private class MySimpleArrayAdapter extends ArrayAdapter<ShipAnnotation> {
		private final Context context;
		private final List<ShipAnnotation> values;

		public MySimpleArrayAdapter(Context context, List<ShipAnnotation> ships) {
			super(context, R.layout.legend_item, ships);
			this.context = context;
			this.values = ships;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and does not use convertView.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.legend_item, parent,
					false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			ShipAnnotation s = values.get(position);
			String type = s.getShipTypeString();
			// An empty type string is replaced with a placeholder, so no row is blank.
			if (type.isEmpty()) {
				type = "Type not available";
			}
			textView.setText(type);

			// Overrides the label set just above; for example, the type-0, status-5 entry shows
			// status text.
			if (s.mStatus == 5) {
				textView.setText(s.getShipStatusString());
			}
			// The icon comes from the annotation, with this activity passed as the Context.
			imageView.setImageDrawable(s.getShipTypeImage(LegendListActivity.this));
			return rowView;
		}
	}
}
