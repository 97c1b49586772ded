package com.velleno;

/**
 * AIS message 2: Class A position report.
 */
public class Message2 extends PositionMessage
{
	public Message2()
	{
		super(2);
	}
}
