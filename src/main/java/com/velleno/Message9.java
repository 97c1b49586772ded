package com.velleno;

/**
 * AIS message 9: SAR aircraft position report. sog in whole knots, cog in tenths of a degree,
 * altitude in metres, latitude and longitude in 1/10000 minute.
 */
public class Message9
{
	private long mUserid;
	private int mSog;
	private int mCog;
	private int mLatitude;
	private int mLongitude;
	public int altitude;
	public int utc_sec;

	public void parse(Sixbit six)
	{
		six.expectMsgid(9);
		six.skip(2);
		mUserid = six.get(30);
		altitude = (int) six.get(12);
		mSog = (int) six.get(10);
		six.skip(1);
		mLongitude = (int) six.getSigned(28);
		mLatitude = (int) six.getSigned(27);
		mCog = (int) six.get(12);
		utc_sec = (int) six.get(6);
	}

	public long userid() { return mUserid; }
	public int sog() { return mSog; }
	public int cog() { return mCog; }
	public int latitude() { return mLatitude; }
	public int longitude() { return mLongitude; }
}
