package com.velleno;

/**
 * The de-armoured payload of one AIS message, read from its first bit onwards in fields of
 * n bits (most significant bit first).
 */
public class Sixbit
{
	private final byte[] mSixes;
	private final int mBits;
	private int mPos = 0;

	/**
	 * Throws IllegalArgumentException for a character outside the AIS armouring ('0'..'W',
	 * '`'..'w').
	 */
	public Sixbit(String payload, int fillBits)
	{
		mSixes = new byte[payload.length()];
		for (int i = 0; i < mSixes.length; i++) {
			int c = payload.charAt(i);
			if (c < '0' || c > 'w' || (c > 'W' && c < '`'))
				throw new IllegalArgumentException("bad AIS payload character '" + (char) c + "'");
			c -= 48;
			if (c > 40) c -= 8;
			mSixes[i] = (byte) c;
		}
		mBits = mSixes.length * 6 - fillBits;
	}

	public int bitLength()
	{
		return mBits;
	}

	public int remaining()
	{
		return mBits - mPos;
	}

	/**
	 * The next nbits (at most 63) as an unsigned number. Reading past the end throws.
	 */
	public long get(int nbits)
	{
		if (nbits > remaining()) throw new IndexOutOfBoundsException("AIS payload too short: " + mBits + " bits");
		long v = 0;
		for (int i = 0; i < nbits; i++, mPos++) {
			v = (v << 1) | ((mSixes[mPos / 6] >> (5 - mPos % 6)) & 1);
		}
		return v;
	}

	/**
	 * The next nbits as a two's complement number.
	 */
	public long getSigned(int nbits)
	{
		long v = get(nbits);
		return (v & (1L << (nbits - 1))) != 0 ? v - (1L << nbits) : v;
	}

	public void skip(int nbits)
	{
		if (nbits > remaining()) throw new IndexOutOfBoundsException("AIS payload too short: " + mBits + " bits");
		mPos += nbits;
	}

	/**
	 * The next nchars of 6-bit text, cut at the first '@' (padding) and trimmed. Text at the
	 * payload's end may be sent short of its padding: only the whole characters there are read.
	 */
	public String getString(int nchars)
	{
		return getText(nchars).trim();
	}

	/**
	 * As getString, but not trimmed.
	 */
	public String getText(int nchars)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nchars && remaining() >= 6; i++) {
			int v = (int) get(6);
			sb.append((char) (v < 32 ? v + 64 : v));
		}
		int at = sb.indexOf("@");
		if (at >= 0) sb.setLength(at);
		return sb.toString();
	}

	/**
	 * Reads the 6-bit message type and throws IllegalArgumentException unless it is msgid.
	 */
	public void expectMsgid(int msgid)
	{
		long id = get(6);
		if (id != msgid) throw new IllegalArgumentException("AIS message " + id + ", expected " + msgid);
	}
}
