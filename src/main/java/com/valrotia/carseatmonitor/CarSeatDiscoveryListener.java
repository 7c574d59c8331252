/*
 * Callbacks for Bluetooth discovery starting, being cancelled, and completing with found devices.
 */
package com.valrotia.carseatmonitor;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface CarSeatDiscoveryListener {

	public void onDiscoveryStart();
	public void onDiscoveryCancel();
	public void onDiscoveryComplete(ArrayList<BluetoothDevice> devices);
}
