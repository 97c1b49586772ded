package com.velleno;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** The decoder's rules, on published sentences (gpsd's sample data and common decoder examples). */
public class VdmTest {
	static final String POS_A = "!AIVDM,1,1,,B,15M67FC000G?ufbE`FepT@3n00Sa,0*5C";
	static final String EVER_1 = "!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C";
	static final String EVER_2 = "!AIVDM,2,2,1,A,88888888880,2*25";
	static final String HARVEY_1 = "!AIVDM,2,1,0,B,55M67F@000004?78000P59HET0000000000000001P,0*0C";
	static final String HARVEY_2 = "!AIVDM,2,2,0,B,<<<70P0N4m1E52CP00,2*3B";

	@Test
	public void multiPartAssemblyAndErrors() {
		Vdm vdm = new Vdm();
		assertEquals(Vdm.INCOMPLETE, vdm.add(EVER_1));
		assertTrue(vdm.awaitingParts());
		// a garbled sentence (payload changed, checksum not) and a cut one leave the message waiting
		assertEquals(Vdm.ERR_CHECKSUM, vdm.add("!AIVDM,1,1,,B,15M67FC000G?ufbE`FepT@3n00Sb,0*5C"));
		assertEquals(Vdm.ERR_FORMAT, vdm.add("!AIVDM,2,2,1,A,888888"));
		assertEquals(Vdm.COMPLETE, vdm.add(EVER_2 + "\r\n"));
		assertEquals(5, vdm.msgid());
		assertFalse(vdm.awaitingParts());

		assertEquals(Vdm.ERR_SEQUENCE, new Vdm().add(EVER_2));
		vdm = new Vdm();
		vdm.add(EVER_1);
		assertEquals(Vdm.ERR_SEQUENCE, vdm.add(HARVEY_2));
		assertFalse(vdm.awaitingParts());
		// a new part 1 restarts a message left waiting
		vdm.add(HARVEY_1);
		assertEquals(Vdm.INCOMPLETE, vdm.add(EVER_1));
		assertEquals(Vdm.COMPLETE, vdm.add(EVER_2));

		assertEquals(Vdm.ERR_PAYLOAD, new Vdm().add("!AIVDM,1,1,,B,15M67FC000G?ufbE`FepT@3n00S|,0*41"));
		assertEquals(Vdm.ERR_FORMAT, new Vdm().add("$GPGLL,4916.45,N,12311.12,W,225444,A*1D"));
		// a cut sentence run into the next good one on the same line
		vdm = new Vdm();
		assertEquals(Vdm.COMPLETE, vdm.add("!AIVDM,1,1,,A,B5NJ;PP005" + POS_A));
		assertEquals(1, vdm.msgid());
	}

	@Test
	public void positionFieldsAndSigns() {
		Vdm vdm = new Vdm();
		vdm.add(POS_A);
		Message1 m1 = new Message1();
		m1.parse(vdm.sixbit());
		assertEquals(366053209L, m1.userid());
		assertEquals(3, m1.nav_status());
		assertEquals(0, m1.sog());
		assertEquals(2193, m1.cog());
		assertEquals(1, m1.true_heading());
		assertEquals(59, m1.utc_sec);
		// 1/10000 minute: 37.802118 N, 122.341618 W
		assertEquals(22681271, m1.latitude());
		assertEquals(-73404971, m1.longitude());

		vdm.add("!AIVDM,1,1,,B,B5O6hr00<veEKmUaMFdEow`UWP06,0*4F");
		Message18 m18 = new Message18();
		m18.parse(vdm.sixbit());
		assertEquals(368161000L, m18.userid());
		assertEquals(51, m18.sog());
		assertEquals(349, m18.cog());
		assertEquals(511, m18.true_heading());
		assertEquals(17, m18.utc_sec);
		assertEquals(39.480925, m18.latitude() / 600000.0, 1e-6);
		assertEquals(-72.2338483, m18.longitude() / 600000.0, 1e-6);

		// a message of another type is refused
		try {
			new Message5().parse(vdm.sixbit());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void staticReportAndText() {
		Vdm vdm = new Vdm();
		vdm.add(EVER_1);
		vdm.add(EVER_2);
		Message5 m5 = new Message5();
		m5.parse(vdm.sixbit());
		assertEquals(351759000L, m5.userid());
		assertEquals(9134270L, m5.imo);
		assertEquals("3FOF8", m5.callsign());
		assertEquals("EVER DIADEM", m5.name);
		assertEquals("NEW YORK", m5.dest);
		assertEquals(70, m5.ship_type);
		assertArrayEquals(new int[] { 225, 70, 1, 31, 122 }, new int[] { m5.dim_bow, m5.dim_stern, m5.dim_port, m5.dim_starboard, m5.draught });
		Calendar eta = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		eta.setTimeInMillis(m5.eta());
		assertEquals(Calendar.MAY, eta.get(Calendar.MONTH));
		assertEquals(15, eta.get(Calendar.DAY_OF_MONTH));
		assertEquals(14, eta.get(Calendar.HOUR_OF_DAY));

		// sent short (358 bits): the text at the end is read as far as it goes, '@' padding cut
		vdm.add(HARVEY_1);
		vdm.add(HARVEY_2);
		m5 = new Message5();
		m5.parse(vdm.sixbit());
		assertEquals(366053209L, m5.userid());
		assertEquals("HARVEY", m5.name);
		assertEquals("AC12", m5.callsign());
		assertEquals("STETTIN", m5.dest);
	}
}
