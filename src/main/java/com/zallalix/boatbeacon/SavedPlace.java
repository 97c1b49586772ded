/*
 * Holds a picked place's name, match string, country code and coordinates; the PlaceRecord
 * constructor copies these and stamps the current time in epoch milliseconds.
 */
package com.zallalix.boatbeacon;

import java.util.Date;

public class SavedPlace  {
	public String mCountryCode;
	public String mPlaceName;
	public String mMatchString;
	double mLatitude;
	double mLongitude;
	public long mTimestamp;

	public SavedPlace() {
		
	}
	
	public SavedPlace(PlaceRecord placeRecord) {
		mPlaceName = placeRecord.placeName;
		mMatchString = placeRecord.matchString;
		mCountryCode = placeRecord.countryCode;
		
	    mLatitude = placeRecord.location.getLatitude();
	    mLongitude = placeRecord.location.getLongitude();
		
		Date now = new Date();
	    mTimestamp = now.getTime();
	}

	/**
	 * The name alone is the key, so two places with one name share it.
	 */
	public String savedSelectionKey() {
		return mPlaceName;
	}
	

}
