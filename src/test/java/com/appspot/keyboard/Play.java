/*
 * Runs the app under Robolectric with a keyboard and volca attached, and plays the hex bytes from
 * the play system property into the keyboard. It then prints what came out: the toasts shown, each
 * packet written to the volca, and the music volume. Finally it renders the window into
 * target/screen.png. NATIVE graphics mode lets the draw call produce real pixels.
 */
package com.appspot.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The start: the app on Robolectric with the stand-in keyboard and volca attached, playing the hex
 * bytes of -Dplay into the keyboard (4 per event), e.g.
 * mvn -q test -Dtest=Play -Dplay="09 90 3C 64 08 80 3C 00"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbDevices.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		ActivityController<MainActivity> controller = MainActivityTest.start("keyboard", "volca keys", 64);
		// Bytes must be pairs of hex digits separated by single spaces; any other separator makes
		// parseHex throw.
		byte[] bytes = HexFormat.ofDelimiter(" ").parseHex(System.getProperty("play", ""));
		// The bytes are cut into 64-byte reads, the keyboard endpoint's packet size: 100 bytes
		// become 0..63 and 64..99. Each play waits for the app to handle the read before the next
		// one.
		for (int i = 0; i < bytes.length; i += 64) {
			UsbDevices.play(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 64)));
		}
		// Runs the toasts and redraws the reader thread posted, so the report below sees them.
		shadowOf(Looper.getMainLooper()).idle();

		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The toast's text is read from its shadow by reflection.
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		for (byte[] packet : UsbDevices.volca) {
			// Only the first 4 bytes of each padded 64-byte write are printed, one event per
			// write.
			System.out.printf("volca received: %02X %02X %02X %02X%n", packet[0], packet[1], packet[2], packet[3]);
		}
		AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		System.out.println("music volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
				+ " of " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		View screen = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screen.png");
		// Pausing closes the connection, which ends the reader thread.
		controller.pause();
	}
}
