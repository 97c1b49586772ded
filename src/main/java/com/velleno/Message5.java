package com.velleno;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * AIS message 5: Class A static and voyage data. Dimensions in metres, draught in tenths of a
 * metre.
 */
public class Message5
{
	private long mUserid;
	private String mCallsign;
	private int mEtaMonth;
	private int mEtaDay;
	private int mEtaHour;
	private int mEtaMinute;
	public long imo;
	public String name;
	public int ship_type;
	public int dim_bow;
	public int dim_stern;
	public int dim_port;
	public int dim_starboard;
	public int draught;
	public String dest;

	public void parse(Sixbit six)
	{
		six.expectMsgid(5);
		six.skip(2);
		mUserid = six.get(30);
		six.skip(2);
		imo = six.get(30);
		mCallsign = six.getString(7);
		name = six.getString(20);
		ship_type = (int) six.get(8);
		dim_bow = (int) six.get(9);
		dim_stern = (int) six.get(9);
		dim_port = (int) six.get(6);
		dim_starboard = (int) six.get(6);
		six.skip(4);
		mEtaMonth = (int) six.get(4);
		mEtaDay = (int) six.get(5);
		mEtaHour = (int) six.get(5);
		mEtaMinute = (int) six.get(6);
		draught = (int) six.get(8);
		dest = six.getString(20);
	}

	public long userid() { return mUserid; }
	public String callsign() { return mCallsign; }

	/**
	 * The ETA as milliseconds since 1970 (UTC, this year: the message carries no year), 0 when
	 * month or day is not given. An hour or minute that is not given counts as 0.
	 */
	public long eta()
	{
		if (mEtaMonth < 1 || mEtaMonth > 12 || mEtaDay < 1) return 0;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.set(c.get(Calendar.YEAR), mEtaMonth - 1, mEtaDay, mEtaHour < 24 ? mEtaHour : 0, mEtaMinute < 60 ? mEtaMinute : 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
