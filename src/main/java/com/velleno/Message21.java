package com.velleno;

/**
 * AIS message 21: aid-to-navigation report. The name includes the name extension when one is
 * sent. Latitude and longitude in 1/10000 minute, dimensions in metres.
 */
public class Message21
{
	private long mUserid;
	private int mLatitude;
	private int mLongitude;
	public String name;
	public int dim_bow;
	public int dim_stern;
	public int dim_port;
	public int dim_starboard;
	public int utc_sec;

	public void parse(Sixbit six)
	{
		six.expectMsgid(21);
		six.skip(2);
		mUserid = six.get(30);
		six.skip(5);
		name = six.getText(20);
		six.skip(1);
		mLongitude = (int) six.getSigned(28);
		mLatitude = (int) six.getSigned(27);
		dim_bow = (int) six.get(9);
		dim_stern = (int) six.get(9);
		dim_port = (int) six.get(6);
		dim_starboard = (int) six.get(6);
		six.skip(4);
		utc_sec = (int) six.get(6);
		six.skip(13);
		name = (name + six.getText(six.remaining() / 6)).trim();
	}

	public long userid() { return mUserid; }
	public int latitude() { return mLatitude; }
	public int longitude() { return mLongitude; }
}
