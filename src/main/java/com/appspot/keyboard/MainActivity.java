/*
 * Bridges two USB devices: it reads 4-byte USB-MIDI event packets from one, forwards note-on and
 * note-off events to the other, shades the matching key on a Piano view and maps control-change
 * values to the music stream volume. onResume picks the two attached devices and calls
 * setupDevices, which finds endpoints, opens and claims both interfaces and starts a reader thread
 * running run(). The reader loops while the shared running flag is set and the thread field still
 * refers to it. onPause and onDestroy call cleanUp, which releases and closes both connections and
 * clears running.
 */
package com.appspot.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appspot.microvolcakey.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

public class MainActivity extends Activity implements Runnable {
	private Piano piano;
	private LinearLayout layout;

	/**
	 * Shared with the reader thread; volatile so the clear in cleanUp is seen by the loop in
	 * run().
	 */
	volatile boolean running = true;
	/**
	 * Replaced on every successful setup; run() compares it with the current thread, so an earlier
	 * reader leaves its loop once a newer thread is assigned.
	 */
	volatile Thread thread;
	private UsbManager usbManger;
	private UsbDevice device, deviceIn;
	UsbInterface usbInterface, usbInterfaceIn;
	private UsbEndpoint endpoint, endpointIn;
	private UsbDeviceConnection connection, connectionIn;
	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		setContentView(layout);
		piano = new Piano(this);
		layout.addView(piano);
		layout.setKeepScreenOn(true);
		
		// Create an ad.
		adView = new AdView(this);
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    // Add the AdView to the view hierarchy.
	    layout.addView(adView);
	    // Create an ad request.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	}

	@Override
	public void onResume() {
		super.onResume();
		running = true;
		// Look for devices
		usbManger = (UsbManager) getSystemService(USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManger.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		UsbDevice temp;

		// Setup continues only when exactly two devices are attached; otherwise it shows a toast
		// and returns without opening anything.
		if (deviceList.size() == 2){
			// Device exists one keyboard and one midi instrument
			while (deviceIterator.hasNext()) {
				temp = deviceIterator.next();
				// If the first device iterated has a product ID of, say, 12000, it becomes
				// deviceIn and the next device becomes device; otherwise the roles are reversed.
				if (temp.getProductId() > 10000){
					// Input device has larger product ID
					deviceIn = temp;
					device = deviceIterator.next();
				}
				else{
					device = temp;
					deviceIn = deviceIterator.next();
				}
			}
		}
		else{
			// device does not exist
			Toast.makeText(getApplicationContext(), "Please connect keyboard and volca keys!", Toast.LENGTH_SHORT).show();
			return;
		}
		setupDevices();
	}
	
	private void setupDevices(){
		try{
			// Get output endpoint
			for (int j = 0; j < device.getInterfaceCount(); j++) {
				UsbInterface ui = device.getInterface(j);
				if (ui.getEndpointCount() > 0) {
					usbInterface = ui;
					break;
				}
			}
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = usbInterface.getEndpoint(i);
				// An IN endpoint on device is the side the host reads events from.
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					endpoint = ep;
					break;
				}
			}
			// get connection
			connection = usbManger.openDevice(device);
			
			// Get input endpoint
			for (int k = 0; k < deviceIn.getInterfaceCount(); k++) {
				UsbInterface ui = deviceIn.getInterface(k);
				if (ui.getEndpointCount() > 0) {
					usbInterfaceIn = ui;
					break;
				}
			}
			for (int l = 0; l < usbInterfaceIn.getEndpointCount(); l++) {
				UsbEndpoint ep = usbInterfaceIn.getEndpoint(l);
				// An OUT endpoint on deviceIn is the side the host writes forwarded events to.
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					endpointIn = ep;
					break;
				}
			}
			// get connection
			connectionIn = usbManger.openDevice(deviceIn);
			// The reader thread starts only when the read-side connection opened and its interface
			// was claimed; passing true forces the claim away from any kernel driver.
			if (connection != null) {
				if (connection.claimInterface(usbInterface, true)) {
					connectionIn.claimInterface(usbInterfaceIn, true);
					Toast.makeText(getApplicationContext(),
							"Connection ready!", Toast.LENGTH_SHORT).show();
					thread = new Thread(this);
					thread.start();
				} else {
					Toast.makeText(getApplicationContext(),
							"No interface claim", Toast.LENGTH_SHORT).show();
				}
			}
			return;

		}catch(Exception e){
			Toast.makeText(getApplicationContext(),
					"Play Error: " + e.toString(),
					Toast.LENGTH_LONG).show();
			displayError(e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	void volume(int controller, int value){
		// get the audio manager
	    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	    
	    // set the volume for music
	    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // Scales a 0–127 MIDI value to the stream range with integer division, e.g. max 15 and
	    // value 64 give 960 / 127 = 7.
	    int volume = (value * maxVolume) / 127;
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	/**
	 * Loops until cleanUp clears running or onResume starts a new thread; onResume sets running
	 * back to true.
	 */
	@Override
	public void run() {
		// Each buffer is sized to its endpoint's maximum packet size.
		byte[] byteArray = new byte[this.endpoint.getMaxPacketSize()];
		int command, velocity;
		int note;
		byte[] byteArrayIn = new byte[this.endpointIn.getMaxPacketSize()];
		int length = 0;
		
		while (this.running && thread == Thread.currentThread()) {
			try{

				// read message
				length = this.connection.bulkTransfer(this.endpoint, byteArray, byteArray.length, 0);
				// Event packets are 4 bytes each, so the buffer is walked in steps of 4.
				if (length >= 4){
					for (int i = 0; i < length; i += 4){
						// The low nibble of the first byte is the code index: 0x8 is note off, 0x9
						// is note on and 0xB is control change.
						command = byteArray[i] & 0xf;

						if ((command == 0x9) || (command == 0x8) || (command == 0xB)){
							// get note and velocity
							note = byteArray[i + 2] & 0x7f;
							velocity = byteArray[i + 3] & 0x7f;
							// forward the current 4-byte event
							byteArrayIn[0] = byteArray[i];
							byteArrayIn[1] = byteArray[i + 1];
							byteArrayIn[2] = byteArray[i + 2];
							byteArrayIn[3] = byteArray[i + 3];
							// The rest of the outgoing buffer is zeroed so that each transfer
							// carries one event, even though the full buffer length is sent.
							for (int j = 4; j < byteArrayIn.length; j++){
								byteArrayIn[j] = '\0';
							}
							if (command == 0x8){
								// Note off command
								piano.ShadeNote(note, false);
								connectionIn.bulkTransfer(endpointIn, byteArrayIn, byteArrayIn.length, 0);
							}else if(command == 0x9) {
								// Note on command
								piano.ShadeNote(note, true);
								connectionIn.bulkTransfer(endpointIn, byteArrayIn, byteArrayIn.length, 0);
							}else if(command == 0xB){
								// Change volume
								volume(note, velocity);
							}

						}
					}
				}
			}catch(final Exception e){
				// Toasts and dialogs need the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								"Thread Error: " + e.toString(),
								Toast.LENGTH_LONG).show();
						displayError(e);
					}
				});
			}
			
		}
	}
	
	void displayError(Exception e){
		Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // The stack trace is captured as a string so it can serve as the dialog message.
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // The title shows both product IDs, so both devices must already be chosen when this is
        // called.
        alert.setTitle("Error 0: " + device.getProductId() + "1: " + deviceIn.getProductId());
        alert.setMessage(stacktrace);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        });

        alert.show();
	}
	
	void cleanUp(){
		try{
			// Close interface and connection

			if (connection != null) {
				
				// Each interface is released before its connection is closed.
				connection.releaseInterface(usbInterface);
				connection.close();
			}
			if (connectionIn != null) {
				connectionIn.releaseInterface(usbInterfaceIn);
				connectionIn.close();
			}
			
			// Clearing running lets the reader exit at its next check; onResume sets it back to
			// true before setting up again.
			running = false;
			
		}catch(Exception e){
			Toast.makeText(getApplicationContext(),
					"Error at cleanup: " + e.toString(),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The devices are released whenever the activity leaves the foreground, and onResume opens
		// them again.
		cleanUp();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		cleanUp();
	}
		
	}
