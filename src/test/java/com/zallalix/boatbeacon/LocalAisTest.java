/*
 * Runs the app's UDP, TCP and USB serial AIS inputs end to end against a local AisServer and
 * Robolectric shadows, and checks the ships that reach CloudService's shared map, the map overlay
 * and search. Each test picks an input through the Settings screen or the stored preferences,
 * starts the service host, feeds the STREAM sentences and waits for the parsed ships. The ship map
 * and the service fields are static, so setUp empties the map and tearDown stops every input the
 * service may have opened.
 */
package com.zallalix.boatbeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.location.Location;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.zallalix.aisserver.AisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The three local AIS inputs, switched on in Settings while the service runs. */
@RunWith(RobolectricTestRunner.class)
public class LocalAisTest {
	// Published sentences: a class A position (366053209) and its short type 5 (HARVEY), a type 5
	// of another ship (EVER DIADEM), a class B position (367430530); between them a cut sentence
	// and a garbled one (payload changed, checksum not).
	static final String[] STREAM = {
		"!AIVDM,1,1,,B,15M67FC000G?ufbE`FepT@3n00Sa,0*5C",
		"!AIVDM,1,1,,A,B5NJ;PP005l4ot",
		"!AIVDM,2,1,0,B,55M67F@000004?78000P59HET0000000000000001P,0*0C",
		"!AIVDM,1,1,,B,15M67FC000G?ufbE`FepT@3n00Sb,0*5C",
		"!AIVDM,2,2,0,B,<<<70P0N4m1E52CP00,2*3B",
		"!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C",
		"!AIVDM,2,2,1,A,88888888880,2*25",
		"!AIVDM,1,1,,A,B5NJ;PP005l4ot5Isbl03wsUkP06,0*76",
	};
	// 366053209 with latitude 91 and longitude 181: position not available
	static final String NO_POSITION = "!AIVDM,1,1,,B,15M67FOP00<tSF0l4Q@00?wn0000,0*36";
	Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * A new local server per test; the app's server URL points at it.
	 */
	AisServer mServer;
	/**
	 * Free loopback port that the UDP input listens on and the tests send to.
	 */
	int mPort;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port, which getPort reads back for the server URL.
		mServer = AisServer.start(0);
		// Binding a throwaway socket to port 0 finds a free port, and closing it at the end of the
		// block leaves that port for the service to bind.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			mPort = probe.getLocalPort();
		}
		// The ship map is static and outlives a test, so it is emptied to keep counts such as the
		// 3 in awaitShips exact.
		CloudService.mLocalShips.getmShipAnnotationsForMap().clear();
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("serverurl", "http://127.0.0.1:" + mServer.getPort() + "/ais/")
				.putString("udpaisport", Integer.toString(mPort)).commit();
	}

	@After
	public void tearDown() {
		// Null when a test never started the host, and then there is nothing to stop.
		if (AppHost.sService != null) {
			// Every input is stopped, whichever one the test used, so no socket or driver carries
			// over into the next test.
			AppHost.sService.stopUdp(mContext);
			AppHost.sService.stopTcp(mContext);
			AppHost.sService.UsbSerialForAndroidEnd();
		}
		mServer.stop();
	}

	/** Opens Settings and sets each key/value pair as its dialog or check box would, then leaves. */
	static void settings(Object... keyValues) {
		// setup runs the screen through create, start and resume, so its preferences and their
		// listeners exist.
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		// keyValues alternates key and value, so i steps by 2; an odd count throws on i + 1.
		for (int i = 0; i < keyValues.length; i += 2) {
			Preference p = c.get().findPreference((String) keyValues[i]);
			Preference.OnPreferenceChangeListener l = p.getOnPreferenceChangeListener();
			// A listener that vetoes the change fails the test; calling it does not store the
			// value, so the setters below do that.
			assertTrue(l == null || l.onPreferenceChange(p, keyValues[i + 1]));
			// Values must be String for list and text entries and Boolean for check boxes, or the
			// casts throw.
			if (p instanceof ListPreference)
				((ListPreference) p).setValue((String) keyValues[i + 1]);
			else if (p instanceof EditTextPreference)
				((EditTextPreference) p).setText((String) keyValues[i + 1]);
			else
				((CheckBoxPreference) p).setChecked((Boolean) keyValues[i + 1]);
			// Runs what the change posted to the main thread before the next key is set.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Leaving the screen as a user would lets its pause, stop and destroy steps run.
		c.pause().stop().destroy();
	}

	void udp(String... datagrams) throws Exception {
		try (DatagramSocket out = new DatagramSocket()) {
			// d.length() serves as the byte count because US-ASCII gives one byte per character.
			for (String d : datagrams)
				out.send(new DatagramPacket(d.getBytes("US-ASCII"), d.length(), InetAddress.getLoopbackAddress(), mPort));
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms up to 1200 times, about 60 seconds, idling the main looper so posted
		// work such as map updates can run.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a timeout fails as an assertion.
		assertTrue(condition.getAsBoolean());
	}

	/** The ships of STREAM, once all have come in. */
	static void awaitShips() throws InterruptedException {
		// A live view of the shared map, so the lambda sees entries as they arrive.
		Map<String, ShipAnnotation> ships = CloudService.mLocalShips.getmShipAnnotationsForMap();
		// The name is awaited as well as the three keys, because the position can arrive before
		// the static data.
		waitFor(() -> ships.containsKey("M367430530B") && ships.containsKey("M351759000B")
				&& ships.containsKey("M366053209B") && "HARVEY".equals(ships.get("M366053209B").mShipName));
		// Three entries, with the positions below, show that neither the cut nor the garbled
		// sentence added or moved a ship.
		assertEquals(3, ships.size());
		ShipAnnotation a = ships.get("M366053209B");
		assertEquals(37.802118, a.mLocation.getLatitude(), 1e-4);
		assertEquals(-122.341618, a.mLocation.getLongitude(), 1e-4);
		assertEquals(37.785035, ships.get("M367430530B").mLocation.getLatitude(), 1e-4);
		assertEquals(-122.26732, ships.get("M367430530B").mLocation.getLongitude(), 1e-4);
		assertEquals("EVER DIADEM", ships.get("M351759000B").mShipName);
		// Only static data was heard for this ship, so it has no position.
		assertNull(ships.get("M351759000B").mLocation);
	}

	@Test
	public void udpChosenInSettingsShowsShipsOnTheMap() throws Exception {
		AppHost.start();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The main screen is built from the intent the splash screen started.
		ActivityController<BoatBeaconActivity> main = Robolectric.buildActivity(BoatBeaconActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		AppHost.deliverStarts();
		// Paused while Settings is in front and resumed afterwards, as when the user opens
		// Settings from the map.
		main.pause();
		settings("localais", "1");
		main.resume();
		// Resuming after the change must have opened the UDP reader.
		assertNotNull(CloudService.udpClientThread);

		// the cut sentence has no line end; the two parts of the second type 5 share one datagram
		udp(STREAM[0] + "\r\n", STREAM[1], STREAM[2] + "\r\n", STREAM[3] + "\r\n", STREAM[4] + "\r\n",
				STREAM[5] + "\r\n" + STREAM[6] + "\r\n", STREAM[7] + "\r\n");
		awaitShips();
		SimpleItemizedOverlay overlay = main.get().mShipsOverlay;
		// The overlay fills in after the ship map, so it needs its own wait; its title carries the
		// name once known.
		waitFor(() -> overlay.getItem("M366053209B") != null && "HARVEY".equals(overlay.getItem("M366053209B").getTitle()));
		GeoPoint at = overlay.getItem("M366053209B").getPoint();
		// GeoPoint holds microdegrees: 37.802118 degrees is 37802118, and a tolerance of 100 is
		// 1e-4 degrees, as in awaitShips.
		assertEquals(37802118, at.getLatitudeE6(), 100);
		assertEquals(-122341618, at.getLongitudeE6(), 100);
		// With no name heard, the title falls back to the MMSI.
		assertEquals("367430530", overlay.getItem("M367430530B").getTitle());
		// A ship with no position gets no map item.
		assertNull(overlay.getItem("M351759000B"));

		// a datagram ending in another sentence type is not parsed again with the next datagrams,
		// and a report without a position leaves the ship where it was heard
		Map<String, ShipAnnotation> ships = CloudService.mLocalShips.getmShipAnnotationsForMap();
		// The Location objects are kept so that replacement is detected by identity, not by value.
		Location first = ships.get("M366053209B").mLocation, other = ships.get("M367430530B").mLocation;
		udp(STREAM[0] + "\r\n$GPGLL,4916.45,N,12311.12,W,225444,A*1D\r\n");
		// A new Location for the class A ship shows the position before the other sentence type in
		// the same datagram was still handled.
		waitFor(() -> ships.get("M366053209B").mLocation != first);
		Location heard = ships.get("M366053209B").mLocation;
		// The report without a position goes first, so waiting on the later class B report also
		// gives it time to be handled.
		udp(NO_POSITION + "\r\n", STREAM[7] + "\r\n");
		waitFor(() -> ships.get("M367430530B").mLocation != other);
		// The very same object: the report without a position replaced nothing.
		assertSame(heard, ships.get("M366053209B").mLocation);
	}

	@Test
	public void settingsShowTheReceiverLiveWhileInFront() throws Exception {
		// Local AIS is chosen in storage before the host starts, without going through Settings.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("localais", "1").commit();
		// With no message time, the summary reads Ready.
		CloudService.lastAISMessageTime = 0;
		AppHost.start();
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		Preference status = c.get().findPreference("localais");
		assertTrue(status.getSummary().toString(), status.getSummary().toString().contains(": Ready"));
		// A message time of now turns the summary to Live once the screen polls.
		CloudService.lastAISMessageTime = System.currentTimeMillis();
		waitFor(() -> status.getSummary().toString().contains(": Live"));
		// behind another screen it stops polling, and it looks again when back in front
		c.pause();
		CloudService.lastAISMessageTime = 0;
		// After 2.5 seconds behind another screen the summary still reads Live, so nothing polled
		// while paused.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(status.getSummary().toString().contains(": Live"));
		c.resume();
		// Resuming reads the state at once, without waiting for a poll.
		assertTrue(status.getSummary().toString().contains(": Ready"));
		c.pause().stop().destroy();
	}

	@Test
	public void tcpSourceSetInSettings() throws Exception {
		// A loopback server plays the TCP AIS source on a free port.
		try (ServerSocket source = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// accept gives up after 60 seconds instead of hanging when the service never connects.
			source.setSoTimeout(60000);
			// The TCP input takes its port from the same udpaisport preference, set here to the
			// source's port.
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("tcpHost", "127.0.0.1")
					.putString("udpaisport", Integer.toString(source.getLocalPort())).commit();
			AppHost.start();
			settings("localais", "2");
			try (Socket c = source.accept()) {
				OutputStream out = c.getOutputStream();
				for (String s : STREAM) {
					// each sentence goes in two writes, so reads end inside sentences
					out.write(s.substring(0, 20).getBytes("US-ASCII"));
					out.flush();
					// The 20 ms pause makes it likely the two halves arrive as separate reads.
					Thread.sleep(20);
					out.write((s.substring(20) + "\r\n").getBytes("US-ASCII"));
					out.flush();
				}
				awaitShips();
			}
		}
	}

	/** A USB serial AIS receiver as the host's USB shadow lists it, attached. */
	UsbDevice attachReceiver() {
		// 0x81 is the address of IN endpoint 1 (direction bit 7 set); bulk transfer, maximum
		// packet size 1, interval 0.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
		UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		serial.setEndpoints(new Parcelable[] { in });
		UsbConfiguration config = new UsbConfiguration(1, "default", 0, 0);
		config.setInterfaces(new Parcelable[] { serial });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "AIS receiver",
				"1.0", new UsbConfiguration[] { config }, "A1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "A1";
					}
				});
		// true adds the device with permission already granted, so opening it needs no request.
		shadowOf((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** The receiver's output, read by the service's open driver. */
	static void feedUsb() throws Exception {
		// The endpoint's packets are one byte long, so every byte is a read of its own.
		UsbDeviceConnection connection = ReflectionHelpers.getField(CloudService.sDriver, "mConnection");
		// Reads the driver's private connection, so sDriver must already be open; the join plus a
		// final CRLF ends every sentence, the last included.
		shadowOf(connection).writeIncomingData((String.join("\r\n", STREAM) + "\r\n").getBytes("US-ASCII"));
	}

	@Test
	public void usbSerialDeviceTickedInSettings() throws Exception {
		// Attached before the host starts, so the device is there when the USB input is ticked.
		attachReceiver();
		AppHost.start();
		settings("useNmeaAISData", true);
		feedUsb();
		awaitShips();
		// a read holding two whole messages shows and forwards each message alone
		waitFor(() -> CloudService.vdmStringBuffer.trim().isEmpty());
		String two = STREAM[0] + "\r\n" + STREAM[7] + "\r\n";
		// Called on the service directly, as the driver would with one read holding both
		// sentences.
		AppHost.sService.onDataReceived(two.length(), two.getBytes("US-ASCII"));
		assertEquals(STREAM[7] + "\r\n", CloudService.lastAISMessage);
	}

	@Test
	public void usbReceiverPluggedInAfterStartOpensAndUnpluggedCloses() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("useNmeaAISData", true).commit();
		AppHost.start();
		// USB is ticked in storage, but with no device attached there is no driver.
		assertNull(CloudService.sDriver);
		UsbDevice device = attachReceiver();
		// the host starts the screen whose filter takes the attach
		Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
		// The manifest's filters pick the screen for the attach intent, and its class name becomes
		// the intent's component.
		ResolveInfo screen = mContext.getPackageManager().resolveActivity(attach, 0);
		attach.setClassName(mContext, screen.activityInfo.name);
		ActivityController<BoatBeaconActivity> main = Robolectric.buildActivity(BoatBeaconActivity.class, attach).setup();
		AppHost.deliverStarts();
		// Handling the attach intent must have opened the driver.
		assertNotNull(CloudService.sDriver);
		feedUsb();
		awaitShips();
		waitFor(() -> main.get().mShipsOverlay.getItem("M366053209B") != null);

		// The device leaves the USB shadow before the detach broadcast, as on a real unplug.
		shadowOf((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		// Runs the broadcast's receivers on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		AppHost.deliverStarts();
		assertNull(CloudService.sDriver);
	}

	@Test
	public void searchListsAShipHeardOnlyOverUdp() throws Exception {
		// A saved map centre near the test ships with zoom 10, for the map the main screen opens
		// on.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putFloat("savedlatitude", 37.8f)
				.putFloat("savedlongitude", -122.3f).putInt("savedZoom", 10).commit();
		// A server boat whose name also starts with HAR, so the search finds one server ship and
		// one UDP ship.
		BoatBeaconActivityTest.postBoat(mServer, "harbour", "HARBOUR+SEAL", 37.81, -122.33);
		AppHost.start();
		ActivityController<BoatBeaconActivity> main = Robolectric.buildActivity(BoatBeaconActivity.class).setup();
		AppHost.deliverStarts();
		main.pause();
		settings("localais", "1");
		main.resume();
		for (String d : STREAM)
			udp(d + "\r\n");
		waitFor(() -> CloudService.mLocalShips.getmShipAnnotationsForMap().containsKey("M366053209B")
				&& "HARVEY".equals(CloudService.mLocalShips.getmShipAnnotationsForMap().get("M366053209B").mShipName));

		main.get().findViewById(R.id.search_button).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		search.mSearchEdit.setText("HAR");
		ListView list = (ListView) search.findViewById(android.R.id.list);
		// Global and local search must each list both ships.
		for (int radio : new int[] { R.id.global_radiobutton, R.id.local_radiobutton }) {
			search.findViewById(radio).performClick();
			search.findViewById(R.id.search_button).performClick();
			// Waits up to 10 seconds for the search thread; the idle then runs the list update it
			// posted.
			search.mSearchThread.join(10000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, list.getAdapter().getCount());
		}
		// sorted by distance from no fix, then by name: find the UDP ship's row
		int row = ((ShipAnnotation) list.getAdapter().getItem(0)).mUid.equals("M366053209B") ? 0 : 1;
		shadowOf(list).performItemClick(row);
		// The started intent carries the chosen ship's position for the map to centre on.
		Location centre = shadowOf(search).getNextStartedActivity().getParcelableExtra("search_location");
		assertEquals(37.802118, centre.getLatitude(), 1e-4);
		assertEquals(-122.341618, centre.getLongitude(), 1e-4);
	}
}
