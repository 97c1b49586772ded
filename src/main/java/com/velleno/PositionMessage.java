package com.velleno;

/**
 * Class A position report, the layout shared by messages 1, 2 and 3. Values are in raw AIS
 * units: sog and cog in tenths, latitude and longitude in 1/10000 minute.
 */
public class PositionMessage
{
	private final int mMsgId;
	private long mUserid;
	private int mNavStatus;
	private int mSog;
	private int mCog;
	private int mTrueHeading;
	private int mLatitude;
	private int mLongitude;
	public int utc_sec;

	protected PositionMessage(int msgid)
	{
		mMsgId = msgid;
	}

	public void parse(Sixbit six)
	{
		six.expectMsgid(mMsgId);
		six.skip(2);
		mUserid = six.get(30);
		mNavStatus = (int) six.get(4);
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
	public int nav_status() { return mNavStatus; }
	public int sog() { return mSog; }
	public int cog() { return mCog; }
	public int true_heading() { return mTrueHeading; }
	public int latitude() { return mLatitude; }
	public int longitude() { return mLongitude; }
}
