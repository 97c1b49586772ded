package com.velleno;

/**
 * AIS message 18: standard Class B position report. Raw AIS units as in PositionMessage.
 */
public class Message18
{
	private long mUserid;
	private int mSog;
	private int mCog;
	private int mTrueHeading;
	private int mLatitude;
	private int mLongitude;
	public int utc_sec;

	public void parse(Sixbit six)
	{
		six.expectMsgid(18);
		parsePosition(six);
	}

	/**
	 * The part of the layout that message 19 shares, from the repeat indicator to the time stamp.
	 */
	void parsePosition(Sixbit six)
	{
		six.skip(2);
		mUserid = six.get(30);
		six.skip(8);
		mSog = (int) six.get(10);
		six.skip(1);
		mLongitude = (int) six.getSigned(28);
		mLatitude = (int) six.getSigned(27);
		mCog = (int) six.get(12);
		mTrueHeading = (int) six.get(9);
		utc_sec = (int) six.get(6);
	}

	public long userid() { return mUserid; }
	public int sog() { return mSog; }
	public int cog() { return mCog; }
	public int true_heading() { return mTrueHeading; }
	public int latitude() { return mLatitude; }
	public int longitude() { return mLongitude; }
}
