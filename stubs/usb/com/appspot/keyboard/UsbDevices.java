// Stand-in for the USB devices, a MIDI keyboard (read) and a volca keys (written to): a Robolectric
// shadow of UsbDeviceConnection, for the start (Play) and the tests.
package com.appspot.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;

@Implements(UsbDeviceConnection.class)
public class UsbDevices {
	static final List<byte[]> volca = new CopyOnWriteArrayList<byte[]>();
	// the connection and thread that read from the keyboard last
	static volatile UsbDevices keyboard;
	static volatile Thread reader;

	private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
	private volatile int reads, played;
	private volatile boolean closed;

	static void reset() {
		volca.clear();
		keyboard = null;
	}

	/** One interface with one bulk endpoint, or none for packet size 0. */
	static void attach(String name, int productId, int direction, int packetSize) {
		UsbInterface usbInterface = new UsbInterface(0, 0, name, 1, 0, 0);
		usbInterface.setEndpoints(packetSize == 0 ? new UsbEndpoint[0] : new UsbEndpoint[] {
				new UsbEndpoint(direction | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 0);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(
				new UsbDevice.Builder(name, 1, productId, 0, 0, 0, null, name, "1", new UsbConfiguration[] {configuration},
						null, false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
	}

	/** Plays a packet into the keyboard and waits until the app has handled it. */
	static void play(byte[] packet) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (keyboard == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		UsbDevices connection = keyboard;
		connection.played++;
		connection.packets.add(packet);
		while (connection.reads <= connection.played && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			volca.add(Arrays.copyOf(buffer, length));
			return length;
		}
		keyboard = this;
		reader = Thread.currentThread();
		reads++;
		while (!closed) {
			byte[] packet = packets.poll(10, TimeUnit.MILLISECONDS);
			if (packet != null) {
				System.arraycopy(packet, 0, buffer, 0, Math.min(packet.length, length));
				return Math.min(packet.length, length);
			}
		}
		return -1;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return !closed;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		return !closed;
	}

	@Implementation
	protected void close() {
		closed = true;
	}
}
