package com.zallalix.boatbeacon;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches the server's ships by name or MMSI, inside the map area when local, or everywhere, with
 * the local receiver's matches beside them; or, for place, asks the geocoder for places of that
 * name, each given as an entry whose name is the address. The listener always gets an answer,
 * empty when nothing was found or the search failed.
 */
public class SearchForShipsOperation implements Runnable {
	static final String TAG = "SearchForShipsOperation";
	static final int MAX_PLACES = 10;

	public interface GotShipsListener {
		void onGotShips(Map<String, ShipAnnotation> ships, boolean local, boolean place);
	}

	Context mContext;
	GotShipsListener mListener;
	String mQuery;
	Location mMapLocation;
	boolean mLocal;
	boolean mPlace;
	String mBbuid;

	public SearchForShipsOperation(Context context, GotShipsListener listener, String query, Location mapLocation, boolean local, boolean place, String bbuid) {
		mContext = context;
		mListener = listener;
		mQuery = query == null ? "" : query.trim();
		mMapLocation = mapLocation;
		mLocal = local;
		mPlace = place;
		mBbuid = bbuid;
	}

	public void run() {
		Map<String, ShipAnnotation> ships = new HashMap<String, ShipAnnotation>();
		try {
			if (Utils.isEmpty(mQuery)) {
				// nothing to look for
			} else if (mPlace) {
				ships = places();
			} else {
				String query = AisServerClient.form("bbuid", mBbuid, "q", mQuery);
				String area = mLocal ? AisServerClient.mapArea(mMapLocation) : null;
				JSONObject reply = AisServerClient.request(mContext, "search.php", area == null ? query : query + "&" + area, null);
				ships = AisServerClient.ships(reply, CloudService.mLastFixLocation);
			}
		} catch (Exception e) {
			EPLog.e(TAG, e.toString());
		}
		// Ships heard on the local receiver stand beside the server's, when the search screen
		// was given local_ships.
		if (!mPlace && mContext instanceof SearchActivity && ((SearchActivity) mContext).mLocalShipsAvailable) {
			for (ShipAnnotation ship : CloudService.mLocalShips.getShipAnnotationsForSearch(mQuery).values()) {
				if (!ships.containsKey(ship.mUid))
					ships.put(ship.mUid, ship);
			}
		}
		mListener.onGotShips(ships, mLocal, mPlace);
	}

	private Map<String, ShipAnnotation> places() throws java.io.IOException {
		Map<String, ShipAnnotation> places = new HashMap<String, ShipAnnotation>();
		if (!Geocoder.isPresent()) {
			return places;
		}
		List<Address> addresses = new Geocoder(mContext).getFromLocationName(mQuery, MAX_PLACES);
		for (int i = 0; addresses != null && i < addresses.size(); i++) {
			Address address = addresses.get(i);
			if (!address.hasLatitude() || !address.hasLongitude()) {
				continue;
			}
			ShipAnnotation place = new ShipAnnotation();
			place.mUid = "Place" + i;
			place.mMmsi = "";
			place.mShipName = placeName(address);
			place.mTime = new Date();
			place.mStatus = 15;
			place.mLocation = new Location("Place");
			place.mLocation.setLatitude(address.getLatitude());
			place.mLocation.setLongitude(address.getLongitude());
			place.mLocation.setTime(place.mTime.getTime());
			AisServerClient.fillDistanceAndCpa(place, CloudService.mLastFixLocation);
			places.put(place.mUid, place);
		}
		return places;
	}

	private String placeName(Address address) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			sb.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
		}
		if (sb.length() == 0 && !Utils.isEmpty(address.getFeatureName())) {
			sb.append(address.getFeatureName());
		}
		return sb.length() == 0 ? mQuery : sb.toString();
	}
}
