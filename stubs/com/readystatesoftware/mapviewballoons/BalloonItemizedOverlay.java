// Stand-in for the map-balloons library (mapviewballoons): BalloonItemizedOverlay. Tapping an item opens a
// balloon with its title and snippet above the marker; tapping the balloon calls onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mMapView;
	private final Context mContext;
	private final Drawable mDefaultMarker;
	private View mBalloon;
	protected Item currentFocusedItem;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView, Context context) {
		super(defaultMarker);
		mDefaultMarker = defaultMarker;
		mMapView = mapView;
		mContext = context;
	}

	public MapView getMapView() {
		return mMapView;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		hideBalloon();
		final Item item = getItem(index);
		currentFocusedItem = item;

		LinearLayout balloon = new LinearLayout(mContext);
		balloon.setOrientation(LinearLayout.VERTICAL);
		balloon.setBackgroundColor(0xF0FFFFFF);
		balloon.setPadding(12, 8, 12, 8);
		TextView title = new TextView(mContext);
		title.setText(item.getTitle());
		title.setTypeface(Typeface.DEFAULT_BOLD);
		balloon.addView(title);
		if (item.getSnippet() != null && item.getSnippet().length() > 0) {
			TextView snippet = new TextView(mContext);
			snippet.setText(item.getSnippet());
			balloon.addView(snippet);
		}
		balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});

		Drawable marker = item.getMarker(0);
		if (marker == null)
			marker = mDefaultMarker;
		int above = marker != null ? marker.getBounds().top : 0;
		mBalloon = balloon;
		mMapView.addView(balloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, above, MapView.LayoutParams.BOTTOM_CENTER));
		return true;
	}

	public void hideBalloon() {
		if (mBalloon != null) {
			mMapView.removeView(mBalloon);
			mBalloon = null;
		}
		currentFocusedItem = null;
	}
}
