/*
 * Tests MainActivity under Robolectric, with UsbDevices shadowing the USB connection. start
 * attaches a keyboard with an IN endpoint and a volca with an OUT endpoint, then launches the
 * activity. Each test plays packets through UsbDevices.play, which returns only once the reader
 * has come back for its next read. The tests then check the Piano's shaded keys, the packets
 * written to the volca, the music volume, and the toasts and dialogs. UsbDevices keeps static
 * state, so start resets it before attaching.
 */
package com.appspot.keyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDevices.class)
public class MainActivityTest {
	/**
	 * The keyboard always gets product id 1000 and the volca 20000. A keyboardPacketSize of 0
	 * leaves the keyboard with no endpoint.
	 */
	static ActivityController<MainActivity> start(String keyboard, String volca, int keyboardPacketSize) {
		UsbDevices.reset();
		UsbDevices.attach(keyboard, 1000, UsbConstants.USB_DIR_IN, keyboardPacketSize);
		UsbDevices.attach(volca, 20000, UsbConstants.USB_DIR_OUT, 64);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * The first child of the content view is the activity's root layout.
	 */
	private static LinearLayout layout(MainActivity activity) {
		return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static byte[] packet(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	@Test
	public void startsWithPianoAndBannerAndAsksForBothDevices() {
		// No device is attached here, so the activity is expected to ask for both.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout layout = layout(activity);
		assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
		assertTrue(layout.getChildAt(0) instanceof Piano && layout.getKeepScreenOn());
		// the piano leaves the banner visible below it
		assertTrue(layout.getChildAt(1).getHeight() > 0 && layout.getChildAt(1).getBottom() <= layout.getHeight());
		assertEquals("Please connect keyboard and volca keys!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	@Test
	public void forwardsNotesAndShadesKeysWhicheverDeviceIsListedFirst() throws Exception {
		// "a" is listed before "b"
		for (String[] names : new String[][] {{"a", "b"}, {"b", "a"}}) {
			// Each pass attaches the two devices in a different order, so the activity must tell
			// them apart by something other than listing position.
			ActivityController<MainActivity> controller = start(names[0], names[1], 64);
			assertEquals("Connection ready!", ShadowToast.getTextOfLatestToast());
			Piano piano = (Piano) layout(controller.get()).getChildAt(0);
			// one read: note on 60, a code that is dropped, note on 64
			UsbDevices.play(packet("09903C640AA03E6409904064"));
			// 62 stays off because its event was dropped, so it is neither shaded nor forwarded.
			assertTrue(piano.shaded[60] && piano.shaded[64] && !piano.shaded[62]);
			UsbDevices.play(packet("08803C00"));
			assertFalse(piano.shaded[60]);
			// Three writes: note on 60, note on 64 and note off 60. Each is padded to 64 bytes,
			// the volca endpoint's packet size, hence the Arrays.copyOf.
			assertEquals(3, UsbDevices.volca.size());
			assertArrayEquals(Arrays.copyOf(packet("09904064"), 64), UsbDevices.volca.get(1));
			assertArrayEquals(Arrays.copyOf(packet("08803C00"), 64), UsbDevices.volca.get(2));
			// Pausing closes the connection, so the reader's pending bulkTransfer returns -1
			// before the next pass attaches again.
			controller.pause();
		}
	}

	@Test
	public void controlChangeSetsTheMusicVolume() throws Exception {
		AudioManager audioManager = start("k", "v", 64).get().getSystemService(AudioManager.class);
		// Control change 7 with value 0x40 = 64. The expected volume uses integer division: with a
		// maximum of 15, 960 / 127 gives 7.
		UsbDevices.play(packet("0BB00740"));
		assertEquals(64 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 127,
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void errorsShowAToastAndADialogWithBothProductIds() throws Exception {
		// a keyboard with no endpoints
		start("k", "v", 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Play Error: java.lang.NullPointerException"));
		assertEquals("Error 0: 10001: 20000", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// in the reader loop: a 6-byte packet holds half an event
		start("k", "v", 6);
		UsbDevices.play(packet("09903C640990"));
		// The failure happens on the reader thread, and its toast and dialog are posted to the
		// main looper, so the looper must run them before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thread Error: java.lang.ArrayIndexOutOfBoundsException"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void pauseClosesTheConnectionsAndEndsTheReader() throws Exception {
		ActivityController<MainActivity> controller = start("k", "v", 64);
		UsbDevices.play(packet("09903C64"));
		controller.pause();
		// reader is the thread last blocked in bulkTransfer. After close, its poll loop ends
		// within 10 ms, and join allows up to 5 s.
		UsbDevices.reader.join(5000);
		assertFalse(UsbDevices.reader.isAlive());
	}
}
