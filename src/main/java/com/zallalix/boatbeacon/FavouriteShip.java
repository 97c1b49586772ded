/*
 * Holds one favourite ship's name, identifiers, a timestamp and a trackable flag, filled either
 * from a PlaceRecord (stamped with the current time, trackable left false) or from stored values
 * passed in one by one.
 */
package com.zallalix.boatbeacon;

import java.util.Date;

public class FavouriteShip {
    public String mUid;
    public String mId;
    public String mShipName;
    public String mMmsi;
    public String mBbsi;
    public long mTimestamp;

    public boolean mTrackable;

    public FavouriteShip()
    {}

    public FavouriteShip(PlaceRecord p)
    {
        mId =  Settings.getLongId(p);
        mShipName = p.shipName;
        mUid = p.uid;
        mMmsi = p.mmsi;
        mBbsi = p.bbsi;

        mTimestamp = new Date().getTime();
    }

    public FavouriteShip(String longid, String shipName, String uid, String mmsi, String bbsi, long timestamp, boolean trackable)
    {
        mId = longid;
        mShipName = shipName;
        mUid = uid;
        mMmsi = mmsi;
        mBbsi = bbsi;
        mTrackable = trackable;

        mTimestamp = timestamp;
    }

    public String savedSeelctionKey()
    {
        return mUid;
    }


    public String sortableString()
    {
        // Falls back to the uid when the ship name is empty, so unnamed ships still sort by
        // something; a null mShipName throws here.
        return mShipName.length() > 0 ? mShipName : mUid;
    }
}
