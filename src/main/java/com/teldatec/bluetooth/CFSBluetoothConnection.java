/*
 * Holds the state of one Bluetooth link: its service UUID, peer address, device, socket, connect
 * and reader threads, and a run flag. Each accessor is synchronized on the instance, so the
 * threads that create, read and stop a link see each other's writes.
 */
package com.teldatec.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

public class CFSBluetoothConnection {
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private UUID mUuid;
	private String mBtDeviceAddress;
	private BluetoothSocket mBtSocket;
	private Thread mBtStreamWatcherThread;
	private Thread mBtConnectThread;
	private BluetoothDevice mDevice = null;
	/**
	 * Starts false; the reader loop checks it between reads, so setting it false ends that loop
	 * after the read in progress.
	 */
	private boolean mShouldRun;


	public CFSBluetoothConnection(UUID uuid){
		mUuid = uuid;
	}

	public synchronized UUID getUuid(){
		return mUuid;
	}

	public synchronized String getBtDeviceAddress(){
		return mBtDeviceAddress;
	}
	public synchronized void setBtDeviceAddress(String btDeviceAddress){
		mBtDeviceAddress=btDeviceAddress;
	}
	public synchronized BluetoothSocket getBtSocket(){
		return mBtSocket;
	}
	public synchronized void setBtSocket(BluetoothSocket btSocket){
		mBtSocket=btSocket;
	}
	public synchronized Thread getBtStreamWatcherThread(){
		return mBtStreamWatcherThread;
	}
	public synchronized void setBtStreamWatcherThread(Thread btStreamWatcherThread){
		// Setting a reader thread re-arms the flag, even after an earlier stop, so the new reader
		// starts in the running state.
		mShouldRun = true;
		mBtStreamWatcherThread=btStreamWatcherThread;
	}
	public synchronized Thread getBtConnectThread(){
		return mBtConnectThread;
	}
	public synchronized void setBtConnectThread(Thread btConnectThread){
		mBtConnectThread=btConnectThread;
	}

	public synchronized BluetoothDevice getBluetoothDevice(){
		return mDevice;
	}
	public synchronized void setBluetoothDevice(BluetoothDevice device){
		mDevice = device;
	}
	public synchronized void setShouldRun(boolean shouldRun){
		mShouldRun = shouldRun;
	}
	public synchronized boolean getShouldRun(){
		return mShouldRun;
	}

}
