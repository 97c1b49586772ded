/*
 * Holds one tracked AIS target (a vessel, aircraft, SART, an Anchor or MOB marker, or the own
 * boat) and derives what the map and detail screens show for it. Its state lives in public fields,
 * read back from a Parcel or assigned directly; setMMsi keeps the plane and SART flags in step
 * with the MMSI. writeToParcel and readFromParcel mirror each other field by field. Dead-reckoning
 * helpers project a last fix forward in time, and cpaTime combines two projected positions and
 * velocity vectors into a closest point of approach, whose stored results feed cpaPanic, the CPA
 * strings and the detail rows.
 */
package com.zallalix.boatbeacon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShipAnnotation implements Parcelable {
	
	//defaults allow marker for multiple annotations to be created
	public String mUid = "";
	/**
	 * Last fix; its speed (m/s), bearing, time and accuracy drive dead reckoning, dimming, CPA and
	 * the report rows, and those methods read it directly, so it must be set before they are
	 * called.
	 */
	public Location mLocation;  //last reported location
	public Date mUpdateTime;	//date of update. 
	public Date mTime;			//last update time
	public long mAlarmTime;
	public String mShipName;
	public String mMmsi;
	public boolean mIsPlane = false;
	public boolean mIsSART = false;
	public String mBbsi;
	public boolean mDecommissioned;
	/**
	 * Shown as degrees true next to mDistance in the Distance row.
	 */
	public float mBearing;
	/**
	 * AIS ship type code; 30 and 51 get dedicated icons and no tint, other values are matched by
	 * named code or bucketed by tens for colour and label.
	 */
	public int mShipType;
	public String mDestination;
	public String mCallsign;
	public Date mEta;
	/**
	 * Metres: divided by 1852 for the nautical-mile row, and cpaTime skips targets beyond 100000.
	 */
	public double mDistance;
	public String mMessage = "";
	public String mImo;
	/**
	 * Course over ground in degrees; only used to rotate the icon, while dead reckoning and CPA
	 * use the Location bearing.
	 */
	public double mCog;
	/**
	 * Compared against m/s thresholds in maxEstimateTime, whereas the displayed speed comes from
	 * the Location.
	 */
	public double mSog;
	public double mAlt;
	/**
	 * AIS navigational status; 1, 5 and 6 count as stationary, and 14 with a SART MMSI means
	 * active.
	 */
	public int mStatus;
	public double mHeading;
	/**
	 * Use this rather than assigning mMmsi directly: it recomputes mIsPlane and mIsSART, which
	 * isPlane and isSART return instead of re-parsing the MMSI.
	 */
	public void setMMsi(String mmsi) {
		mMmsi = mmsi;
		mIsPlane = mmsiIsPlane(mMmsi);
		mIsSART = mmsiIsSART(mMmsi);
	}
	/**
	 * Length and width in whole metres, shown as feet by multiplying by 3.28 and truncating.
	 */
	public int mLength;
	public int mWidth;
	public int mPob;
	/**
	 * Stored in tenths of a metre; reportAttributes divides by 10.
	 */
	public double mDraught;
	/**
	 * Compared case-insensitively with the group preference by groupShip; an empty string means no
	 * group.
	 */
	public String mGroup = "";
	/**
	 * CPA results in metres, seconds and degrees relative to own course, read by cpaPanic and the
	 * CPA row.
	 */
	public double mCpaDistance;
	public double mCpaRelativeBearing;
	public long mCpaTime;

	/**
	 * Thresholds in m/s, the Location speed unit: 52.6 m/s is about 102.3 kt, the AIS
	 * speed-not-available value; aircraft get a tenfold limit since their speeds exceed the ship
	 * limit.
	 */
	public final static float AIS_SPEED_UNAVAILABLE = 52.6f;
	public final static float AIS_SAR_SPEED_UNAVAILABLE = 526.0f;
	public final static String SHIP_UID = "shipUid";

	
	public ShipAnnotation() {
	}
	
	public ShipAnnotation(Parcel from) {
		readFromParcel(from);
	}

	/**
	 * Field order must match readFromParcel exactly, since Parcel data carries no names; booleans
	 * go as single bytes and null dates as 0.
	 */
	public void writeToParcel(Parcel to, int flags) {
		to.writeString(mUid);
		to.writeParcelable(mLocation, flags);
		to.writeString(mShipName);
		to.writeString(mMmsi);
		to.writeByte((byte)(mIsPlane?1:0));
		to.writeByte((byte)(mIsSART?1:0));
		to.writeString(mBbsi);
		if (mUpdateTime != null) {
			to.writeLong(mUpdateTime.getTime());
		} else {
			to.writeLong(0);
		}
		to.writeLong(mAlarmTime);
		to.writeByte((byte)(mDecommissioned?1:0));
		to.writeInt(mShipType);
		to.writeDouble(mCog);
		to.writeDouble(mSog);
		to.writeDouble(mAlt);
		to.writeString(mDestination);
		to.writeString(mCallsign);
		to.writeString(mImo);
		to.writeInt(mStatus);
		to.writeInt(mPob);
		to.writeDouble(mHeading);
		to.writeInt(mLength);
		to.writeInt(mWidth);
		to.writeDouble(mDraught);
		if (mEta != null) {
			to.writeLong(mEta.getTime());
		} else {
			to.writeLong(0);
		}
		// mTime has no null fallback here, so it must be set before the object is parcelled.
		to.writeLong(mTime.getTime());
		to.writeString(mMessage);
		to.writeString(mGroup);
		to.writeDouble(mDistance);
		to.writeFloat(mBearing);
		to.writeLong(mCpaTime);
		to.writeDouble(mCpaDistance);
		to.writeDouble(mCpaRelativeBearing);
	}

	/**
	 * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor,
	 * which reads fields back in write order.
	 */
	public static final Parcelable.Creator<ShipAnnotation> CREATOR
		= new Parcelable.Creator<ShipAnnotation>() {
		public ShipAnnotation createFromParcel(Parcel in) {
			return new ShipAnnotation(in);
		}

		public ShipAnnotation[] newArray(int size) {
			return new ShipAnnotation[size];
		}
	};

	/**
	 * Reads in writeToParcel's order; a stored time of 0 or below leaves mUpdateTime and mEta null
	 * on a fresh object, while mTime is rebuilt from whatever was written, so a 0 comes back as
	 * the epoch.
	 */
	private void readFromParcel(Parcel from) {
		mUid = from.readString();
		// The Location class loader is needed to unmarshal the nested Parcelable.
		mLocation = from.readParcelable(Location.class.getClassLoader());
		mShipName = from.readString();
		mMmsi = from.readString();
		mIsPlane = from.readByte() != 0;
		mIsSART = from.readByte() != 0;
		mBbsi = from.readString();
		long temp = from.readLong();
		if (temp > 0) {
			mUpdateTime = new Date(temp);
		}
		mAlarmTime = from.readLong();
		mDecommissioned = from.readByte() != 0;
		mShipType = from.readInt();
		mCog = from.readDouble();
		mSog = from.readDouble();
		mAlt = from.readDouble();
		mDestination = from.readString();
		mCallsign = from.readString();
		mImo = from.readString();
		mStatus = from.readInt();
		mPob = from.readInt();
		mHeading = from.readDouble();
		mLength = from.readInt();
		mWidth = from.readInt();
		mDraught = from.readDouble();
		temp = from.readLong();
		if (temp > 0) {
			mEta = new Date(temp);
		}
		mTime = new Date(from.readLong());
		mMessage = from.readString();
		mGroup = from.readString();
		mDistance = from.readDouble();
		mBearing = from.readFloat();
		mCpaTime = from.readLong();
		mCpaDistance = from.readDouble();
		mCpaRelativeBearing = from.readDouble();
	}

	@Override
	public int describeContents() {
	    return 0;
	}	
	
	/**
	 * True only when the preferred group and the ship's group are both non-empty and equal
	 * ignoring case, so an empty preference never matches an empty ship group.
	 */
	public static boolean groupShip(Context context, ShipAnnotation ship) {
		return ((!Utils.isEmpty(ShipPrefs.getGroup(context)) &&
			!Utils.isEmpty(ship.mGroup)) && 
			ShipPrefs.getGroup(context).equalsIgnoreCase(ship.mGroup));
	}
	
	
	/**
	 * A missing fix counts as unavailable; otherwise the Location speed is compared with the plane
	 * or ship limit and anything above counts as unavailable.
	 */
	public boolean speedUnavailable() {
		//some weird Vessal AIS information contains 'Waypoint' SOG of 102.3kt.
		if (mLocation != null && isPlane()) {
			return (mLocation.getSpeed() > AIS_SAR_SPEED_UNAVAILABLE);
			} else if (mLocation != null && !isPlane()) {
			return (mLocation.getSpeed() > AIS_SPEED_UNAVAILABLE);
			} 
		return true;
	}

	/**
	 * Only statuses 1, 5 and 6 return true; every other value, including out-of-range ones, falls
	 * through to false.
	 */
	public static boolean isShipStatusStationary(int status) {
		 switch(status) {
		    case 0:
		        // under way engine
		        break;
		    case 1:  //At Anchor
		        return true;
		    case 2:
		        //Not under command
		        break;
		    case 3:
		        //Restriced maneuverability
		        break;
		    case 4:
		        //Constrained by her draught
		        break;
		    case 5:
		    	//moored
		        return true;
		    case 6:
		        //Aground
		        return true;
		    case 7:
		        //Engaged in fishing
		        break;
		    case 8:
		        //Sailing under way
		        break;
		    case 9:
		        //Reserved HSC/Wing in ground
		        break;
		    case 10:
		        //Reserved ??? Spare in ais-catcher
		        break;
		    case 11:
		        //Reserved -- Towing Astern ais-catcher
		        break;
		    case 12:
		        //Reserved -- Pushing
		        break;
		    case 13:
		        //Reserved -- ??? ais-catcher
		        break;
		    case 14:
		        //AIS-SART, MOB or EPIRB
		        break;
		    case 15:
		        break;
		        //Default
		    }
		 return false;
	}
	
	/**
	 * Checks run in priority order: the own boat as a dot when not on board, then MMSI markers
	 * (Anchor, MOB, SART, prefixes 99, 00, 111) returning at once, then types 51 and 30, and
	 * finally status and speed choose between the anchor and moving-ship icons. On board, the own
	 * boat falls through to the normal rules. Example: type 70, status 0, 5 m/s gives the ship
	 * icon; the same ship with status 15 gives the anchor.
	 */
	public int getShipTypeShapeId() {
		int shiptype = mShipType;
		int shipStatus;
		int shapeId;
		shipStatus = mStatus;
		boolean moored = isShipStatusStationary(shipStatus);
		
		//Alternative id for our boat
		if (!Utils.isEmpty(mUid) && mUid.equalsIgnoreCase("MyBoat") &&
				!Prefs.sOnBoat) {
			shapeId = R.drawable.bluedot;
		} else {
			if (!Utils.isEmpty(mMmsi)) {
				if (mMmsi.equalsIgnoreCase("Anchor")) {
					return R.drawable.anchorwatch;
				} else if (mMmsi.equalsIgnoreCase("MOB")) {
					return R.drawable.lifebuoy;
				} else if (isSART()) {
					return R.drawable.aissart;
				} else if (mMmsi.startsWith("99")) {
					return R.drawable.navigation;
				} else if (mMmsi.startsWith("00")) {
					return R.drawable.shorestation;
				}
				else if (mMmsi.startsWith("111")) {
					return R.drawable.plane;
				}
			}
			if (shiptype == 51) {
				shapeId = R.drawable.sar_vessel;
			} else if (shiptype == 30) {
				shapeId = R.drawable.fishing;
			} else {
				if (moored)  
				{
					shapeId = R.drawable.anchor;
				} else {
					//Undefined status or unknown speed is drawn as stationary
					if (shipStatus==15) {
						shapeId = R.drawable.anchor;
					} else if (speedUnavailable())
					{
						shapeId = R.drawable.anchor;
					} else {
						shapeId = R.drawable.ship;
					}

				}
			}
		}

		return shapeId;
	}

	/**
	 * Decides whether the colour tint is applied: false for types 30 and 51, SARTs and the special
	 * MMSIs, so dedicated icons from the early returns in getShipTypeShapeId stay untinted;
	 * vessels with an empty MMSI are tinted.
	 */
	boolean getShipShade() {
		int shiptype = mShipType;
		String mmsi = mMmsi;
		if (shiptype == 30 || shiptype == 51 || isSART()) {
			return false;
		} else {
			if (Utils.isEmpty(mMmsi)) {
				return true;
			} else if(!mmsi.equalsIgnoreCase("Anchor") &&
					  !mmsi.equalsIgnoreCase("MOB") &&
					  !mmsi.startsWith("99") &&
					  !mmsi.startsWith("00") &&
					  !mmsi.startsWith("111")) {
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Opaque ARGB colours used as multiply tints; multiplying keeps icon shading, so white leaves
	 * an icon unchanged and black turns it black.
	 */
	final static int BLACK_SHIP = 0xFF000000;
	final static int DGREY_SHIP = 0xFF444444;
	final static int GREY_SHIP = 0xFF888888;
	final static int LGREY_SHIP = 0xFFCCCCCC;
	final static int WHITE_SHIP = 0xFFFFFFFF;
	final static int RED_SHIP = 0xFFFF0000;
	final static int GREEN_SHIP = 0xFF00FF00;
	final static int BLUE_SHIP = 0xFF0000FF;
	final static int YELLOW_SHIP = 0xFFFFFF00;
	final static int MAGENTA_SHIP = 0xFFFF00FF;
	final static int LBLUE_SHIP = 0xFF00FFFF;
	final static int BLACK_FISHING_SHIP = 0xFF000000;
	final static int PURPLE_SHIP = MAGENTA_SHIP;
	final static int ORANGE_SHIP = Color.rgb(0xFF,0x7F,0x00);
	final static int BROWN_SHIP = Color.rgb(0x60,0x33,0x11);
	final static int TURQUOISE_SHIP = Color.rgb(0x00,0xF5,0xFF);
	final static int ORANGE_SAR_SHIP = ORANGE_SHIP;
	final static int PINK_SHIP = Color.rgb(0xFF,0xBF,0xCC);
	
	/**
	 * Defaults to green, and an Anchor MMSI keeps green without looking at the type. Named codes
	 * 30 to 37 and 51 are matched first, the rest by tens: 45 gives yellow, 65 blue, 75 stays
	 * green, 85 red. The 0 for types 30 and 51 is not applied by getShipTypeImage, because
	 * getShipShade is false for them.
	 */
	int getShipTypeColour() {
		int colour = GREEN_SHIP;
		if (mMmsi == null || mMmsi.compareToIgnoreCase("Anchor") != 0)
		{
			switch(mShipType)
	        {
	        case 30:
	            // Fishing, drawn untinted
	        	colour = 0;
	            break;
	        case 31: //towing
	        case 32: //towing
	        	colour = ORANGE_SHIP;
	            break;
	        case 33: //engaged in dredging operations
	        	colour = BROWN_SHIP;
	            break;
	        case 34: //Diving operations
	        	colour = TURQUOISE_SHIP;
	            break;
	        case 35: //military ops
	        	colour = DGREY_SHIP;
	            break;
	        case 36: //sailboat
	        	colour = WHITE_SHIP;
	            break;
	        case 37: //Pleasure craft
	        	colour = PURPLE_SHIP;
	            break;
	        case 51:
	        	//SAR Vessel, drawn untinted
	        	colour = 0;
	        	break;
	        default:
	        	if (mShipType <= 19) {
	        		colour = LGREY_SHIP;
	        	} else if (mShipType <= 29) {
	        			colour = LGREY_SHIP;
	        	} else if (mShipType <= 39) {
	        		colour = LGREY_SHIP;
        		} else if (mShipType <= 49) {
        			colour = YELLOW_SHIP;
        		} else if (mShipType <= 59) {
        			colour = ORANGE_SHIP;
				} else if (mShipType <= 69) {
					colour = BLUE_SHIP;
				} else if (mShipType <= 79) {
					//Cargo keeps the default green
				} else if (mShipType <= 89) {
					colour = RED_SHIP;
				} else if (mShipType <= 99) {
					colour = LGREY_SHIP;
				} else {
					//Others, reserved beyond here.
					colour = LGREY_SHIP;
				}
	        }
		}
		return colour;
	}
	

	
	/**
	 * Computes marker opacity from the age of the last fix in seconds against the offset-corrected
	 * clock; the own boat, Anchor and MOB stay at 1. Older fixes fade in steps, stationary
	 * statuses more slowly: a moving vessel 2000 s old gives 0.1, an anchored one 0.3, and past
	 * 2700 s every other vessel drops to 0.02.
	 */
	float getShipUpdateTimeAlpha() {
		float alpha = 1.0f;
		int shipStatus;
		shipStatus = mStatus;
		//Our location should always be up-to-date.
		//MOB & anchor are never dimmed either.

		if(Utils.isEmpty(mUid) || !mUid.equalsIgnoreCase("MyBoat")) {
			// The offset is in seconds, hence the factor 1000 before subtracting it from the
			// millisecond clock.
			long now = System.currentTimeMillis() - GlobalData.getTimeOffset()*1000;
			// Elapsed seconds since the fix; a fix stamped in the future gives a negative value
			// and leaves alpha at 1.
			long shiptime = -(mLocation.getTime() - now)/1000;
	
			if(Utils.isEmpty(mMmsi) ||
					(!mMmsi.equalsIgnoreCase("Anchor") &&
					!mMmsi.equalsIgnoreCase("MOB"))) {
				//Dim markers that haven't updated for a while
				if(shiptime > 2700) {
					alpha = 0.02f;
				} else if(shiptime > 1800) {
					if (isShipStatusStationary(shipStatus)) {
						alpha = 0.3f;
					} else {
						alpha = 0.1f;
					}
				} else if(shiptime > 900) {
					if (isShipStatusStationary(shipStatus)) {
						alpha = 0.5f;
					} else {
						alpha = 0.3f;
					}
				} else if(shiptime > 180) {
					if (!isShipStatusStationary(shipStatus)) {
						alpha = 0.5f;
					}
				} else if(shiptime > 90) {
					//faster than 14 knots (in m/s)
					if (!speedUnavailable() && mLocation.getSpeed() > 14 * 0.5144) {
						alpha = 0.7f;
					}
				}
			}
		}
		return alpha;
		}
	
	/**
	 * Decodes the chosen icon, draws it centred on a transparent square bitmap as wide as the
	 * icon, rotated about the centre, and tinted by multiplying with the type colour when
	 * getShipShade allows.
	 */
	Drawable getShipTypeImage(Context context) {
		int shapeId = getShipTypeShapeId();
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), shapeId);

		//Rotate & tint  on fetched icon
		Bitmap canvasBitmap;
		int size = icon.getWidth();
		canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		canvasBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(canvasBitmap );
		
		Matrix rotatematrix = new Matrix();
		double rotateangle = mCog;
		
		// Adds a fixed 90 degrees and wraps once: COG 300 becomes 390, then 30; exactly 360 stays,
		// which rotates the same as 0.
		rotateangle += 90.0;
		if (rotateangle > 360.0) {
			rotateangle -= 360.0;
		}
		rotatematrix.setRotate(((float)rotateangle), (float)(canvas.getWidth()/2),
				(float)(canvas.getHeight()/2));
		
		Paint colour = new Paint();

		PorterDuffColorFilter pdf =
				new PorterDuffColorFilter(getShipTypeColour(),
				PorterDuff.Mode.MULTIPLY);
		if (getShipShade()) {
			colour.setColorFilter(pdf);
		}
		
		canvas.setMatrix(rotatematrix);
		// The canvas shares the icon's width, so the x offset is 0 and the y offset centres an
		// icon whose height differs.
		canvas.drawBitmap(icon, ((canvas.getWidth()-icon.getWidth())/2) , ((canvas.getHeight()-icon.getHeight())/2), colour);
		Drawable shipdraw = new BitmapDrawable(canvasBitmap);
		return shipdraw;
	}
	
	String positionText() {
		return (Utils.positionText(mLocation));
	}
	
	/**
	 * MMSI prefixes and SART override the type code; otherwise codes 30 to 37 and 50 to 59 get
	 * fixed labels and the rest are bucketed by tens, e.g. 38 gives Reserved 38, 45 High Speed
	 * Craft, 65 Passenger, and 0 to 19 or above 99 an empty string.
	 */
	public String getShipTypeString() {
		String ship_type;
		if(!Utils.isEmpty(mMmsi)) {
			String mmsi = mMmsi;
			if(mmsi.startsWith("99")) {
				return ("Navigation aid");
			} else if(mmsi.startsWith("00")) {
				return ("Shore Station");
			} else if(mmsi.startsWith("111")) {
				return ("SAR Aircraft");
			} else if(isSART()) {
				return ("SART Alarm");
			}
		}
	     switch(mShipType)
	        {
	        case 30:
	            // Fishing
	        	ship_type = "Fishing";
	            break;
	        case 31: //towing
	        	ship_type = "Towing";
	            break;
	        case 32: //Towing large, length exceeds 200m
	        	ship_type = "Towing";
	            break;
	        case 33:
	        	ship_type = "Dredging";
	            break;
	        case 34: //Dive ops
	        	ship_type = "Diving ops";
	            break;
	        case 35: //Military
	        	ship_type = "Military ops";
	            break;
	        case 36: //Sailing
	        	ship_type = "Sail";
	            break;
	        case 37: //Pleasure.
	        	ship_type = "Pleasure Craft";
	            break;
	        case 50: //Pilot vessel
	        	ship_type = "Pilot Vessel";
	            break;
	        case 51: //SAR vessel
	        	ship_type = "Search and Rescue";
	            break;
	        case 52: //Tug
	        	ship_type = "Tug";
	            break;
	        case 53: //Port Tender
	        	ship_type = "Port Tender";
	            break;
	        case 54: //Anti-pollution Equipment
	        	ship_type = "Anti-pollution";
	            break;
	        case 55: //Law enforcement
	        	ship_type = "Law Enforcement";
	            break;
	        case 56: //Spare - local vessel
	        	ship_type = "Local Vessel";
	            break;
	        case 57: //Spare - local vessel
	        	ship_type = "Local Vessel";
	            break;
	        case 58:
	        	ship_type = "Medical Transport";
	            break;
	        case 59:
	        	ship_type = "Noncombatant ship";
	            break;
	        default:
	        	if (mShipType <= 19) {
	        		ship_type = "";
	        	} else if (mShipType <= 29) {
        			ship_type = "Wing in ground";
	        	} else if (mShipType <= 39) {
	        		ship_type = String.format("Reserved %d", mShipType);
        		} else if (mShipType <= 49) {
        			ship_type = "High Speed Craft";
        		} else if (mShipType <= 59) {
        			ship_type = String.format("Undefined %d", mShipType);
				} else if (mShipType <= 69) {
					ship_type = "Passenger";
				} else if (mShipType <= 79) {
					ship_type = "Cargo";
				} else if (mShipType <= 89) {
					ship_type = "Tanker";
				} else if (mShipType <= 99) {
					ship_type = "Other type";
				} else {
					ship_type = "";
				}
	        }
	    return ship_type;
	}
	
	/**
	 * Codes 0 to 8 have fixed labels; 14 and 15 read as SART active and test only for SART MMSIs,
	 * and everything else, including 9 to 13, reads Not defined.
	 */
	public String getShipStatusString() {
		String ship_status;
	     switch(mStatus)
	        {
	        case 0:
	            ship_status = "Under way using engine";
	            break;
	        case 1:  //At Anchor
	            ship_status = "At anchor";
	            break;
	        case 2:
	            ship_status = "Not under command";
	            break;
	        case 3:
	            ship_status = "Restricted manoeuverability";
	            break;
	        case 4:
	            ship_status = "Constrained by her draught";
	            break;
	        case 5:
	            ship_status = "Moored";
	            break;
	        case 6:
	            ship_status = "Aground";
	            break;
	        case 7:
	            ship_status = "Engaged in Fishing";
	            break;
	        case 8:
	            ship_status = "Under way sailing";
	            break;
	        case 14:
	        	if(isSART()) {
	        		ship_status = "SART ACTIVE";
	        	} else {
	        		ship_status = "Not defined";
	        	}
	            break;
	        case 15:
	        	if(isSART()) {
	        		ship_status = "SART TEST";
	        	} else {
	        		ship_status = "Not defined";
	        	}
	            break;
	            //Default
	        default:
	        	ship_status = "Not defined";
	        }
	    return ship_status;
	}

	/**
	 * Formats milliseconds since the fix, using the same offset-corrected clock as the other age
	 * calculations.
	 */
	public String getUpdateTime() {
		long now;
		now = System.currentTimeMillis() - GlobalData.getTimeOffset()*1000;
		long ago = now - mLocation.getTime();
		return(Utils.formatInterval(ago));
	}

	/**
	 * Caps how many seconds a fix may be extrapolated: 0 when speed is unavailable or below 0.07
	 * m/s, at most 242 s up to 1.5432 m/s (3 knots), at most 122 s above that, otherwise the real
	 * age. A 600 s old fix at 5 m/s gives 122, a 60 s old one gives 60. The speed test reads mSog,
	 * while speedUnavailable reads the Location speed.
	 */
	static long maxEstimateTime(long locationtime, ShipAnnotation ship) {
		if (ship.speedUnavailable()) {
			return(0);
		}
		long now = System.currentTimeMillis() - GlobalData.getTimeOffset()*1000;
		double shipSpeedMs = ship.mSog;
		long shiptime = -(locationtime - now)/1000;
		if(shipSpeedMs < 0.07) {
			shiptime = 0;
		} else if(shipSpeedMs <= 1.5432 && shiptime > 242) { //3NM/hr or less
			shiptime = 242; //+- half the minutes between updates
		} else if (shipSpeedMs > 1.5432 && shiptime > 122) {
			shiptime = 122;
		}

		return (shiptime);
	}

	/**
	 * Same caps as maxEstimateTime, taking speed from a bare Location and without the
	 * unavailable-speed check.
	 */
	static long maxLocationEstimateTime(long locationtime, Location ship) {
		final long now = System.currentTimeMillis() - GlobalData.getTimeOffset()*1000;
		double shipSpeedMs = ship.getSpeed();
		long shiptime = -(locationtime - now)/1000;
		if(shipSpeedMs < 0.07) {
			shiptime = 0;
		} else if(shipSpeedMs <= 1.5432 && shiptime > 242) { //3NM/hr or less
			shiptime = 242; //+- half the minutes between updates
		} else if (shipSpeedMs > 1.5432 && shiptime > 122) {
			shiptime = 122;
		}

		return (shiptime);
	}

	/**
	 * Dead-reckons the last fix shiptime seconds along its bearing on a rhumb line over a sphere
	 * of mean radius 6371 km, returning a copy with the new position and the offset-corrected
	 * current time; with speed unavailable it returns an unchanged copy, time included. Example:
	 * 100 s at 5 m/s is 500 m, an angular distance of about 7.85e-5 rad.
	 */
	static Location getNewLocation(long shiptime, ShipAnnotation ship) {
		Location shipLocation = ship.mLocation;
		Location newLocation;
		if (ship.speedUnavailable()) {
			newLocation = new Location(shipLocation);
		} else {
			final double R = 6371000; //earth's mean radius in m
			double lat1 = shipLocation.getLatitude() * Math.PI / 180;
			double lon1 = shipLocation.getLongitude() * Math.PI / 180;
			double d = shiptime * shipLocation.getSpeed() / R; //metres per second * time /earthSize

			double lat2 = lat1 + d * Math.cos(shipLocation.getBearing() * Math.PI / 180);
			double q;
			//Rhumb line
			double dPhi = Math.log(Math.tan((lat2 / 2) + (Math.PI / 4)) /
					Math.tan((lat1 / 2) + (Math.PI / 4)));
			double dlat = lat2 - lat1;

			// q is the ratio of true to stretched latitude change; on an east-west course dlat and
			// dPhi are both 0, the ratio is NaN, and cos(lat1) is its limit.
			if(!Double.isNaN(dlat/dPhi)) {
				q = dlat/dPhi;
			} else {
				q = Math.cos(lat1);
			}
			double dLon = d * Math.sin(shipLocation.getBearing() * Math.PI / 180) / q;
			// Past a pole the latitude is reflected back, so 95 degrees becomes 85.
			if (Math.abs(lat2) > Math.PI/2) {
				if (lat2 > 0) {
					lat2 = Math.PI - lat2;
				} else {
					lat2 = -Math.PI - lat2;
				}
			}
			//Normalise longitude to -PI..PI
			double lon2 = (lon1 + dLon + 3*Math.PI) % (2*Math.PI) - Math.PI;

			//Save the end location and time
			newLocation = new Location(shipLocation);
			// lon2 was wrapped into -PI..PI by shifting, taking the remainder and shifting back:
			// 3.2 rad becomes 12.62, then 0.058, then -3.083, the same meridian.
			newLocation.setLatitude(lat2 * 180d / Math.PI);
			newLocation.setLongitude(lon2 * 180d / Math.PI);
			// Stamped with the offset-corrected clock used for fix ages, not with the fix time
			// plus shiptime.
			long newTime = (long) (System.currentTimeMillis() - ((double) GlobalData.getTimeOffset()) * 1000);
			newLocation.setTime(newTime);
		}
		return newLocation;
	}

	/**
	 * Projects the fix to now, but by no more than the given cap; a fix 300 s old with cap 122 is
	 * moved 122 s along its track.
	 */
	static Location allocLocationNow(long maxEstimatetime, ShipAnnotation ship) {
		Location shipLocation = ship.mLocation;
		long now = System.currentTimeMillis() - GlobalData.getTimeOffset()*1000;
		long shiptime = -(shipLocation.getTime() - now)/1000;
		//Estimate location now.
		if (shiptime > maxEstimatetime) {
			shiptime = maxEstimatetime;
		}

		return(getNewLocation(shiptime, ship));
	}

	/**
	 * Like allocLocationNow with this annotation's own cap, so slow or stale targets stop
	 * advancing once the cap is reached.
	 */
	public Location getAnimationLocation() {
		long now = System.currentTimeMillis() - GlobalData.getTimeOffset()*1000;
		long shiptime = -(mLocation.getTime() - now)/1000;
		long maxEstimatetime = maxEstimateTime(mLocation.getTime(), this);
		//Estimate location now.
		if (shiptime > maxEstimatetime) {
			shiptime = maxEstimatetime;
		}

		return(getNewLocation(shiptime, this));
	}

	/**
	 * Projects exactly the given seconds from the last fix with no cap, still stamped with the
	 * current time.
	 */
	public Location getFutureLocationN(long shiptime) {
		return(getNewLocation(shiptime, this));
	}

	/**
	 * Treats closest as own ship and this annotation as the target in the static cpaTime.
	 */
	public CPA cpaTime(ShipAnnotation closest) {
		 return(cpaTime(closest, this));
	}

	/**
	 * Projects both fixes to now with their own caps and returns rhumb-line distance and initial
	 * bearing from ship to target.
	 */
	public static BearingAndDistance getCurrentBearingAndLocationTo(ShipAnnotation ship, final ShipAnnotation target) {
//Two boats
        long maxQTime = maxEstimateTime(target.mLocation.getTime(), target);
        Location qlocation = allocLocationNow(maxQTime, target);
        long maxDTime = maxEstimateTime(ship.mLocation.getTime(), ship);
        Location dlocation = allocLocationNow(maxDTime, ship);

        float d = Utils.distanceOnRhumbLine(dlocation, qlocation);
		float Q_brg = Utils.initialBearingOnRhumbLine(dlocation, qlocation);
		BearingAndDistance bandd = new  BearingAndDistance(Q_brg, d);
		return bandd;
	}
	
	/**
	 * Finds the closest point of approach of target relative to ship, assuming straight lines at
	 * constant speed from both positions projected to now. The result stays at time -1 and
	 * distance 10000 when a guard fails: a null argument, unavailable speed on either side,
	 * accuracy of 0 or less or above 400 on either fix, or a target more than 100000 away. Time is
	 * seconds from now; the angle is relative to own course.
	 */
	public static CPA cpaTime(ShipAnnotation ship, ShipAnnotation target) {
		//cpa time
        CPA cpa = new CPA(10000.0, -1L, 0.0);
		cpa.t = -1; //No answer
		cpa.d = 10000.0;
        if (ship == null || target == null) {
        	//no data
        } else if (ship.speedUnavailable()) {
        	//if my data unavailable there's no cpa
        } else if (ship.mLocation.getAccuracy() <= 0) {
        	//disqualify cpa on invalid position
        } else if (target.mLocation.getAccuracy() <= 0) {
           	//disqualify cpa on invalid position
        } else if (ship.mLocation.getAccuracy() > 400) {
          	//disqualify cpa on crap position
        } else if (target.mLocation.getAccuracy() > 400) {
          	//disqualify cpa on crap position
         } else if (target.speedUnavailable()) {
			//if target data unavailable there's no cpa
		} else if (target.mDistance > 100000) {
			//Forget it, this is ridiculously far away
		} else {
        	//Report times in seconds
    		long P_seen = ship.mLocation.getTime()/1000;
    		long Q_seen = target.mLocation.getTime()/1000;
            
            //Estimation time based on boat type plus missed reports
            long maxQTime = maxEstimateTime(target.mLocation.getTime(), target);
            Location qlocation = allocLocationNow(maxQTime, target);
            long maxDTime = maxEstimateTime(ship.mLocation.getTime(), ship);
            Location dlocation = allocLocationNow(maxDTime, ship);

            float d = Utils.distanceOnRhumbLine(dlocation, qlocation);
            // Projected positions under 1 apart count as a collision now, which also avoids a
            // zero-length position vector in the angle formula.
            if(d < 1) {
            	//Sometimes we collide :-)
            	cpa.t = 0;
            	cpa.d = 0;
            } else {
				float Q_brg = Utils.initialBearingOnRhumbLine(dlocation, qlocation);
				// P is the target's position relative to own ship, x along north and y along east
				// from the rhumb bearing.
				double[] P = new double[3]; //R0
				double[] V = new double[3];

				P[0] = d *Math.cos((Q_brg*Math.PI)/180);
				P[1] = d *Math.sin((Q_brg*Math.PI)/180);
				P[2] = 0.0;

				// Velocities in m/s on the same north/east axes from Location speed and bearing; V
				// is the target's velocity relative to own ship.
				double xd = ship.mLocation.getSpeed() * Math.cos((Math.PI*ship.mLocation.getBearing())/180);
				double yd = ship.mLocation.getSpeed() * Math.sin((Math.PI*ship.mLocation.getBearing())/180);
				double xq = target.mLocation.getSpeed() * Math.cos((Math.PI*target.mLocation.getBearing())/180);
				double yq = target.mLocation.getSpeed() * Math.sin((Math.PI*target.mLocation.getBearing())/180);

				V[0] = xq - xd;
				V[1] = yq - yd;
				V[2] = 0.0;

				double p = Math.sqrt(Math.pow(P[0], 2.0) + Math.pow(P[1], 2.0) + Math.pow(P[2], 2.0));
				double v = Math.sqrt(Math.pow(V[0], 2.0) + Math.pow(V[1], 2.0) + Math.pow(V[2], 2.0));

				// a is the angle between relative position and relative velocity, so the miss
				// distance is p times sin(a).
				double a = Math.acos((P[0]*V[0]+P[1]*V[1]+P[2]*V[2])/(v*p));
				//Negative time means the ships are moving apart
				long t = -Math.round((P[0]*V[0]+P[1]*V[1]+P[2]*V[2])/Math.pow(v, 2));
				
				// t = -(P.V)/|V|^2 is when relative distance is smallest. Example: target 1000
				// north closing at 5 m/s gives P=(1000,0), V=(-5,0), t = 5000/25 = 200 s, a = 180
				// degrees, miss distance 0.
				cpa.t = t;
				cpa.d = Math.sin(a)*p;

				//Now work out the bearing away from that point
				cpa.a = 0; //no answer
				// Relative bearing is only worked out for a CPA ahead in time; receding targets
				// keep 0.
				if (cpa.t >= 0) {
					//Positions of both ships at the CPA
					Location ploc = getNewLocation(cpa.t, ship);
					Location qloc = getNewLocation(cpa.t, target);
					// Each last fix is projected cpa.t seconds forward; the bearing from own to
					// target there, minus own course, is normalised into 0..360.
					float cparelativeBearing = ploc.bearingTo(qloc) - ship.mLocation.getBearing();
					while (cparelativeBearing < 0) {
						cparelativeBearing += 360.0f;
					}
					if (cparelativeBearing > 360.0f) {
						cparelativeBearing -= 360.0f;
					}
					cpa.a = cparelativeBearing;
				}
            }
        }
		return(cpa);
	}
	
	/**
	 * Alarms only for non-aircraft with the alarm preference on, a CPA time above 0 and both CPA
	 * time and distance below the preference limits. With limits 600 s and 1000 m, a CPA 300 s
	 * away at 800 m panics, while the -1 no-answer time never does.
	 */
	static boolean cpaPanic(Context context, ShipAnnotation ship) {
		if(ship.isPlane()) {
			return (false);
		} else {
			if(Prefs.sCollisionAlarm && ship.mCpaTime > 0 && ship.mCpaTime < Prefs.sCPATime
					&& ship.mCpaDistance < Prefs.sCPADistance) {
				return (true);
			}
		}
		return false;
	}
	
	/**
	 * Instance form of the static check, reading the same fields of this annotation.
	 */
	boolean cpaPanic(Context context) {
		if(isPlane()) {
			return (false);
		} else {
			if(Prefs.sCollisionAlarm && mCpaTime > 0 && mCpaTime < Prefs.sCPATime
					&& mCpaDistance < Prefs.sCPADistance) {
				return (true);
			}
		}
		return false;
	}
	
	boolean isPlane() {
		return mIsPlane;
	}
	
	/**
	 * Requires a valid MMSI per ShipProperties and the 111 prefix; setMMsi uses it to set
	 * mIsPlane.
	 */
	static boolean mmsiIsPlane(String mmsi) {
		if (ShipProperties.checkValidMMSI(mmsi) && mmsi.startsWith("111")) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only for nine-character MMSIs starting 970, 972 or 974; any other length gives false.
	 */
	static boolean mmsiIsSART(String mmsi) {
		String[] sartMID = {"970", "972", "974"};
		//970 for AIS MOB (man overboard) devices
		//972 for AIS EPIRB-AIS radio beacons
		//974 for AIS SART (search and rescue transmitters)
		if (!Utils.isEmpty(mmsi) && (mmsi.length() == 9)) {
			return(mmsi.startsWith(sartMID[0]) ||
				   mmsi.startsWith(sartMID[1]) ||
				   mmsi.startsWith(sartMID[2]));
		}
		return false;
	}

	public boolean isSART() {
		return mIsSART;
	}
	
	/**
	 * Needs a SART MMSI and status 14; status 15 reads as its test mode in getShipStatusString.
	 */
	public boolean isSARTActive() {
		return isSART() && mStatus == 14;
	}
	
	/**
	 * A marker flashes exactly when cpaPanic is true.
	 */
	public boolean shouldFlash(Context context) {
		return (cpaPanic(context));
	}
	
	/**
	 * Whole metres up to 500, nautical miles to one decimal above: 500 gives 500m, 926 gives
	 * 0.5NM; Locale.US keeps the decimal point.
	 */
	public String getCPADistanceStr() {
		String cpadstr = String.format(Locale.US, "%.0fm", (float)mCpaDistance); 
		if (mCpaDistance > 500) {
			cpadstr = String.format(Locale.US, "%.1fNM", (float)mCpaDistance/1852);
		}
		return(cpadstr);
	}
	
	/**
	 * Bearings strictly between 0 and 180 get an S suffix; those between 180 and 360 are mirrored
	 * and get P, so 90 gives 90°S and 270 gives 90°P; exactly 0 or 180 have no suffix.
	 */
	public String getCPARelativeBearingStr() {
		String cpabrg = String.format(Locale.US, "%.0f\u00b0", (float)mCpaRelativeBearing);
		if (mCpaRelativeBearing > 0 && mCpaRelativeBearing < 180) {
			cpabrg = String.format(Locale.US, "%.0f\u00b0S", (float)mCpaRelativeBearing);
		} else if (mCpaRelativeBearing > 180 && mCpaRelativeBearing < 360) {
			cpabrg = String.format(Locale.US, "%.0f\u00b0P", (360.0-(float)mCpaRelativeBearing));
		}
		return(cpabrg);
	}

	/**
	 * Builds the ordered label/value rows for the detail view. Group, BBSI and persons-on-board
	 * rows appear only when set, and an Anchor marker gets a radius row instead of length and
	 * width. Units follow the imperial preference, and mLocation is read throughout, so a fix is
	 * required.
	 */
	List<AnnotationDetailsEntry> reportAttributes(Context context) {
		List<AnnotationDetailsEntry> shipDetails =
				new ArrayList<AnnotationDetailsEntry>();
		AnnotationDetailsEntry shipName =
				new AnnotationDetailsEntry("Name");
		if (isSART() && Utils.isEmpty(mShipName)) {
			shipName.value = "SART";
		} else {
			shipName.value = mShipName;
		}
		shipDetails.add(shipName);
		if (!Utils.isEmpty(mGroup)) {
			AnnotationDetailsEntry shipGroup =
					new AnnotationDetailsEntry("Group");
			shipGroup.value = mGroup;
			shipDetails.add(shipGroup);
		}
		AnnotationDetailsEntry shipMMSI =
				new AnnotationDetailsEntry("MMSI");
		shipMMSI.value = mMmsi;
		shipDetails.add(shipMMSI);
		AnnotationDetailsEntry shipTypeStr =
				new AnnotationDetailsEntry("Type");
		shipTypeStr.value = getShipTypeString();
		shipDetails.add(shipTypeStr);

		AnnotationDetailsEntry shipStatusStr =
				new AnnotationDetailsEntry("Status");
		shipStatusStr.value = getShipStatusString();
		shipDetails.add(shipStatusStr);

		//Highlight incidents
		boolean panic = cpaPanic(context, this);
		// MOB and Anchor markers always get a highlighted, formatted CPA row, whatever the
		// computed values.
		boolean asset = !Utils.isEmpty(mMmsi) && 
				(mMmsi.equalsIgnoreCase("MOB") || 
				mMmsi.equalsIgnoreCase("Anchor"));
			panic |= asset;
			String cpabrg = getCPARelativeBearingStr();
			String cpadstr = getCPADistanceStr();
		AnnotationDetailsEntry cpaStr =
				new AnnotationDetailsEntry("CPA");
			// Otherwise the CPA is shown only within 18520 m (10 NM) and not in the past; the -1
			// no-answer time gives N/A.
			if(panic) {
				cpaStr.value = String.format("%s, %.1fmin, %s", 
						cpadstr, mCpaTime/60.0f, cpabrg);
			} else if(mCpaDistance < 18520.0 && mCpaTime >= 0) {
				cpaStr.value = String.format("%s, %.1fmin, %s", 
						cpadstr, mCpaTime/60.0f, cpabrg);
			} else {
				cpaStr.value = "N/A";
			}
			cpaStr.highlight = panic;
			shipDetails.add(cpaStr);

		AnnotationDetailsEntry shipDistance =
				new AnnotationDetailsEntry("Distance");
		// mDistance in metres, so 3704 becomes 2.0NM; MOB and Anchor use metres or feet (times
		// 3.28) instead.
		String nmDistStr = String.format(Locale.US, "%.1fNM at %.0f\u00b0T", ((float)(mDistance/1852)),mBearing);
		if(asset) {
			if(!Prefs.getImperial(context)) {
				nmDistStr = String.format(Locale.US, "%.0fm at %.0f\u00b0T", ((float)mDistance),mBearing);
			} else {
				nmDistStr = String.format(Locale.US, "%.0fft at %.0f\u00b0T", (3.28*(float)mDistance),mBearing);
			}
		}
		shipDistance.value = nmDistStr;
		shipDetails.add(shipDistance);

		AnnotationDetailsEntry shipLoc = new AnnotationDetailsEntry("Last Location");
		shipLoc.value = Utils.singleLinePositionText(mLocation);
		shipDetails.add(shipLoc);

		AnnotationDetailsEntry shipSpeed = new AnnotationDetailsEntry("Speed");
		if (speedUnavailable()) {
			shipSpeed.value = "Unavailable";
		} else if(!Prefs.getImperial(context)) {
			// Location speed in m/s divided by 0.514444 gives knots, so 5 m/s is 9.7KT; mph
			// multiplies knots by 1.151.
			shipSpeed.value = String.format("%.1fKT", (mLocation.getSpeed()/0.514444f));
		} else {
			double speedMPH = (1.151*mLocation.getSpeed()/0.514444f);
			shipSpeed.value = String.format("%.1fmph", speedMPH);
		}
		shipDetails.add(shipSpeed);

		AnnotationDetailsEntry shipCourse = new AnnotationDetailsEntry("Course");
		// Relabelled Heading when speed is exactly 0, still showing the Location bearing; bearings
		// of 360 or more read as unavailable.
		if(mLocation.getSpeed() == 0) {
			shipCourse.name ="Heading";
		}
		if (mLocation.getBearing() >= 360) {
			shipCourse.value = "Unavailable";
		} else {
			shipCourse.value = String.format("%.0f\u00b0T", mLocation.getBearing());
		}
		shipDetails.add(shipCourse);

		AnnotationDetailsEntry shipDestination = new AnnotationDetailsEntry("Destination");
		shipDestination.value = mDestination;
		shipDetails.add(shipDestination);

		AnnotationDetailsEntry shipETA = new AnnotationDetailsEntry("ETA");
		if(mEta == null) {
			shipETA.value = "Unknown";
		} else {
			shipETA.value = Utils.formatDateNoYear(mEta);
		}
		shipDetails.add(shipETA);

		AnnotationDetailsEntry shipUpdate = new AnnotationDetailsEntry("Last Update");
		shipUpdate.value = getUpdateTime();
		shipDetails.add(shipUpdate);

		//Vessel or anchor
		if (isAnchor()) {
			// The radius preference is in metres, converted at 3.28 ft per metre and truncated.
			AnnotationDetailsEntry anchor = new AnnotationDetailsEntry("Radius");
			if (!Prefs.getImperial(context)) {
				anchor.value = String.format("%dm", ShipPrefs.getAnchorRhode(context));
			} else {
				int ft = ((int) (ShipPrefs.getAnchorRhode(context)*3.28));
				anchor.value = String.format("%dft", ft);
			}
			shipDetails.add(anchor);
		} else {
			AnnotationDetailsEntry shipLength = new AnnotationDetailsEntry("Length");
			if (!Prefs.getImperial(context)) {
				shipLength.value = String.format("%dm", mLength);
			} else {
				int ft = ((int) (mLength*3.28));
				shipLength.value = String.format("%dft", ft);
			}
			shipDetails.add(shipLength);
			AnnotationDetailsEntry shipWidth = new AnnotationDetailsEntry("Width");
			if(!Prefs.getImperial(context)) {
				shipWidth.value = String.format("%dm", mWidth);
			} else {
				int ft = ((int) (mWidth*3.28));
				shipWidth.value = String.format("%dft", ft);

			}
			shipDetails.add(shipWidth);
		}

		AnnotationDetailsEntry shipDepth = new AnnotationDetailsEntry("Draught");
		if(!Prefs.getImperial(context)) {
			// Tenths of a metre: 55 shows as 5.5m or 18.0ft.
			shipDepth.value = String.format("%.1fm", (mDraught/10));
		} else {
			shipDepth.value = String.format("%.1fft", (3.28*mDraught/10));
		}
		shipDetails.add(shipDepth);

		if(mBbsi != null && mBbsi.length() > 0) {
			AnnotationDetailsEntry shipBBSI = new AnnotationDetailsEntry("BBSI");
			String bbsi = String.format("BB%s", mBbsi);
			shipBBSI.value = bbsi;
			shipDetails.add(shipBBSI);
		}

		// Zero hides the row; negative values show Unknown.
		if (mPob != 0) {
			AnnotationDetailsEntry shipPOB = new AnnotationDetailsEntry("Persons on Board");
			String pob = String.format("%d", mPob);
			if (mPob <= 0) {
				pob ="Unknown";
			}
			shipPOB.value = pob;
			shipDetails.add(shipPOB);
		}
		return shipDetails;
	}

	/**
	 * Case-insensitive, so anchor in any case counts; null gives false.
	 */
	public boolean isAnchor() {
		return (mMmsi != null) ? mMmsi.equalsIgnoreCase("Anchor") : false;
	}

	//Encodes a value for use as a query parameter inside the header script
	private static String urlParam(String value) {
		// String.valueOf turns null into the text null before encoding, so a missing IMO is sent
		// as that word.
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback does not run in practice.
			return "";
		}
	}

	/**
	 * Returns an HTML fragment whose script, when rendered with scripts enabled, loads a remote
	 * ship header into the header div, passing the encoded IMO and MMSI, the Prefs.getBBUID value
	 * and a fixed reg of 1; empty, MOB and Anchor MMSIs give an empty string.
	 */
	public String headerHTML(Context context) {
		String str = "";
		if(mMmsi != null && mMmsi.length() != 0
				&& mMmsi.compareToIgnoreCase("MOB") != 0
				&& mMmsi.compareToIgnoreCase("Anchor") != 0) {
			String reg = "1";
			str = String.format("<head><script src='https://ajax.googleapis.com/ajax/libs/jquery/2.0.3/jquery.min.js'></script></head><script type='text/javascript'>$(document).ready(function(){$('#header').load('https://shipinfo.example/ais/shipheaderfetch.php?width=210&height=150&imo=%s&mmsi=%s&user=%s&reg=%s');});</script><div id='header'></div>", urlParam(mImo), urlParam(mMmsi), Prefs.getBBUID(context), reg);
		}
		return str;
	}

	/**
	 * Ascending by distance; equal distances compare as 0.
	 */
	public static Comparator<ShipAnnotation> compareDistance = new Comparator<ShipAnnotation>() {

		@Override
		public int compare(ShipAnnotation lhs, ShipAnnotation rhs) {
			return (lhs.mDistance < rhs.mDistance) ? -1 : ((lhs.mDistance == rhs.mDistance) ? 0 : 1);
		}
	};

	/**
	 * Names are ordered case-sensitively, and ships without a name come after named ones.
	 */
	public static Comparator<ShipAnnotation> compareName = new Comparator<ShipAnnotation>() {

		@Override
		public int compare(ShipAnnotation lhs, ShipAnnotation rhs) {
			if (!Utils.isEmpty(lhs.mShipName) &&
					!Utils.isEmpty(rhs.mShipName)) {
				return lhs.mShipName.compareTo(rhs.mShipName);
			}
			// Reached when at least one name is empty; Boolean.compare puts false before true, and
			// two empty names compare as 0.
			return Boolean.compare(Utils.isEmpty(lhs.mShipName), Utils.isEmpty(rhs.mShipName));
		}
	};
}
