package com.teldatec.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This class handles connections over Bluetooth between Android devices, possibly using SPP to work with Arduino's
 * This handles the server side of the connection and makes messages to clients available about any incoming messages
 * from Bluetooth
 *
 */

public class CFSSerialBluetoothService extends Service{


	public static final String TAG = CFSSerialBluetoothService.class.getSimpleName();

	private BluetoothAdapter mBtAdapter;
	private volatile boolean mBtAllowConnections;
	private Map<String, CFSBluetoothConnection> mBtConnections;


	private Thread mConnectionServer = null;
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_NEW_BLUETOOTH_CONNECTION = 3;
	public static final int MSG_BLUETOOTH_CONNECTION_ENDED = 4;
	public static final int MSG_PARSE_BYTES = 5;
    public static final int MSG_SEND_BYTES_TO_CLIENTS = 6;
    public static final int MSG_STOP_BLUETOOTH_CONNECTION = 7;
    public static final int MSG_START_BLUETOOTH_CONNECTION = 8;
    public static final int MSG_BLUETOOTH_PAIRING_FAILED = 9;
    public static final int MSG_BLUETOOTH_CONNECTION_ENDED_MUL = 10;
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    private long lastThreadCountTime = 0;
    private long threadCountTimeDelta = 1000;
	public static final String BLUETOOTH_DATA = "com.teldatec.bluetooth.data";
	public static final String BLUETOOTH_DEVICE = "com.teldatec.bluetooth.device";
	public static final String BLUETOOTH_ADDRESS = "com.teldatec.bluetooth.address";
	public static final int MAX_CONNECTIONS = 5;
	/**
	 * The standard Serial Port Profile UUID, used both for listening and for outgoing sockets.
	 */
	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String BLUETOOTH_SERVICE_RECORD_STRING = "CFSBluetoothService";
	/**
	 * The same Messenger serves bound clients and the service posting to itself, so all client
	 * notification goes through IncomingHandler.
	 */
	final Messenger mMessenger_ = new Messenger(new IncomingHandler(this));
    public static final int THREAD_MAX_TIME_DIFF = 5000;
    private static int threadCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mBtAllowConnections = true;
		mBtConnections = Collections.synchronizedMap(new HashMap<String,CFSBluetoothConnection>());
	}
	/**
	 * If there is no adapter the service stops itself and is not restarted. The server thread
	 * starts here only if the adapter is already on; otherwise the state receiver starts it on
	 * STATE_ON.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(mBtAdapter!=null){
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			this.registerReceiver(mBluetoothReceiver,filter);
			if(mBtAdapter.isEnabled()){
				if(mConnectionServer == null) {
					mConnectionServer = new Thread(new ConnectionServer(MAX_CONNECTIONS));
					mConnectionServer.start();
				}
			}
			return START_STICKY;
		}
		else
			this.stopSelf();
		return START_NOT_STICKY;
	}
	@Override
	public void onDestroy() {
		// The receiver is registered only when there is an adapter.
		if(mBtAdapter!=null)
			this.unregisterReceiver(mBluetoothReceiver);
		// The server, connect and watcher threads use the adapter and the map cleared below, so
		// they are stopped first: closing a socket ends its connect or read, the interrupt ends a
		// read that a closed socket does not.
		mBtAllowConnections=false;
		try{
			if(mConnectionServer!=null)
				mConnectionServer.join();
			for(CFSBluetoothConnection btc : new ArrayList<CFSBluetoothConnection>(mBtConnections.values())){
				btc.setShouldRun(false);
				if(btc.getBtSocket()!=null)
					btc.getBtSocket().close();
				if(btc.getBtConnectThread()!=null)
					btc.getBtConnectThread().join();
				Thread watcher = btc.getBtStreamWatcherThread();
				if(watcher!=null){
					watcher.interrupt();
					watcher.join();
				}
			}
		}catch(Exception e){
		}
		mBtAdapter=null;
		mConnectionServer=null;
		mBtAllowConnections=false;
		mBtConnections.clear();
		mBtConnections = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger_.getBinder();
	}

	/**
	 * Posts received bytes to this service's handler as MSG_PARSE_BYTES; the handler forwards
	 * them to all registered clients as MSG_SEND_BYTES_TO_CLIENTS
	 */
	public void sendBytesToParse(byte[] bytes, String address){
		try{
			Message msg = Message.obtain(null,MSG_PARSE_BYTES);
			Bundle b = new Bundle();
			b.putByteArray(BLUETOOTH_DATA, bytes);
			b.putString(BLUETOOTH_ADDRESS, address);
			msg.setData(b);
			msg.replyTo = mMessenger_;
			mMessenger_.send(msg);
		}catch(RemoteException r){

		}
	}

	/**
	 * Accepts incoming links while the adapter is on and the service is not destroyed. It only
	 * listens while below mMaxConnections and while there are more bonded devices than connections.
	 * For example, with 2 bonded devices and 2 connections it just sleeps 1 second per pass.
	 */
	private class ConnectionServer implements Runnable{
        /**
         * This should never allow more than maxConnections connections, and never attempts to
         * connect to more devices than are listed in the Bonded Devices
         */
		private int mMaxConnections;
		public ConnectionServer(int maxConnections){
			mMaxConnections = maxConnections;
		}
		public void run(){
			try {
				while(mBtAllowConnections && mBtAdapter.isEnabled()){
					Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
					if(mBtConnections.size()<mMaxConnections && pairedDevices.size()>mBtConnections.size()){
                        //Create a CFSBluetoothConnection which will have the socket added to when the connection is
                        //made, and the thread that will check the input streams for bytes
						CFSBluetoothConnection btc = new CFSBluetoothConnection(SERIAL_UUID);
						BluetoothServerSocket myServerSocket = mBtAdapter.listenUsingRfcommWithServiceRecord(BLUETOOTH_SERVICE_RECORD_STRING,
								btc.getUuid());
						BluetoothSocket myBSock=null;
						boolean noConnectionMade = true;
                        // Poll for an incoming connection with a short timeout until one is made
                        // or the adapter is turned off or the service destroyed; timeouts are ignored
						while(noConnectionMade && mBtAllowConnections && mBtAdapter.isEnabled()){
							try{
								// A 50 ms accept timeout throws and is swallowed below, so the
								// loop re-checks isEnabled about every 50 ms. The server socket is
								// closed after each accepted link and a new one is opened for the
								// next.
								myBSock = myServerSocket.accept(50);
								noConnectionMade = false;
								myServerSocket.close();
								String address = myBSock.getRemoteDevice().getAddress();

                                btc.setBtSocket(myBSock);
                                btc.setBtDeviceAddress(address);
                                Thread btStreamWatcherThread = new Thread(new BtStreamWatcher(address));
                                btc.setBtStreamWatcherThread(btStreamWatcherThread);
                                addBluetoothConnection(address,btc);
                                btStreamWatcherThread.start();

							}catch(Exception e){

							}
						}
						if(noConnectionMade)
							myServerSocket.close();
					}else{
						SystemClock.sleep(1000);
					}
				}
			} catch (IOException e) {
				Log.i(TAG,"IOException in ConnectionService:ConnectionServer",e);
			}
		}
	}


	/**
	 * Reads the link for one address and forwards each chunk to clients. The loop flags are only
	 * checked between reads, so a blocked read keeps the thread until data arrives or the socket
	 * fails. Normal exit and IOException both close the socket, drop the entry and send
	 * MSG_BLUETOOTH_CONNECTION_ENDED.
	 */
	private class BtStreamWatcher implements Runnable{
		String mAddress;
		public BtStreamWatcher(String address){
			mAddress=address;
		}
		public void run() {
			byte[] buffer = new byte[256];
			CFSBluetoothConnection btConnection = mBtConnections.get(mAddress);
			try {
				InputStream instream = btConnection.getBtSocket().getInputStream();
				while(btConnection.getShouldRun() && mBtAdapter.isEnabled()){
					int bytesRead = instream.read(buffer);
					if(bytesRead!=-1){
						// Trims the copy to the bytes actually read; a 10-byte read from the
						// 256-byte buffer yields a 10-element array.
						byte[] realData = Arrays.copyOf(buffer,bytesRead);
						//This just sends the resulting message to any client that is bound to this service
						sendBytesToParse(realData, btConnection.getBtDeviceAddress());
					}
				}
				btConnection.getBtSocket().close();
				removeBluetoothConnection(mAddress, MSG_BLUETOOTH_CONNECTION_ENDED);
			}catch(IOException io){
				try{
					btConnection.getBtSocket().close();
				}catch(IOException e){
				}
				removeBluetoothConnection(mAddress, MSG_BLUETOOTH_CONNECTION_ENDED);
			}

		}
	}

	/**
	 * Replaces any entry with the same address, then posts MSG_NEW_BLUETOOTH_CONNECTION through
	 * the handler, which relays it to every client.
	 */
	private synchronized void addBluetoothConnection(String address, CFSBluetoothConnection bluetoothConnection){
		mBtConnections.put(address, bluetoothConnection);
		try{
			Message msg = Message.obtain(null,MSG_NEW_BLUETOOTH_CONNECTION);
			Bundle b = new Bundle();
			b.putString(BLUETOOTH_ADDRESS, address);
			msg.setData(b);
			msg.replyTo = mMessenger_;
			mMessenger_.send(msg);
		}catch(RemoteException r){

		}

	}

	/**
	 * Makes the blocking outgoing connect. On failure the socket is closed and cleared, failure is
	 * reported, and threadCount is decremented. On success the connection is registered again, so
	 * clients get a second MSG_NEW_BLUETOOTH_CONNECTION, and a stream watcher starts.
	 */
	private class ConnectThread extends Thread{

		private final  CFSBluetoothConnection mBtConnection;
		public ConnectThread(CFSBluetoothConnection btConnection){
			mBtConnection = btConnection;
		}

		public void run(){
			try {
				mBtConnection.getBtSocket().connect();
			} catch (IOException e3) {
				try{
					mBtConnection.getBtSocket().close();
                    mBtConnection.setBtSocket(null);
				}catch(IOException e){
				}
                // Stores the milliseconds elapsed since lastThreadCountTime.
                setThreadCountTimeDelta();
				// When a device is set, failure is reported as MSG_BLUETOOTH_PAIRING_FAILED with
				// the device as a Parcelable; otherwise it is reported as
				// MSG_BLUETOOTH_CONNECTION_ENDED with the address.
				if(mBtConnection.getBluetoothDevice() != null){
					removeBluetoothConnection(mBtConnection.getBluetoothDevice(), MSG_BLUETOOTH_PAIRING_FAILED);
				}
				else{
					removeBluetoothConnection(mBtConnection.getBtDeviceAddress(), MSG_BLUETOOTH_CONNECTION_ENDED);
				}
                threadCount--;

				return;
			}
			addBluetoothConnection(mBtConnection.getBtDeviceAddress(), mBtConnection);
            Thread btStreamWatcherThread = new Thread(new BtStreamWatcher(mBtConnection.getBtDeviceAddress()));
            mBtConnection.setBtStreamWatcherThread(btStreamWatcherThread);
            btStreamWatcherThread.start();
		}
	}
	/**
	 * Clients are notified first, and the map entry is removed even if posting fails.
	 */
	public synchronized void removeBluetoothConnection(String address, int messageType){
		try{
			Message msg = Message.obtain(null,messageType);
			Bundle b = new Bundle();
			b.putString(BLUETOOTH_ADDRESS, address);
			msg.setData(b);
			msg.replyTo = mMessenger_;
			mMessenger_.send(msg);
		}catch(RemoteException r){

		}

		mBtConnections.remove(address);
	}

	/**
	 * Sends the device under BLUETOOTH_DEVICE instead of an address, but the map is still keyed by
	 * the device address.
	 */
	public synchronized void removeBluetoothConnection(BluetoothDevice btDevice, int messageType){
		try{
			Message msg = Message.obtain(null,messageType);
			Bundle b = new Bundle();
			b.putParcelable(BLUETOOTH_DEVICE,btDevice);
			msg.setData(b);
			msg.replyTo = mMessenger_;
			mMessenger_.send(msg);
		}catch(RemoteException r){

		}
		mBtConnections.remove(btDevice.getAddress());
	}


	/**
	 * Only STATE_ON is acted on. A new server thread starts when none exists or when the previous
	 * one has exited, which it does once the adapter turns off.
	 */
	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent i) {
			Bundle b = i.getExtras();
			int status = b.getInt(BluetoothAdapter.EXTRA_STATE);
			if(status== BluetoothAdapter.STATE_ON){
				if(mConnectionServer == null || !mConnectionServer.isAlive()) {
					mBtAllowConnections = true;
					mConnectionServer = new Thread(new ConnectionServer(MAX_CONNECTIONS));
					mConnectionServer.start();
				}
			}
			String action = i.getAction();
		}

	};
    private void setThreadCountTimeDelta(){
        long currentTime = new Date().getTime();
        threadCountTimeDelta = currentTime - lastThreadCountTime;
    }

	/**
	 * Built on the thread that creates the service, so every mClients change and client send runs
	 * on that one thread. The weak reference lets the service be collected while messages are
	 * still queued.
	 */
	static class IncomingHandler extends Handler{
		private final WeakReference<CFSSerialBluetoothService> mService;
		IncomingHandler(CFSSerialBluetoothService service) {
			mService = new WeakReference<CFSSerialBluetoothService>(service);
		}
		@Override
		public void handleMessage(Message msg)
		{
			// If the service has been collected this is null; the resulting exception is caught
			// below and the message is dropped.
			CFSSerialBluetoothService service = mService.get();
			try{
				switch (msg.what)
				{
					case MSG_REGISTER_CLIENT:
						service.mClients.add(msg.replyTo);
						break;

					case MSG_UNREGISTER_CLIENT:
						service.mClients.remove(msg.replyTo);
						break;
					case MSG_NEW_BLUETOOTH_CONNECTION:
						Bundle b = msg.getData();
						for (int i=service.mClients.size()-1; i>=0; i--) {
							try {
								Message msgToClient = Message.obtain(null,msg.what);
								msgToClient.setData(b);
								service.mClients.get(i).send(msgToClient);
							} catch (RemoteException e) {
								// The client is dead.  Remove it from the list;
								// we are going through the list from back to front
								// so this is safe to do inside the loop.
								service.mClients.remove(i);
							}
						}
						break;
					case MSG_BLUETOOTH_CONNECTION_ENDED:
					case MSG_BLUETOOTH_PAIRING_FAILED:
					case MSG_BLUETOOTH_CONNECTION_ENDED_MUL:
						b = msg.getData();
						for (int i=service.mClients.size()-1; i>=0; i--) {
							try {
								Message msgToClient = Message.obtain(null,msg.what);
								msgToClient.setData(b);
								service.mClients.get(i).send(msgToClient);
							} catch (RemoteException e) {
								// The client is dead.  Remove it from the list;
								// we are going through the list from back to front
								// so this is safe to do inside the loop.
								service.mClients.remove(i);
							}
						}
						break;
					case MSG_PARSE_BYTES:
						Bundle bb = msg.getData();
						for (int i=service.mClients.size()-1; i>=0; i--) {
							try {
								// Raw bytes reach clients as MSG_SEND_BYTES_TO_CLIENTS, carrying
								// BLUETOOTH_DATA and BLUETOOTH_ADDRESS.
								Message msgToClient = Message.obtain(null,MSG_SEND_BYTES_TO_CLIENTS);
								msgToClient.setData(bb);
								service.mClients.get(i).send(msgToClient);
							} catch (RemoteException e) {
								// The client is dead.  Remove it from the list;
								// we are going through the list from back to front
								// so this is safe to do inside the loop.
								service.mClients.remove(i);
							}
						}
						break;
                    // Only flags the watcher; cleanup and the ENDED message come from the watcher
                    // itself. An unknown address throws and is swallowed by the outer catch.
                    case MSG_STOP_BLUETOOTH_CONNECTION:
                        bb = msg.getData();
                        String address = bb.getString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS);
                        CFSBluetoothConnection btc = service.mBtConnections.get(address);

                        btc.setShouldRun(false);
                        break;

                    // Ignored if the address already has an entry, is null, or is malformed. The
                    // entry is registered before connecting, so a repeated start for the same
                    // address is ignored while the connect is in progress.
                    case MSG_START_BLUETOOTH_CONNECTION:

                        //Initialize new connection object with socket and thread
                        Bundle bundle = msg.getData();
                        String listeningAddress = bundle.getString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS);
                        CFSBluetoothConnection test = service.mBtConnections.get(listeningAddress);
                        if(test==null){
                            // Requires the uppercase colon-separated form, e.g.
                            // "00:11:22:AA:BB:CC".
                            boolean addressOk = BluetoothAdapter.checkBluetoothAddress(listeningAddress);
                            if(listeningAddress != null && addressOk){
                                BluetoothDevice remoteDevice = service.mBtAdapter.getRemoteDevice(listeningAddress);
                                CFSBluetoothConnection btConnection = new CFSBluetoothConnection(CFSSerialBluetoothService.SERIAL_UUID);
                                BluetoothSocket sock;
                                try{
                                    sock = remoteDevice.createRfcommSocketToServiceRecord(CFSSerialBluetoothService.SERIAL_UUID);
                                }catch(IOException e){
                                    // The client is told, as for a connect that fails.
                                    service.removeBluetoothConnection(listeningAddress, MSG_BLUETOOTH_CONNECTION_ENDED);
                                    break;
                                }
                                btConnection.setBtSocket(sock);
                                btConnection.setBtDeviceAddress(listeningAddress);
                                service.addBluetoothConnection(listeningAddress,btConnection);
                                ConnectThread ct = service.new ConnectThread(btConnection);
                                // Counts connect attempts that have not failed; only the failure
                                // path in ConnectThread decrements it.
                                CFSSerialBluetoothService.threadCount++;
                                btConnection.setBtConnectThread(ct);
                                ct.start();

                            }
                        }
				}
			}catch(Exception e){
			}
		}
	}
}
