package com.valrotia.carseatmonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

public class CarSeatDiscoveryService {
	private static final String TAG = CarSeatDiscoveryService.class.getSimpleName();
	/**
	 * Created once and only appended to. Results accumulate across scans, and the listener
	 * receives this same instance.
	 */
	private ArrayList<BluetoothDevice> mDevices;
	private BluetoothAdapter mBtAdapter;
	private Context mContext;
	private CarSeatDiscoveryListener mListener;
	
	
	CarSeatDiscoveryService(Context context) {
		mContext = context;
		mDevices = new ArrayList<BluetoothDevice>();
	}
	
	public void setCarSeatDiscoveryListener(CarSeatDiscoveryListener listener) {
		mListener = listener;
	}
	
	public void startDiscovery() {
		if(mListener != null) {
			mListener.onDiscoveryStart();
		}
		
		//Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both actions. One unregisterReceiver in cleanUp
		// removes both registrations.
		mContext.registerReceiver(mReceiver, filter);
		
		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);
		
		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		//Query the devices that are already paired
		mBtAdapter.getBondedDevices();
		
		// If a discovery is already in process, cancel it
		if(mBtAdapter.isDiscovering()) {
			// A scan already running is cancelled so that the new request starts fresh; its finished
			// broadcast is passed over by the receiver.
			mBtAdapter.cancelDiscovery();
		}
		
		//Request discover from BluetoothAdapter; one that can't start (Bluetooth off) ends as cancelled
		if(!mBtAdapter.startDiscovery()) {
			cancelDiscovery();
		}
	}
	
	/**
	 * Requires a prior startDiscovery with no finished broadcast since. Otherwise mBtAdapter is
	 * null, or unregisterReceiver throws IllegalArgumentException.
	 */
	public void cancelDiscovery() {
		if (mBtAdapter.isDiscovering()) {
    		mBtAdapter.cancelDiscovery();
    	}
		cleanUp();
		if(mListener != null) {
			mListener.onDiscoveryCancel();
		}
	}
	
	private void cleanUp() {
		mContext.unregisterReceiver(mReceiver);
	}
	
	/* The BroadcastReceiver that collects discovered devices and
	 * reports them when discovery has finished
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			//When discover finds a device
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				//Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// getName can return null for devices without a known name. Such devices are
				// skipped.
				String name = device.getName();
				if(name != null) {
					// Case-sensitive substring match on the advertised name.
					if ((name.contains("ValroTia"))) {
						Log.i(TAG, "Bluetooth Device Found: " + device.getName());
						// There is no duplicate check, so a device reported twice is added twice.
						mDevices.add(device);
					}
				}
			//When discovery is finished, report the found devices
			// A scan that startDiscovery cancelled still reports its end after the new one began:
			// only the end of a scan that is no longer running counts.
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !mBtAdapter.isDiscovering()) {
				//Unregister receiver
				cleanUp();
				// The receiver is already unregistered here, so the listener may start a new scan
				// from this callback.
				if(mListener != null) {
					mListener.onDiscoveryComplete(mDevices);
				}
			}
		}
	};
}
