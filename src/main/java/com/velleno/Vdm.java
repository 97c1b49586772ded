package com.velleno;

/**
 * Assembles one AIS message from its !AIVDM / !AIVDO sentences. add returns COMPLETE once the
 * last part is in, INCOMPLETE while parts are awaited, and an error code (above 1) for a sentence
 * that is malformed, fails its checksum or arrives out of sequence; after an error the next
 * part 1 starts afresh. A line is read from its last '!', so a cut or garbled sentence that ran
 * into the next one does not spoil it.
 */
public class Vdm
{
	public static final int COMPLETE = 0;
	public static final int INCOMPLETE = 1;
	public static final int ERR_FORMAT = 2;
	public static final int ERR_CHECKSUM = 3;
	public static final int ERR_SEQUENCE = 4;
	public static final int ERR_PAYLOAD = 5;

	private StringBuilder mPayload = new StringBuilder();
	private String mSeqId = "";
	private int mTotal = 0;
	private int mNext = 1;
	private int mFill = 0;
	private int mMsgId = -1;

	public int add(String sentence)
	{
		String s = sentence.trim();
		int start = s.lastIndexOf('!');
		int star = s.lastIndexOf('*');
		if (start < 0 || star < start || star + 3 != s.length()) return ERR_FORMAT;
		s = s.substring(start);
		star -= start;
		int sum = 0;
		for (int i = 1; i < star; i++) sum ^= s.charAt(i);
		String[] f = s.substring(0, star).split(",", -1);
		if (f.length != 7 || !f[0].matches("![A-Z]{2}VD[MO]")) return ERR_FORMAT;
		int total, num, fill, given;
		try {
			given = Integer.parseInt(s.substring(star + 1), 16);
			total = Integer.parseInt(f[1]);
			num = Integer.parseInt(f[2]);
			fill = Integer.parseInt(f[6]);
		} catch (NumberFormatException e) {
			return ERR_FORMAT;
		}
		if (sum != given) return ERR_CHECKSUM;
		if (total < 1 || num < 1 || num > total || fill < 0 || fill > 5) return ERR_FORMAT;

		if (num == 1) {
			mPayload.setLength(0);
			mTotal = total;
			mSeqId = f[3];
			mMsgId = -1;
		} else if (num != mNext || total != mTotal || !f[3].equals(mSeqId)) {
			mTotal = 0;
			mNext = 1;
			return ERR_SEQUENCE;
		}
		mPayload.append(f[5]);
		mNext = num + 1;
		if (num < total) return INCOMPLETE;

		mFill = fill;
		try {
			Sixbit six = sixbit();
			if (six.bitLength() < 6) return ERR_PAYLOAD;
			mMsgId = (int) six.get(6);
		} catch (IllegalArgumentException e) {
			return ERR_PAYLOAD;
		} finally {
			mTotal = 0;
			mNext = 1;
		}
		return COMPLETE;
	}

	/**
	 * True while later parts of a message are awaited; a malformed or garbled sentence leaves
	 * this as it was.
	 */
	public boolean awaitingParts()
	{
		return mTotal > 0;
	}

	/**
	 * The message type of the assembled message, -1 until one is complete.
	 */
	public int msgid()
	{
		return mMsgId;
	}

	/**
	 * A fresh reader over the assembled payload, positioned at its first bit.
	 */
	public Sixbit sixbit()
	{
		return new Sixbit(mPayload.toString(), mFill);
	}
}
