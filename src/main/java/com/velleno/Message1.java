package com.velleno;

/**
 * AIS message 1: Class A position report.
 */
public class Message1 extends PositionMessage
{
	public Message1()
	{
		super(1);
	}
}
