package com.velleno;

/**
 * AIS message 3: Class A position report.
 */
public class Message3 extends PositionMessage
{
	public Message3()
	{
		super(3);
	}
}
