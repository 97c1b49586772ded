package com.velleno;

/**
 * AIS message 19: extended Class B position report, a message 18 position followed by name,
 * ship type and dimensions (metres).
 */
public class Message19 extends Message18
{
	public String name;
	public int ship_type;
	public int dim_bow;
	public int dim_stern;
	public int dim_port;
	public int dim_starboard;

	@Override
	public void parse(Sixbit six)
	{
		six.expectMsgid(19);
		parsePosition(six);
		six.skip(4);
		name = six.getString(20);
		ship_type = (int) six.get(8);
		dim_bow = (int) six.get(9);
		dim_stern = (int) six.get(9);
		dim_port = (int) six.get(6);
		dim_starboard = (int) six.get(6);
	}
}
