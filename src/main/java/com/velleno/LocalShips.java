/*
 * Maintains a table of nearby vessels built from decoded AIS radio messages and keeps each entry's
 * position, motion, static details and relation to the receiver's own fix up to date.
 * updateShipsFromAISMessage is the entry point. It records the CloudService, takes the latest own
 * fix, and hands each supported message type to one parse method. Each parse method locks lock1,
 * finds or creates a ShipAnnotation keyed "M<mmsi>B", fills it from the message, and stores it in
 * the shared static map unless the position is invalid. It then asks a visible, unpaused activity
 * to draw it outside the lock. New ships also start a background info lookup whose result arrives
 * in onGotShipInfo, and getShipAnnotationsForSearch reads the same map under the same lock.
 */
package com.velleno;

import android.location.Location;

import com.zallalix.boatbeacon.BearingAndDistance;
import com.zallalix.boatbeacon.BoatBeaconActivity;
import com.zallalix.boatbeacon.CPA;
import com.zallalix.boatbeacon.CloudService;
import com.zallalix.boatbeacon.EPLog;
import com.zallalix.boatbeacon.GetShipInfoOperation;
import com.zallalix.boatbeacon.Prefs;
import com.zallalix.boatbeacon.ShipAnnotation;
import com.zallalix.boatbeacon.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Receives AIS messages and ship info lookups and merges both into one map of ShipAnnotation
 * objects; every read and write of that map in this class happens inside synchronized(lock1).
 */
public class LocalShips implements GetShipInfoOperation.GotShipsInfoListener
{
	/**
	 * Own-ship fix copied from CloudService on each incoming message; distance, bearing and CPA
	 * for every target are measured from it.
	 */
	private Location mMyShipLocation;
    /**
     * Per-instance monitor that guards mShipAnnotationsForMap in all methods here, including the
     * callback from the info lookup threads.
     */
    public Object lock1 = new Object();
	
	// ships keyed by uid
	public static Map<String, ShipAnnotation> mShipAnnotationsForMap = null;
	/**
	 * Within this class it only gates extra debug log lines for one MMSI; debugShipS is the same
	 * number as a string.
	 */
	public static long debugShip = 235069875;
	public static String debugShipS = "235069875";
	/**
	 * Weak so this table does not keep the service alive; set on every updateShipsFromAISMessage
	 * call, and every other method dereferences it, so that method must have run at least once
	 * first.
	 */
	WeakReference<CloudService> mCloudServiceReference;
	
	/**
	 * The map is static, so all instances share it, and every construction replaces it with a new
	 * empty map, dropping all known ships.
	 */
	public LocalShips()
	{
						
		mShipAnnotationsForMap = new HashMap<String, ShipAnnotation>();
		
	}
	
	public Map<String, ShipAnnotation> getmShipAnnotationsForMap()
	{
		return mShipAnnotationsForMap;
	}
	
	
	/**
	 * Builds a new result map on each call, but its values are the live ShipAnnotation objects
	 * from the shared map, so edits to them show on the map as well.
	 */
	public Map<String, ShipAnnotation> getShipAnnotationsForSearch(String key)
	{
		
		Map<String, ShipAnnotation> mShipAnnotationsForSerach = new HashMap<String, ShipAnnotation>();
		
		// An empty key gives an empty result rather than every ship.
		if(!Utils.isEmpty(key))
		{
			synchronized(lock1) 
			{
				// The whole scan runs under lock1 so that parse methods cannot add entries
				// mid-iteration.
				Set<Map.Entry<String, ShipAnnotation>> set = mShipAnnotationsForMap.entrySet();
				Iterator<Map.Entry<String, ShipAnnotation>> iterator = set.iterator();
				while(iterator.hasNext()) 
				{
					Map.Entry<String, ShipAnnotation> ent = iterator.next();
					ShipAnnotation ship = ent.getValue();
					EPLog.i("Search", "Key = " + key + ", Value = "+ ship.mMmsi);
					
					
					// Ships known only from static data or info lookups have no location yet and
					// are never returned by a search.
					if(ship.mLocation != null)
					{
						// match by MMSI first, then by ship name
						if(ship.mMmsi.matches("^.*"+Pattern.quote(key)+".*$"))
						{
							mShipAnnotationsForSerach.put(ship.mUid, ship);
							EPLog.i("Search", ship.mUid+":"+key);
						}else if(!Utils.isEmpty(ship.mShipName) && ship.mShipName.matches("^.*("+Pattern.quote(key)+").*$"))
						{
							mShipAnnotationsForSerach.put(ship.mUid, ship);
						}
					}
				}
			}
		}
		return mShipAnnotationsForSerach;
		
	}

	
	
	/**
	 * Each case parses the six-bit payload and updates the table; any exception from parsing or
	 * updating is caught and printed, so one malformed message does not stop later ones.
	 */
	public void updateShipsFromAISMessage(Vdm ais, CloudService cloudService)
	{	
		// Replaced on every call, so the parse methods and onGotShipInfo always use the service
		// from the most recent message.
		mCloudServiceReference = new WeakReference<CloudService>(cloudService);
		
		CloudService cs = mCloudServiceReference.get();
		
		if(cs != null)
		{
			// Read before the switch, so all targets from this message are measured against the
			// same own fix; it may be null before any fix exists.
			mMyShipLocation = CloudService.mLastFixLocation;
			if(cs != null && cs.mBoatBeaconActivityReference != null) {
				BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
				if(bba != null && bba.mIsUnpaused) {
				}
			}

			// Types 1, 2 and 3 share one position handler; 5 carries static voyage data, 9
			// airborne positions, 18 and 19 class B positions, and 21 aids to navigation; all
			// other ids are ignored.
			switch(ais.msgid())
			{
			

			case 1:
				Message1 msg1 = new Message1();
				try
				{
					msg1.parse(ais.sixbit());
					parseVesselPosition(msg1);	
				} catch(Exception ex){ex.printStackTrace();}
				break;
			case 2:
				Message2 msg2 = new Message2();
				try
				{
					msg2.parse(ais.sixbit());
					parseVesselPosition(msg2);	
				} catch(Exception ex){ex.printStackTrace();}
				break;
			case 3:
				Message3 msg3 = new Message3();
				try
				{
					msg3.parse(ais.sixbit());
					parseVesselPosition(msg3);		
				} catch(Exception ex){ex.printStackTrace();}
				break;
			case 5:
				Message5 msg5 = new Message5();
				try	{
					msg5.parse(ais.sixbit());
					parseVesselStatus(msg5);
				} catch(Exception ex){ex.printStackTrace();}	
				break;
			case 9:
				Message9 msg9 = new Message9();
				try
				{
					msg9.parse(ais.sixbit());
					parseAircraftPosition(msg9);		
				} catch(Exception ex){ex.printStackTrace();}
				break;
			case 18:
				Message18 msg18 = new Message18();
				try
				{
					msg18.parse(ais.sixbit());
					parseClassBposition(msg18);
				
				}catch(Exception ex){ex.printStackTrace();}
				break;
			case 19:
				Message19 msg19 = new Message19();
				try
				{
					msg19.parse(ais.sixbit());
					parseExtendedClassBposition(msg19);
				
				} catch(Exception ex){ex.printStackTrace();}
				break;
			case 21:
				Message21 msg21 = new Message21();
				try
				{
					msg21.parse(ais.sixbit());
					parseA2N(msg21);
				} catch(Exception ex){ex.printStackTrace();}
				break;
	
			// Unlisted message ids do nothing and leave the table unchanged.
			default:
				break;
			    
			}
		}
	}
	
	/**
	 * Returns the updated ship, or null when the report's position is invalid; on null, nothing is
	 * inserted and the UI is not notified.
	 */
	ShipAnnotation parseVesselPosition(PositionMessage msg)
	{
		double bearing;
		boolean bad = false;
		
		// Can be null if the service has been collected; then the service's own map is not
		// searched, no info lookup starts and no UI call happens.
		CloudService cs = mCloudServiceReference.get();
		// The key format "M" + MMSI + "B" is the same one used by every method here, so different
		// message types for one vessel update the same entry; e.g. MMSI 211000000 gives
		// "M211000000B".
		String shipUid = "M"+Long.toString(msg.userid())+"B";
		if(msg.userid() == debugShip){
			EPLog.d("tcp ship: ", shipUid);
		}
        ShipAnnotation ship = null;
        synchronized(lock1) 
		{
			// A ship found only in the service's map is reused as the same object and, if the
			// report is valid, is also put into this map, so both maps then share it.
			if(mShipAnnotationsForMap.containsKey(shipUid))
			{
				// existing ship
				ship = mShipAnnotationsForMap.get(shipUid);
			}else if(cs != null && cs.mShipAnnotationsForMap != null && cs.mShipAnnotationsForMap.containsKey(shipUid)) {
				// existing ship
				ship = cs.mShipAnnotationsForMap.get(shipUid);			
			} else {
				// new ship
				if(msg.userid() == debugShip){
					EPLog.d("creating new ship for : ", shipUid);
				}
				// A ship first seen here gets a background lookup on its own thread, with this
				// object as the listener; if this report is invalid the ship is never stored, and
				// onGotShipInfo will then find nothing to update.
				ship = new ShipAnnotation();
				ship.mUid = shipUid;
				ship.setMMsi(Long.toString(msg.userid()));
				if(cs != null) {
					new Thread(new GetShipInfoOperation(cs, this, ship.mMmsi, Prefs.getBBUID(cs))).start();
				}
							
			}
			
			// Saved so an invalid report can restore the previous location, which is null for a
			// new ship.
			Location lastLocation = ship.mLocation;
			ship.mLocation = new Location("Local UDP");
			
			ship.mStatus = msg.nav_status();
			
			// sog is in tenths of a knot, stored as m/s
			double knots = msg.sog();
			if(knots < 0) knots = 0.0;
			// Example: raw sog 123 gives 12.3 knots, times 0.5144 gives about 6.33 m/s; negative
			// raw values are clamped to 0 first.
			ship.mSog = ((knots/10.0)*0.5144); 
			ship.mLocation.setSpeed((float)ship.mSog);
		
			
			// Course arrives in tenths of a degree, e.g. 2705 gives 270.5; negative values become
			// 0.
			double cog = msg.cog()/10.0f;
			if(cog < 0) cog = 0.0;
			ship.mCog = cog;
			if(msg.userid() == debugShip){
				EPLog.d("tcp ship: ", Double.toString(cog));
			}
			ship.mLocation.setBearing((float)cog);
			ship.mHeading = msg.true_heading();
			
			// Raw coordinates are divided by 600000 to get degrees, e.g. 30000000 gives 50.0; the
			// range checks below run on these degree values.
			double lat = msg.latitude()/600000.0f;
			double lon = msg.longitude()/600000.0f;
			// A position of exactly 0,0, or one outside ±90/±180, marks the report bad. The ship
			// is still written to below, but it keeps its last location, is not put into the map
			// and the UI is not told.
			if(lat == 0 && lon == 0) bad = true;
				
			if(lat > 90 || lat < -90 ) bad = true;
			if(lon > 180 || lon < -180 ) bad = true;
			ship.mLocation.setLatitude(lat);
			ship.mLocation.setLongitude(lon);
			// keep the nav status consistent with the reported speed
			if(ship.mLocation.getSpeed() > 0.1f && Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 0;
			if(ship.mLocation.getSpeed() < 0.1f && !Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 15;
			
			// The ship's accuracy is always set positive, so only the own fix's accuracy decides
			// whether distance and bearing are computed below.
			ship.mLocation.setAccuracy(10f);
			ShipAnnotation myShip = new ShipAnnotation();
			myShip.mLocation = mMyShipLocation;
			
			// Without a usable own fix, distance and bearing are reset to 0 instead of keeping
			// older values.
			if(mMyShipLocation != null && mMyShipLocation.getAccuracy() > 0.0f && ship.mLocation.getAccuracy() > 0.0f)
			{
				BearingAndDistance band = ShipAnnotation.getCurrentBearingAndLocationTo(myShip, ship);
				ship.mDistance = band.distance;
				bearing = band.bearing;
				// Normalises the bearing into 0 to 360, e.g. -30 gives 330 and 370 gives 10.
				ship.mBearing = (float)((bearing+360d)%360d);
			} else {
				ship.mDistance = 0f;
				ship.mBearing = 0f;
			}
			
			Date today = new Date();
			today.getSeconds();
	        int utc_sec = msg.utc_sec;
	        // Only the seconds come from the message; date, hour and minute are the receiver's
	        // current time. Values 60 to 63 mean no time stamp, so the receiver's second stays.
	        if (utc_sec < 60) today.setSeconds(utc_sec);
	        
	        
			
			 ship.mTime = today;
			 ship.mLocation.setTime(today.getTime());
			
			// CPA is computed against a temporary ShipAnnotation that holds only the own location,
			// which may be null when no fix exists.
			CPA cpa = ship.cpaTime(myShip);
			ship.mCpaTime = cpa.t;
			ship.mCpaDistance = cpa.d;
			ship.mCpaRelativeBearing = cpa.a;
			
			// Rebuilt from the stored MMSI string; this value, not shipUid, is the key used for
			// the insert below.
			ship.mUid = "M"+ship.mMmsi+"B";
			
			// Returning here leaves the synchronized block, which releases lock1. An entry already
			// in either map gets its last location back and keeps the other fields just written,
			// because it is the same object.
			if(bad) { ship.mLocation = lastLocation; return null; }
			// insert or update the ship
			if(ship != null) mShipAnnotationsForMap.put(ship.mUid, ship);	
		}
		// Runs after lock1 is released, so AddNewShip is called without holding the lock; it is
		// called for new and existing ships alike.
		if (cs != null && cs.mBoatBeaconActivityReference != null) {
			BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
			if(bba != null && bba.mIsUnpaused)
			    bba.AddNewShip(ship);
		}
		return ship;
	}
	
	
	
	/**
	 * Merges static voyage data into the ship and returns it; unlike the position handlers, it
	 * checks only this map, starts no info lookup and always returns a ship.
	 */
	ShipAnnotation parseVesselStatus(Message5 msg)
	{
		boolean bad = false;
		
		String shipUid = "M"+Long.toString(msg.userid())+"B";
        ShipAnnotation ship = null;
        synchronized(lock1) 
		{
			// A ship created here has no location, so it is stored but is neither searchable nor
			// sent to the UI until a position report arrives.
			if(mShipAnnotationsForMap.containsKey(shipUid))
			{
				// existing ship
			    ship = mShipAnnotationsForMap.get(shipUid);
			}else {
				// new ship
				ship = new ShipAnnotation();
				ship.mUid = shipUid;
				ship.setMMsi(Long.toString(msg.userid()));
			}
			
			ship.mShipName = msg.name;
			ship.mShipType = msg.ship_type;
			ship.mCallsign = msg.callsign();
			ship.mImo = Long.toString(msg.imo);
			double distA = msg.dim_bow;
			double distB = msg.dim_stern;
			double distC = msg.dim_port;
			double distD = msg.dim_starboard;
			ship.mDraught = msg.draught;
			// eta() is used as epoch milliseconds for the Date.
			Date etaDate = new Date(msg.eta());
			ship.mEta = etaDate;
			ship.mDestination = msg.dest;
			// Length is bow plus stern and width is port plus starboard, truncated to int, e.g.
			// 100 + 20 gives 120.
			ship.mLength = (int) (distA + distB);
			ship.mWidth = (int)(distC + distD);
			
			// Grouped as (SART with empty name) or (name equal to "Unknown" in any case), so the
			// second case renames any vessel, SART or not.
			if((ship.isSART() && Utils.isEmpty(ship.mShipName)) || ship.mShipName.equalsIgnoreCase("Unknown"))
			{
				ship.mShipName="SART";
				
			}
			

			ship.mUid = "M"+ship.mMmsi+"B";
			
			if(bad) return null;
			if(ship != null) mShipAnnotationsForMap.put(ship.mUid, ship);
		}
        CloudService cs = mCloudServiceReference.get();
        if (ship!=null && cs != null && cs.mBoatBeaconActivityReference != null) {
			BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
			// Only ships that already have a location are sent to the UI.
			if(bba != null && bba.mIsUnpaused && ship.mLocation != null)
			    bba.AddNewShip(ship);
		}
		return ship;
	}
	
	
	
	/**
	 * Same flow as parseVesselPosition, but without heading and with altitude; the speed formula
	 * here has no division by ten, so raw 100 becomes 51.44 m/s.
	 */
	ShipAnnotation parseAircraftPosition(Message9 msg)
	{
		boolean bad = false;
		double bearing;
		CloudService cs = mCloudServiceReference.get();
		String shipUid = "M"+msg.userid()+"B";
        ShipAnnotation ship = null;
        synchronized(lock1) 
		{
			
			
			if(mShipAnnotationsForMap.containsKey(shipUid))
			{
				// existing ship
			    ship = mShipAnnotationsForMap.get(shipUid);
			}else if(cs != null && cs.mShipAnnotationsForMap != null && cs.mShipAnnotationsForMap.containsKey(shipUid)){
				// existing ship
			    ship = cs.mShipAnnotationsForMap.get(shipUid);				
			} else {
				// new ship
				ship = new ShipAnnotation();
				ship.mUid = shipUid;
				ship.setMMsi(Long.toString(msg.userid()));
				if(cs != null) {
					new Thread(new GetShipInfoOperation(cs, this, ship.mMmsi, Prefs.getBBUID(cs))).start(); 
				}
				
			}
			
			Location lastLocation = ship.mLocation;
			ship.mLocation = new Location("Local UDP");
			
			double knots = msg.sog();
			if(knots < 0) knots = 0.0;
			ship.mSog = (0.5144*knots);
			ship.mLocation.setSpeed((float)ship.mSog);
		
			
			double cog = msg.cog()/10.0f;
			if(cog < 0) cog = 0.0;
			ship.mCog = cog;
			ship.mLocation.setBearing((float)cog);
			// Altitude is copied as given, with no range check.
			ship.mAlt = msg.altitude;
			
			double lat = msg.latitude()/600000.0f;
			double lon = msg.longitude()/600000.0f;
			if(lat == 0 && lon == 0) bad = true;
				
			if(lat > 90 || lat < -90 ) bad = true;
			if(lon > 180 || lon < -180 ) bad = true;
			ship.mLocation.setLatitude(lat);
			ship.mLocation.setLongitude(lon);
			// keep the nav status consistent with the reported speed
			if(ship.mLocation.getSpeed() > 0.1f && Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 0;
			if(ship.mLocation.getSpeed() < 0.1f && !Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 15;
			
			ship.mLocation.setAccuracy(10f);
			ShipAnnotation myShip = new ShipAnnotation();
			myShip.mLocation = mMyShipLocation;
			
			if(mMyShipLocation != null && mMyShipLocation.getAccuracy() > 0.0f && ship.mLocation.getAccuracy() > 0.0f)
			{
				BearingAndDistance band = ShipAnnotation.getCurrentBearingAndLocationTo(myShip, ship);
				ship.mDistance = band.distance;
				bearing = band.bearing;
				ship.mBearing = (float)((bearing+360d)%360d);
			} else {
				ship.mDistance = 0f;
				ship.mBearing = 0f;
			}
			
			Date today = new Date();
			today.getSeconds();
	        int utc_sec = msg.utc_sec;
	        // Example: receiver time 12:34:50 with utc_sec 5 gives 12:34:05; a stamp of 58 read at
	        // 12:35:02 gives 12:35:58.
	        if (utc_sec < 60) today.setSeconds(utc_sec);
	        
	        
			
			 ship.mTime = today;
			 ship.mLocation.setTime(today.getTime());
			
			CPA cpa = ship.cpaTime(myShip);
			ship.mCpaTime = cpa.t;
			ship.mCpaDistance = cpa.d;
			ship.mCpaRelativeBearing = cpa.a;
			
			ship.mUid = "M"+ship.mMmsi+"B";
			
			// As in parseVesselPosition, an invalid report restores the old location but leaves
			// the other fields just written on an existing entry.
			if(bad) { ship.mLocation = lastLocation; return null; }
			if(ship != null) mShipAnnotationsForMap.put(ship.mUid, ship);
		}
		if (cs != null && cs.mBoatBeaconActivityReference != null) {
			BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
			if(bba != null && bba.mIsUnpaused)
			    bba.AddNewShip(ship);
		}
		return ship;
	}
	
	/**
	 * Class B handler with the same lookup, validity and notify steps as parseVesselPosition; it
	 * does not write nav status from the message, so only the speed rules below change it.
	 */
	ShipAnnotation parseClassBposition(Message18 msg)
	{
		double bearing;
		boolean bad = false;
		
		CloudService cs = mCloudServiceReference.get();
		String shipUid = "M"+msg.userid()+"B";
        ShipAnnotation ship = null;
        synchronized(lock1) 
		{
			if(mShipAnnotationsForMap.containsKey(shipUid))
			{
				// existing ship
			    ship = mShipAnnotationsForMap.get(shipUid);
			}else if(cs != null && cs.mShipAnnotationsForMap != null && cs.mShipAnnotationsForMap.containsKey(shipUid)){
				// existing ship
			    ship = cs.mShipAnnotationsForMap.get(shipUid);				
			} else {			
				// new ship
				ship = new ShipAnnotation();
				ship.mUid = shipUid;
				ship.setMMsi(Long.toString(msg.userid()));
				if(cs != null) {
					new Thread(new GetShipInfoOperation(cs, this, ship.mMmsi, Prefs.getBBUID(cs))).start(); 
				}
							
			}
			
			Location lastLocation = ship.mLocation;
			ship.mLocation = new Location("Local UDP");
			
			// sog is in tenths of a knot, stored as m/s
			double knots = msg.sog();
			if(knots < 0) knots = 0.0;
			ship.mSog = ((knots/10.0)*0.5144); 
			ship.mLocation.setSpeed((float)ship.mSog);
		
			
			double cog = msg.cog()/10.0f;
			if(cog < 0) cog = 0.0;
			ship.mCog = cog;
			ship.mLocation.setBearing((float)cog);
			ship.mHeading = msg.true_heading();
			
			double lat = msg.latitude()/600000.0f;
			double lon = msg.longitude()/600000.0f;
			if(lat == 0 && lon == 0) bad = true;
				
			if(lat > 90 || lat < -90 ) bad = true;
			if(lon > 180 || lon < -180 ) bad = true;
			ship.mLocation.setLatitude(lat);
			ship.mLocation.setLongitude(lon);
			// keep the nav status consistent with the reported speed
			if(ship.mLocation.getSpeed() > 0.1f && Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 0;
			if(ship.mLocation.getSpeed() < 0.1f && !Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 15;
			
			ship.mLocation.setAccuracy(10f);
			ShipAnnotation myShip = new ShipAnnotation();
			myShip.mLocation = mMyShipLocation;
			
			if(mMyShipLocation != null && mMyShipLocation.getAccuracy() > 0.0f && ship.mLocation.getAccuracy() > 0.0f)
			{
				BearingAndDistance band = ShipAnnotation.getCurrentBearingAndLocationTo(myShip, ship);
				ship.mDistance = band.distance;
				bearing = band.bearing;
				ship.mBearing = (float)((bearing+360d)%360d);
			} else {
				ship.mDistance = 0f;
				ship.mBearing = 0f;
			}
			
			Date today = new Date();
			today.getSeconds();
	        int utc_sec = msg.utc_sec;
	        if (utc_sec < 60) today.setSeconds(utc_sec);
	        
	        
			
			 ship.mTime = today;
			 ship.mLocation.setTime(today.getTime());
			
			CPA cpa = ship.cpaTime(myShip);
			ship.mCpaTime = cpa.t;
			ship.mCpaDistance = cpa.d;
			ship.mCpaRelativeBearing = cpa.a;
			
			
			ship.mUid = "M"+ship.mMmsi+"B";
			
			if(bad) { ship.mLocation = lastLocation; return null; }
			if(ship != null) mShipAnnotationsForMap.put(ship.mUid, ship);
		}
		if (cs != null && cs.mBoatBeaconActivityReference != null) {
			BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
			if(bba != null && bba.mIsUnpaused)
			    bba.AddNewShip(ship);
		}
		return ship;
	}
	
	
	/**
	 * Extended class B handler: position fields as in parseClassBposition plus name, type and
	 * dimensions from the same message.
	 */
	ShipAnnotation parseExtendedClassBposition(Message19 msg)
	{
		double bearing;
		boolean bad = false;
		CloudService cs = mCloudServiceReference.get();
		String shipUid = "M"+msg.userid()+"B";
        ShipAnnotation ship = null;
        synchronized(lock1) 
		{
			if(mShipAnnotationsForMap.containsKey(shipUid))
			{
				// existing ship
				    ship = mShipAnnotationsForMap.get(shipUid);
			}else if(cs != null && cs.mShipAnnotationsForMap != null && cs.mShipAnnotationsForMap.containsKey(shipUid)){
					// existing ship
				    ship = cs.mShipAnnotationsForMap.get(shipUid);				
			} else {
				// new ship
				ship = new ShipAnnotation();
				ship.mUid = shipUid;
				ship.setMMsi(Long.toString(msg.userid()));
				if(cs != null) {
					new Thread(new GetShipInfoOperation(cs, this, ship.mMmsi, Prefs.getBBUID(cs))).start();
				}
				
			}
			
			Location lastLocation = ship.mLocation;
			ship.mLocation = new Location("Local UDP");
			
			// sog is in tenths of a knot, stored as m/s
			double knots = msg.sog();
			if(knots < 0) knots = 0.0;
			ship.mSog = ((knots/10.0)*0.5144); 
			ship.mLocation.setSpeed((float)ship.mSog);
		
			
			double cog = msg.cog()/10.0f;
			if(cog < 0) cog = 0.0;
			ship.mCog = cog;
			ship.mLocation.setBearing((float)cog);
			ship.mHeading = msg.true_heading();
			
			double lat = msg.latitude()/600000.0f;
			double lon = msg.longitude()/600000.0f;
			if(lat == 0 && lon == 0) bad = true;
				
			if(lat > 90 || lat < -90 ) bad = true;
			if(lon > 180 || lon < -180 ) bad = true;
			ship.mLocation.setLatitude(lat);
			ship.mLocation.setLongitude(lon);
			// keep the nav status consistent with the reported speed
			if(ship.mLocation.getSpeed() > 0.1f && Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 0;
			if(ship.mLocation.getSpeed() < 0.1f && !Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 15;
			
			ship.mLocation.setAccuracy(10f);
			ShipAnnotation myShip = new ShipAnnotation();
			myShip.mLocation = mMyShipLocation;
			
			if(mMyShipLocation != null && mMyShipLocation.getAccuracy() > 0.0f && ship.mLocation.getAccuracy() > 0.0f)
			{
				BearingAndDistance band = ShipAnnotation.getCurrentBearingAndLocationTo(myShip, ship);
				ship.mDistance = band.distance;
				bearing = band.bearing;
				ship.mBearing = (float)((bearing+360d)%360d);
			} else {
				ship.mDistance = 0f;
				ship.mBearing = 0f;
			}
			
			Date today = new Date();
			today.getSeconds();
	        int utc_sec = msg.utc_sec;
	        if (utc_sec < 60) today.setSeconds(utc_sec);
	        
	        
			
			 ship.mTime = today;
			 ship.mLocation.setTime(today.getTime());
			
			CPA cpa = ship.cpaTime(myShip);
			ship.mCpaTime = cpa.t;
			ship.mCpaDistance = cpa.d;
			ship.mCpaRelativeBearing = cpa.a;
			
			ship.mUid = "M"+ship.mMmsi+"B";
			// These static fields are written before the validity check, so an existing ship takes
			// the new name and size even when its position report is rejected.
			ship.mShipName = msg.name;
			ship.mShipType = msg.ship_type;
			double distA = msg.dim_bow;
			double distB = msg.dim_stern;
			double distC = msg.dim_port;
			double distD = msg.dim_starboard;
			ship.mLength = (int) (distA + distB);
			ship.mWidth = (int)(distC + distD);
			
			// Returns null with lock1 released; a new ship created for this report is dropped.
			if(bad) { ship.mLocation = lastLocation; return null; }
			if(ship != null) mShipAnnotationsForMap.put(ship.mUid, ship);
		}
		if (cs != null && cs.mBoatBeaconActivityReference != null) {
			BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
			if(bba != null && bba.mIsUnpaused)
			    bba.AddNewShip(ship);
		}
		return ship;
	}
	
	/**
	 * Handles aid-to-navigation reports, which give position, name and dimensions but no speed,
	 * course or heading.
	 */
	ShipAnnotation parseA2N(Message21 msg)
	{
		boolean bad = false;
		CloudService cs = mCloudServiceReference.get();
		String shipUid = "M"+msg.userid()+"B";
        ShipAnnotation ship = null;
        synchronized(lock1) 
		{
			if(mShipAnnotationsForMap.containsKey(shipUid))
			{
				// existing ship
					ship = mShipAnnotationsForMap.get(shipUid);
			}else if(cs!=null && cs.mShipAnnotationsForMap != null && cs.mShipAnnotationsForMap.containsKey(shipUid)) {
					// existing ship
				    ship = cs.mShipAnnotationsForMap.get(shipUid);				
			} else {
				// new ship
				ship = new ShipAnnotation();
				ship.mUid = shipUid;
				ship.setMMsi(Long.toString(msg.userid()));
				if(cs != null) {
					new Thread(new GetShipInfoOperation(cs, this, ship.mMmsi, Prefs.getBBUID(cs))).start();
				}
				
			}
			
			Location lastLocation = ship.mLocation;
			// A fresh Location has no speed set, so getSpeed reads 0 below and the second status
			// rule applies whenever the status is not stationary.
			ship.mLocation = new Location("Local UDP");
			
			double lat = msg.latitude()/600000.0f;
			double lon = msg.longitude()/600000.0f;
			if(lat == 0 && lon == 0) bad = true;
				
			if(lat > 90 || lat < -90 ) bad = true;
			if(lon > 180 || lon < -180 ) bad = true;
			ship.mLocation.setLatitude(lat);
			ship.mLocation.setLongitude(lon);
			// keep the nav status consistent with the reported speed
			if(ship.mLocation.getSpeed() > 0.1f && Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 0;
			if(ship.mLocation.getSpeed() < 0.1f && !Utils.isShipStatusStationary(ship.mStatus)) ship.mStatus = 15;
			
			ship.mLocation.setAccuracy(10f);
			ShipAnnotation myShip = new ShipAnnotation();
			myShip.mLocation = mMyShipLocation;
			
			if(mMyShipLocation != null && mMyShipLocation.getAccuracy() > 0.0f && ship.mLocation.getAccuracy() > 0.0f)
			{
				BearingAndDistance band = ShipAnnotation.getCurrentBearingAndLocationTo(myShip, ship);
				ship.mDistance = band.distance;
				double bearing = band.bearing;
				ship.mBearing = (float)((bearing+360d)%360d);
			} else {
				ship.mDistance = 0f;
				ship.mBearing = 0f;
			}
			
			Date today = new Date();
			today.getSeconds();
	        int utc_sec = msg.utc_sec;
	        if (utc_sec < 60) today.setSeconds(utc_sec);
	        
	        
			
			 ship.mTime = today;
			 ship.mLocation.setTime(today.getTime());
			
			CPA cpa = ship.cpaTime(myShip);
			ship.mCpaTime = cpa.t;
			ship.mCpaDistance = cpa.d;
			ship.mCpaRelativeBearing = cpa.a;			
			ship.mUid = "M"+ship.mMmsi+"B";
			ship.mShipName = msg.name;
			double distA = msg.dim_bow;
			double distB = msg.dim_stern;
			double distC = msg.dim_port;
			double distD = msg.dim_starboard;
			// Same dimension sums as for ships, e.g. bow 5 plus stern 5 gives length 10.
			ship.mLength = (int) (distA + distB);
			ship.mWidth = (int)(distC + distD);
			
			// Name and dimensions above are already written to an existing entry even when the
			// position is rejected here.
			if(bad) { ship.mLocation = lastLocation; return null; }
			if(ship != null) mShipAnnotationsForMap.put(ship.mUid, ship);
		}
		if (cs!=null && cs.mBoatBeaconActivityReference != null) {
			BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
			if(bba != null && bba.mIsUnpaused)
			    bba.AddNewShip(ship);
		}
		return ship;
	}

	/**
	 * Callback for the background lookups; it updates only a ship already in this map, and its
	 * static fields are overwritten with whatever the lookup returned, including empty values.
	 */
	@Override
	public void onGotShipInfo(ShipAnnotation aship) {
		if(aship != null)
		{
			ShipAnnotation ship = null;
			String shipUid = "M"+aship.mMmsi+"B";
			synchronized(lock1) 
			{
				// A ship that was never stored, for example one whose first report was invalid, is
				// ignored here.
				if(mShipAnnotationsForMap.containsKey(shipUid))
				{
					// existing ship
					ship = mShipAnnotationsForMap.get(shipUid);
					// update ship info
					ship.mShipName = aship.mShipName;
					ship.mShipType = aship.mShipType;
					ship.mDestination = aship.mDestination;
					ship.mCallsign = aship.mCallsign;
					ship.mImo = aship.mImo;
					ship.mDraught = aship.mDraught;
					ship.mEta = aship.mEta;
					ship.mLength = aship.mLength;
					ship.mWidth = aship.mWidth;	
				}
			}
			// Uses the reference set by updateShipsFromAISMessage; the UI is notified after the
			// lock is released, and only if a ship was updated.
			CloudService cs = mCloudServiceReference.get();
			if(ship!=null && cs != null && cs.mBoatBeaconActivityReference != null) {
				BoatBeaconActivity bba = cs.mBoatBeaconActivityReference.get();
				if(bba != null && bba.mIsUnpaused) {
				    bba.AddNewShip(ship);
				}
			}
		}
	}
}
