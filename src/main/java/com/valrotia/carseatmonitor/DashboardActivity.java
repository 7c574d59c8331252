/*
 * Shows the car seats kept in the application object's map as a list, keeps a Messenger binding to
 * the seat service, and draws a status header of temperature, battery and motion from those seats.
 * Seat update broadcasts, service connection messages and results from child screens all rebuild
 * the adapter from the map and then recompute the header. Pairing a seat runs in steps: the list's
 * last row opens system Bluetooth settings, the bond receiver records the newly bonded address,
 * and the pairing result starts a connection and opens registration. The registration result opens
 * seat settings, and the settings result saves or deletes the seat. Two fields carry state between
 * these steps: savedBlueToothState runs from the tap to the edit result, and mSeatAddressAdded
 * runs from the bond receiver to the pairing result.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.carseatmonitor.service.CarSeatService;
import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;
import com.teldatec.bluetooth.CFSSerialBluetoothService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers and the service binding live from onCreate to onDestroy, not per visible period, so
 * updates keep rebuilding the list while the screen is stopped or moved to the back.
 */
public class DashboardActivity extends Activity{
	public static final String TAG = DashboardActivity.class.getSimpleName();
	/**
	 * All request codes meet in onActivityResult's switch. The enable-Bluetooth request uses code
	 * 1, which has no case there and is ignored.
	 */
	protected static final int REQUEST_PAIR_DEVICE = 10;
	
	/**
	 * Extra keys shared with the settings and registration screens. The seat travels as a
	 * Parcelable under EXTRA_CAR_SEAT in both directions.
	 */
	public static final String EXTRA_ACTION = "Action";
	public static final String EXTRA_CAR_SEAT = "Dashboard_CarSeat";
	public static final String EXTRA_BLUETOOTH_DEVICE = "BluetoothDevice";
	public static final String EXTRA_BLUETOOTH_STATE = "Bluetooth_State";
	
	/**
	 * Compared by reference with a boxed value read from the result extras. For 0 and 1,
	 * autoboxing hands back cached instances, so the comparison matches.
	 */
	public static final Integer EXTRA_ACTION_DELETE = 0;
	public static final Integer EXTRA_ACTION_SAVE = 1;

	public static final int REQUEST_CODE_ADD_SEAT			= 100;
	public static final int REQUEST_CODE_EDIT_SEAT			= 101;
	public static final int REQUEST_CODE_REGISTER_SEAT		= 102;

	/**
	 * Wall-clock milliseconds at which onStart last launched the Bluetooth prompt screen. The
	 * field is public and static, so every instance shares it.
	 */
	public static long btRequestTime = 0;
	/**
	 * Zero until the first doUnbindService call, which sets it to ten seconds before that moment.
	 */
	private long disconnectLastTime = 0;
	/**
	 * The seat's connection state at the time its settings screen was opened. It is written back
	 * onto the seat that comes back in the edit result.
	 */
	private int savedBlueToothState = 0;

	// Val for Car status visibility;
	public static int prevNumChildInSeat = 0;
	/**
	 * Count of seats that report a child, recomputed by every updateHeader call. The prior count
	 * is kept in prevNumChildInSeat.
	 */
	public static int numChildInSeat = 0;

	/**
	 * The application object that owns the seat map. Every list rebuild reads from it.
	 */
	private CarSeatApp mApp;
	/**
	 * Non-null only while a discovery started from the last row is running. The discovery listener
	 * clears it, and a tap on the last row does nothing while it is set.
	 */
	private CarSeatDiscoveryService mCarSeatDiscoveryService;
    /**
     * Its contents are always rebuilt by clearing it and re-adding every value of the map.
     * updateHeader reads its list field.
     */
    private CarSeatArrayAdapter mCarSeatAdapter;
    private CarSeatDiscoveryAdapter mCarSeatDiscoveryAdapter;
	/**
	 * Messenger to the CarSeatService
	 */
	private Messenger mService_ = null;
    /**
     * Flag indicating whether we have called bind on the service.
     */
    private boolean mIsBound;
    
    // address of recently added device.
    private String mSeatAddressAdded = null;

    
    
    /**
     * The adapter must exist before binding and registering receivers, because their callbacks
     * clear and refill it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        
        // The footer image is scaled to the full screen width and a quarter of the height. For
        // example, 1080x1920 gives a 1080x480 bitmap, which FIT_XY then stretches to the view.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;
        
        ImageView img = (ImageView) findViewById(R.id.blackFooter);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_footer_back);
        Bitmap resizedbitmap=Bitmap.createScaledBitmap(bmp, screenWidth, screenHeight/4, true); 
        img.setImageBitmap(resizedbitmap);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        
        
        mApp = (CarSeatApp)getApplication();

		initUI();
        
		((ImageButton) findViewById(R.id.exitButton)).setOnClickListener(mBtnExitButtonClickListener);
		((ImageButton) findViewById(R.id.ibtnSettings)).setOnClickListener(mBtnSettingsOnClickListener);

		// Row order follows the iteration order of the map's values, not any sort.
		ConcurrentHashMap<String, CarSeat> keyedSeats = ((CarSeatApp)getApplication()).getCarSeats();
        ArrayList<CarSeat> seats = new ArrayList<CarSeat>(keyedSeats.values());
        
        mCarSeatAdapter = new CarSeatArrayAdapter(this, seats);
        
		ListView lv = (ListView) findViewById(R.id.lvSeats);
        lv.setAdapter(mCarSeatAdapter);
        lv.setOnItemClickListener(mCarSeatOnItemClickListener);
        lv.setOnItemLongClickListener(mCarSeatOnItemLongClickListener); 

        // Binding is asynchronous. mService_ stays null until onServiceConnected runs, so sends
        // made before then are skipped by the null checks.
        doBindService();
        
        // register car seat receiver
		IntentFilter filter = new IntentFilter(CarSeat.CARSEAT_UPDATED);
		registerReceiver(mCarSeatReceiver, filter);
		
        // create intent filter for bluetooth state receiver
		filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mBluetoothDeviceReceiver, filter);

    }

	private void initUI() {
	}


	
	/**
	 * Runs on every return to the foreground, so the missing-Bluetooth dialog and the enable
	 * prompt can appear each time.
	 */
	@Override
	protected void onStart() {
		super.onStart();
BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// With no adapter the dialog is shown, but the method goes on to refresh the list and
		// header. The enable prompt below is skipped because its condition also tests for null.
		if (mBluetoothAdapter == null) {
			Dialog confirm = noBluetooth(null);
			confirm.show();
		}	
		
		// notify UI to refresh
        mCarSeatAdapter.notifyDataSetChanged();
        updateHeader();
		Date date = new Date();
		long currentTime = date.getTime();
		// The prompt screen is started as a new task with single-top and clear-top flags, so
		// repeated starts reuse one instance rather than stacking copies.
		if( mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() )
		{
			btRequestTime = (new Date()).getTime();
			Intent intent = new Intent(this, BluetoothDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
	                Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Refreshes the list and header, because seat data may have changed while the screen was
	 * paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// notify UI to refresh
        mCarSeatAdapter.notifyDataSetChanged();
        updateHeader();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}


	
	/**
	 * Undoes exactly what onCreate set up. Both receivers are registered there, so both unregister
	 * calls have a matching registration.
	 */
	@Override
	protected void onDestroy() {
		doUnbindService();
        unregisterReceiver(mCarSeatReceiver);
        unregisterReceiver(mBluetoothDeviceReceiver);
		super.onDestroy();
	}



	/**
	 * The task goes to the back instead of the activity finishing, so the binding and receivers
	 * stay active.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * Builds the restart prompt that the exit button shows. Yes restarts Bluetooth and then this
	 * screen.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Would you like to restart iAlert? (this may take a few seconds)")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
       			   // Both branches below end in a STATE_ON broadcast. If Bluetooth is on, disable
       			   // leads to OFF, the receiver calls enable, then ON arrives. If it is off,
       			   // enable leads straight to ON.
       			   final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	       			// wait for bluetooth to be restarted, from its state broadcasts rather than on
	       			// this thread: turned on again once off, the dashboard restarts once on
	       			registerReceiver(new BroadcastReceiver() {
	       				@Override
	       				public void onReceive(Context context, Intent i) {
	       					int state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	       					if( state == BluetoothAdapter.STATE_OFF ) {
	       						mBluetoothAdapter.enable();
	       					} else if( state == BluetoothAdapter.STATE_ON ) {
	       						// The receiver removes itself on ON, so it fires the restart only
	       						// once. Notification id 0 is cancelled, then the activity finishes
	       						// and relaunches with its own starting intent.
	       						unregisterReceiver(this);
	       						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	       						mNotificationManager.cancel(0);

	       						Intent intent = getIntent();
	       						finish();
	       						startActivity(intent);
	       					}
	       				}
	       			}, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	       			if( mBluetoothAdapter.isEnabled() ){
	       				mBluetoothAdapter.disable();
	       			} else {
	       				mBluetoothAdapter.enable();
	       			}
           }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               }
        });
        return builder.create();
    }
	
	/**
	 * Builds the dialog for a device with no Bluetooth adapter. Quit cancels notification id 0 and
	 * then kills this app's process, not just the activity.
	 */
	public Dialog noBluetooth(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This device does not support bluetooth and therefore cannot run this app.")
        .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
           			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
           			mNotificationManager.cancel(0);

        			android.os.Process.killProcess(android.os.Process.myPid());
           }
        });
        return builder.create();
    }
	/**
	 * Dispatches on the request code. Each branch that changes seats rebuilds the adapter from the
	 * application map rather than patching single rows.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		// A seat is added only on RESULT_OK. On cancel the list is left as it was.
		case REQUEST_CODE_ADD_SEAT:
			if (resultCode==RESULT_OK)
			{
				// Update car seat in the adapter.
				mCarSeatAdapter.clear();
		        
				ConcurrentHashMap<String, CarSeat> seats = ((CarSeatApp)getApplication()).getCarSeats();
				Iterator<CarSeat> iterator = seats.values().iterator();
				while(iterator.hasNext()) {
					CarSeat seat = iterator.next();
				    mCarSeatAdapter.add(seat);
				}
				
		        mCarSeatAdapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_REGISTER_SEAT:
			if (resultCode==RESULT_OK)
			{
				// Open the settings of the registered seat.
				CarSeat cs = data.getParcelableExtra(EXTRA_CAR_SEAT);
				// As for a tapped row: the live seat's state is handed on and written back on Save.
				CarSeat live = mApp.getCarSeat(cs.bluetoothDeviceAddress);
				// For example, a live seat that is connecting gives BLUETOOTH_CONNECTING. A seat
				// missing from the map gives BLUETOOTH_DISCONNECTED.
				savedBlueToothState = live == null ? CarSeat.BLUETOOTH_DISCONNECTED : live.isConnected() ? CarSeat.BLUETOOTH_CONNECTED
						: live.isConnecting() ? CarSeat.BLUETOOTH_CONNECTING : CarSeat.BLUETOOTH_DISCONNECTED;
				
				Intent intent = new Intent(this, CarSeatSettingsActivity.class);
	    		intent.putExtra(EXTRA_CAR_SEAT, cs);
	    		intent.putExtra(EXTRA_BLUETOOTH_STATE, savedBlueToothState);
	    		boolean newDevice = false;
	    		// False here, unlike the registration launch, which passes true for a seat just
	    		// paired.
	    		intent.putExtra("EXTRA_NEW_DEVICE", newDevice);
	    		startActivityForResult(intent, REQUEST_CODE_EDIT_SEAT);
			}
			break;
		// On cancel, or on OK with a seat, the list and header below are rebuilt too. On OK with
		// no seat, the early break skips that rebuild.
		case REQUEST_CODE_EDIT_SEAT:
			if (resultCode==RESULT_OK)
			{
				// getInt yields 0 when the key is absent, and 0 equals EXTRA_ACTION_DELETE.
				Integer action = data.getExtras().getInt(EXTRA_ACTION);	
				// Update car seat in the adapter.
				CarSeat cs = data.getParcelableExtra(EXTRA_CAR_SEAT);
				if( cs == null ) {
					break;
				}
				
				// if the seat is get disabled or removed,
				// current bluetooth state is not updated on UI, so we updated it here
				cs.setBluetoothState(savedBlueToothState);

				// Any other action value leaves the map unchanged, and the rebuild below still
				// runs.
				if (action==EXTRA_ACTION_DELETE)
				{
					((CarSeatApp)getApplication()).deleteCarSeat(cs);
				}
				else if (action==EXTRA_ACTION_SAVE)
				{
					((CarSeatApp)getApplication()).updateCarSeat(cs);
				}
			}
			
			// update car seat list of adapter
			mCarSeatAdapter.clear();
	        
			ConcurrentHashMap<String, CarSeat> seats = ((CarSeatApp)getApplication()).getCarSeats();
			Iterator<CarSeat> iterator = seats.values().iterator();
			while(iterator.hasNext()) {
				CarSeat seat = iterator.next();
			    mCarSeatAdapter.add(seat);
			}
			
	        mCarSeatAdapter.notifyDataSetChanged();
	        updateHeader();
			break;
		// The settings screen yields no meaningful result code, so this branch ignores resultCode.
		// It relies only on the address the bond receiver stored while settings was open.
		case REQUEST_PAIR_DEVICE:
			if( mSeatAddressAdded != null ){
				// Null when the application map holds no seat for that address. Then nothing
				// happens except clearing the address.
				CarSeat seat = this.mApp.getCarSeat(this.mSeatAddressAdded);
				if( seat != null ){
					// A seat that reports a child during first pairing is removed from the map
					// again, and the list and header are redrawn without it.
					if( seat.isChildInSeat()){
						Context context = getApplicationContext();
						CharSequence text = "Please make sure the child is out of the seat when adding the seat for the first time";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(context, text, duration);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					// the message is built but not sent
					Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_STOP_BLUETOOTH_CONNECTION);
					Bundle b = new Bundle();
					b.putString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS, seat.bluetoothDeviceAddress);
					msg.setData(b);

	
						this.mApp.deleteCarSeat(seat);
						mCarSeatAdapter.clear();
				        
						ConcurrentHashMap<String, CarSeat> seats2 = ((CarSeatApp)getApplication()).getCarSeats();
						Iterator<CarSeat> iterator2 = seats2.values().iterator();
						while(iterator2.hasNext()) {
							CarSeat cs = iterator2.next();
						    mCarSeatAdapter.add(cs);
						}
						
				        mCarSeatAdapter.notifyDataSetChanged();
				        updateHeader();
						
						break;
					}
					// Asks the service to connect to the new seat and then opens registration. The
					// registration result comes back under REQUEST_CODE_REGISTER_SEAT.
					Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_START_BLUETOOTH_CONNECTION);
					Bundle b = new Bundle();
					b.putString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS, seat.bluetoothDeviceAddress);
					msg.setData(b);
					try {
						if (mService_ != null)
							mService_.send(msg);
					} catch (RemoteException e) {
					}

					Intent intent = new Intent(this, RegistrationActivity.class);
					intent.putExtra(EXTRA_CAR_SEAT, seat);
					intent.putExtra("EXTRA_NEW_DEVICE", true);
					startActivityForResult(intent, REQUEST_CODE_REGISTER_SEAT);
					
				}
				// Cleared so a later return from settings without a new bond does not register the
				// same seat twice.
				mSeatAddressAdded = null;
			} 
			break;
		}
	}
    

	private final AdapterView.OnItemLongClickListener mCarSeatOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// A long press returns true so the press is consumed. A long press on the last row
			// opens Bluetooth settings under REQUEST_PAIR_DEVICE, as a tap does.
			if (position!=(parent.getCount()-1))
			{
				// turn on bluetooth.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		        // If Bluetooth is not on, request that it be enabled.
		 		if (!mBluetoothAdapter.isEnabled()) {
		 			
		 		    // startActivityForResult does not wait for the user, so the connection request
		 		    // below is sent whether or not Bluetooth has been enabled yet.
		 		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		 		    startActivityForResult(enableBtIntent, 1);
		 		}
		 		
		 		// The seat's address, not its device object, is sent to the service, in contrast
		 		// to the discovery dialog's listener.
		 		CarSeat cs = mCarSeatAdapter.getItem(position);
				Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_START_BLUETOOTH_CONNECTION);
				Bundle b = new Bundle();
				b.putString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS, cs.bluetoothDeviceAddress);
				msg.setData(b);
				try {
					// Not bound yet, or the service is gone: the request is dropped.
					if (mService_ != null)
						mService_.send(msg);
				} catch (RemoteException e) {
				}
 		 		return true;
			} else {
		 		Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		 		startActivityForResult(intent, DashboardActivity.REQUEST_PAIR_DEVICE);
				return true;
			}			
		}
		
		
	};

	/**
	 * Opens the general settings screen without a request code, so nothing is read back on return.
	 */
	private final View.OnClickListener mBtnSettingsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DashboardActivity.this, SettingsActivity.class);
			startActivity(intent);			
		}
	};

	/**
	 * The exit button does not exit. It shows the restart prompt built by onCreateDialog.
	 */
	private final View.OnClickListener mBtnExitButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Dialog confirm = onCreateDialog(null);
			confirm.show();
		}
	};
	

	/**
	 * Handles a choice in the available-seats dialog. `which` indexes the discovery adapter built
	 * when that dialog was shown, and the chosen BluetoothDevice is sent to the service as a
	 * Parcelable.
	 */
	private final DialogInterface.OnClickListener mDiscoveredItemOnClickListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			BluetoothDevice device = mCarSeatDiscoveryAdapter.getItem(which);
			
			try {
				Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_START_BLUETOOTH_CONNECTION);
				Bundle b = new Bundle();
				b.putParcelable(CFSSerialBluetoothService.BLUETOOTH_DEVICE, device);
				msg.setData(b);
				mService_.send(msg);
			} catch (RemoteException e) {
			}
		}};
	

	/**
	 * Every row but the last opens seat settings. The last row starts discovery and opens
	 * Bluetooth settings for pairing.
	 */
	private final AdapterView.OnItemClickListener mCarSeatOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position!=(parent.getCount()-1))
			{
				// Car seat settings
				CarSeat cs = mCarSeatAdapter.getItem(position);
				// The connection state is cached. It is written back onto the seat returned from
				// the edit screen.
				if(cs.isConnected()) {
					savedBlueToothState = CarSeat.BLUETOOTH_CONNECTED;
				} else if( cs.isConnecting() ){
					savedBlueToothState = CarSeat.BLUETOOTH_CONNECTING;
				} else {
					savedBlueToothState = CarSeat.BLUETOOTH_DISCONNECTED;
				}
				
				Intent intent = new Intent(DashboardActivity.this, CarSeatSettingsActivity.class);
	    		intent.putExtra(EXTRA_CAR_SEAT, cs);
	    		intent.putExtra(EXTRA_BLUETOOTH_STATE, savedBlueToothState);
	    		boolean newDevice = false;
	    		intent.putExtra("EXTRA_NEW_DEVICE", newDevice);
	    		DashboardActivity.this.startActivityForResult(intent, REQUEST_CODE_EDIT_SEAT);
			}
			else
			{
				// start discovery and open the bluetooth settings to pair a new seat
				if (mCarSeatDiscoveryService==null)
				{
					// Discovery and the settings screen are started together. If discovery is
					// still running, a further tap on the last row is ignored.
					mCarSeatDiscoveryService = new CarSeatDiscoveryService(DashboardActivity.this);
					mCarSeatDiscoveryService.setCarSeatDiscoveryListener(mCarSeatDiscoveryListener);
					mCarSeatDiscoveryService.startDiscovery();
					Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					startActivityForResult(intent, DashboardActivity.REQUEST_PAIR_DEVICE);
				}
			}
		}
	};
	
	/**
	 * Both completion and cancellation clear the discovery field, which lets the next tap on the
	 * last row start a new search.
	 */
	private CarSeatDiscoveryListener mCarSeatDiscoveryListener = new CarSeatDiscoveryListener() {
		ProgressDialog mDialog;
		@Override
		public void onDiscoveryStart() {
		}

		@Override
		public void onDiscoveryComplete(ArrayList<BluetoothDevice> devices) {
			mCarSeatDiscoveryService = null;
			// An empty result shows the no-seats dialog. A non-empty one shows nothing further
			// here.
			if (devices.size()==0) {
				showNoSeatsFoundDialog();
			}
		}

		@Override
		public void onDiscoveryCancel() {
			mCarSeatDiscoveryService = null;
		}
		
	};
	

	/**
	 * Handles a seat update broadcast. The list is rebuilt from the map and the header redrawn.
	 * The extras must be present, since the address is read from them unchecked.
	 */
	private final BroadcastReceiver mCarSeatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(CarSeat.CARSEAT_UPDATED.equals(action)) {
				mCarSeatAdapter.clear();
		        
				ConcurrentHashMap<String, CarSeat> seats = ((CarSeatApp)getApplication()).getCarSeats();
				Iterator<CarSeat> iterator = seats.values().iterator();
				while(iterator.hasNext()) {
					CarSeat seat = iterator.next();
				    mCarSeatAdapter.add(seat);
				}
				
		        mCarSeatAdapter.notifyDataSetChanged();
		        
				String address = intent.getExtras().getString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS);
		        updateCarSeatCell(address);
		        
		        // Refresh header
		        updateHeader();
		        
			}
		}
	};
	
	/**
	 * Reply channel handed to the service as replyTo when registering and unregistering. Its
	 * handler is created during construction on the main thread, so messages run on the main
	 * looper.
	 */
	final Messenger mMessenger_ = new Messenger(new IncomingHandler());
    
    /**
     * Connection start and end messages, including the multiple-ended one, rebuild the list and
     * header. Code 9 is ignored, and anything else goes to the base handler. Any exception is
     * logged, so a bad message cannot crash the handler.
     */
    class IncomingHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                    
            		try {
                    switch (msg.what) {
                    case CFSSerialBluetoothService.MSG_NEW_BLUETOOTH_CONNECTION:
                    case CFSSerialBluetoothService.MSG_BLUETOOTH_CONNECTION_ENDED:
                    case CFSSerialBluetoothService.MSG_BLUETOOTH_CONNECTION_ENDED_MUL:
                            		mCarSeatAdapter.clear();
            				        
            						ConcurrentHashMap<String, CarSeat> seats = ((CarSeatApp)getApplication()).getCarSeats();
            						Iterator<CarSeat> iterator = seats.values().iterator();
            						while(iterator.hasNext()) {
            							CarSeat seat = iterator.next();
            						    mCarSeatAdapter.add(seat);
            						}
            						
            				        mCarSeatAdapter.notifyDataSetChanged();
            				        updateHeader();
                            break;
                    case 9:
                            break;
                    default:
                            super.handleMessage(msg);
                    }
            		} catch (Exception ee) {
        		    	Log.e(DashboardActivity.class.getSimpleName(), "Client handleMessage Exception: " + ee.toString() );
        		    }
            }
    }

	/**
	 * The Messenger becomes usable here, and the activity registers itself as a client at once so
	 * it receives the connection messages above.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established. We are communicating with the service using a
            // Messenger, so here we get a client-side representation of
            // that from the raw IBinder object.
            mService_ = new Messenger(service);
                
            try {
                    Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_REGISTER_CLIENT);
                    msg.replyTo = mMessenger_;
                    mService_.send(msg);
            } catch (RemoteException e) {
                    // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	mService_ = null;
        }
    };
    
    /**
     * Binding with BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set as
     * soon as the bind call returns, before the connection callback has run.
     */
    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this, 
                CarSeatService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    

    /**
     * The unregister message is sent whenever the activity is bound and the service is known. The
     * unbind itself depends on the ten-second window worked out below.
     */
    void doUnbindService() {
        if (mIsBound)
        {
            Date date = new Date();
            long currentTime = date.getTime();
            
            if( disconnectLastTime == 0 ) {
            	disconnectLastTime = currentTime - 10 * 1000;
            }
            // The first call has no earlier one to wait for, so it counts as 10 s after one:
            // timeLapsed is 10, timeLeftToWait is 0 and the unbind below runs.
            int timeLapsed = (int) ((currentTime - disconnectLastTime) / 1000);
            // Integer division truncates seconds. For example, 9.9 s elapsed gives timeLapsed 9
            // and one second left, so that call would not unbind.
            int timeLeftToWait = 10 - timeLapsed;
            if (mService_ != null) {
                    try {
                            Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_UNREGISTER_CLIENT);
                            msg.replyTo = mMessenger_;
                            mService_.send(msg);
                    } catch (RemoteException e) {
                            // There is nothing special we need to do if the service has crashed.
                    }
            }
            
            if( timeLeftToWait <= 0 ) {
	            // Detach our existing connection.
	            unbindService(mConnection);
	            mIsBound = false;
            }
    
        }
    }
    
    
    private void updateCarSeatCell(String address)
    {
    	
    }

    /**
     * Aggregates the adapter's seats into header flags. Child counting covers every seat. Every
     * other flag only counts seats that are connected and whose state is non-zero.
     */
    private void updateHeader() {
    	boolean connected = false;
    	boolean tempStateWarning = false;
    	boolean batteryStateEmpty = false;
    	boolean batteryStateWarning = false;
    	boolean batteryHalfWarning = false;
    	boolean battery30Warning = false;
    	boolean moving = false;
    	boolean childOutOfSeatAlert = false;
    	
    	// Update number of children in car seat(s)
    	prevNumChildInSeat = numChildInSeat;
		numChildInSeat = 0;
		for(CarSeat seat : mCarSeatAdapter.list) {
			if( seat.isChildInSeat() ) {
				numChildInSeat++;
			}
			if( seat.isConnected() && seat.getCarSeatState() != 0 ){
	    		connected = true;
				if( seat.isConnected() && seat.getBatteryLevel() == 0 ){
					batteryStateEmpty = true;
				}
				// Within one seat, low wins over 30, which wins over half. Across seats, each flag
				// is set if any seat raises it.
				if( seat.isLowBattery()) {
					batteryStateWarning = true;
				} else if( seat.is30Battery()) {
					battery30Warning = true;
				} else if( seat.isHalfBattery()) {
					batteryHalfWarning = true;
				}

				if( seat.isCarMoving() ){
					moving = true;
				}				
		    	// State value 6 sets the alert flag, which turns the moving-car indicator red.
		    	if( seat.getCarSeatState() == 6 ){
		    		childOutOfSeatAlert = true;
		    	}
		    	if( seat.isTemperatureWarning() ){
			    	tempStateWarning = true;
		    	}
			}
		}
		
		// With no qualifying seat, all three indicators show the unknown background, and the
		// vehicle text reads Not Moving in translucent white.
		if( !connected ) {
        	((ImageView)findViewById(R.id.ivDashTempBackground)).setImageResource(R.drawable.dash_status_item_unknown);
        	((ImageView)findViewById(R.id.ivDashTemp)).setImageResource(R.drawable.icon_dash_temp_translucent_white);
        	
        	((ImageView)findViewById(R.id.ivDashBatteryBackground)).setImageResource(R.drawable.dash_status_item_unknown);
        	((ImageView)findViewById(R.id.ivDashBattery)).setImageResource(R.drawable.icon_dash_battery_white);
        	
			((ImageView)findViewById(R.id.ivDashCarBackground)).setImageResource(R.drawable.dash_status_item_unknown);
	       	((ImageView)findViewById(R.id.ivDashCar)).setImageResource(R.drawable.icon_dash_car_white_centered);
	       	
           	((TextView)findViewById(R.id.tvVehicleStatus)).setText("Not Moving");
        	((TextView)findViewById(R.id.tvVehicleStatus)).setTextColor(getResources().getColor(R.color.transparent_white));
		}
		else {
			
	    	// Any connected seat with a temperature warning turns the temperature indicator red.
	    	if( tempStateWarning ) {
	    		((ImageView)findViewById(R.id.ivDashTempBackground)).setImageResource(R.drawable.dash_status_item_red);
	    		((ImageView)findViewById(R.id.ivDashTemp)).setImageResource(R.drawable.icon_dash_temp_white);
	    	}	    	
	    	else{ 
	    		((ImageView)findViewById(R.id.ivDashTempBackground)).setImageResource(R.drawable.dash_status_item_green);
	    		((ImageView)findViewById(R.id.ivDashTemp)).setImageResource(R.drawable.icon_dash_temp_black);
	    	}
	       	
	    	// Battery display precedence across all seats is empty, then low, then half or 30,
	    	// then full. For example, one seat at level 0 and another on half shows the empty icon.
	    	if( batteryStateEmpty ) {
	    		((ImageView)findViewById(R.id.ivDashBatteryBackground)).setImageResource(R.drawable.dash_status_item_red);
	    		((ImageView)findViewById(R.id.ivDashBattery)).setImageResource(R.drawable.icon_dash_battery_empty_white);
	    	}
	    	else if( batteryStateWarning ) {
	    		((ImageView)findViewById(R.id.ivDashBatteryBackground)).setImageResource(R.drawable.dash_status_item_red);
	    		((ImageView)findViewById(R.id.ivDashBattery)).setImageResource(R.drawable.icon_dash_battery_low_white);
	    	} else if( batteryHalfWarning || battery30Warning ) {
	    		// The 30 flag gives the yellow background, a half flag alone keeps the green one;
	    		// both show the half battery.
	    		if( battery30Warning ) {
	    			((ImageView)findViewById(R.id.ivDashBatteryBackground)).setImageResource(R.drawable.dash_status_item_yellow);
	    		} else {
	    			((ImageView)findViewById(R.id.ivDashBatteryBackground)).setImageResource(R.drawable.dash_status_item_green);
	    		}
	    		((ImageView)findViewById(R.id.ivDashBattery)).setImageResource(R.drawable.icon_dash_battery_half_black);
	    	} else { 
	    		((ImageView)findViewById(R.id.ivDashBatteryBackground)).setImageResource(R.drawable.dash_status_item_green);
	    		((ImageView)findViewById(R.id.ivDashBattery)).setImageResource(R.drawable.icon_dash_battery_black);
	    	}
	    	
	    	
	    	// The car indicator is red only when a seat is moving and the alert flag is set. A car
	    	// that is not moving is shown orange whatever the alert flag.
	    	if( moving ){
		    	if( !childOutOfSeatAlert ){
					((ImageView)findViewById(R.id.ivDashCarBackground)).setImageResource(R.drawable.dash_status_item_green);
			       	((ImageView)findViewById(R.id.ivDashCar)).setImageResource(R.drawable.icon_dash_car_moving_black);   
		           	((TextView)findViewById(R.id.tvVehicleStatus)).setText("Car is Moving");
		        	((TextView)findViewById(R.id.tvVehicleStatus)).setTextColor(getResources().getColor(R.color.black));

		    	}
	    		else {
	    			((ImageView)findViewById(R.id.ivDashCarBackground)).setImageResource(R.drawable.dash_status_item_red);
	    			((ImageView)findViewById(R.id.ivDashCar)).setImageResource(R.drawable.icon_dash_car_moving_white);
		           	((TextView)findViewById(R.id.tvVehicleStatus)).setText("Car is Moving");
		        	((TextView)findViewById(R.id.tvVehicleStatus)).setTextColor(getResources().getColor(R.color.white));
	    		}
	    	}
			else {
				((ImageView)findViewById(R.id.ivDashCarBackground)).setImageResource(R.drawable.dash_status_item_orange);
				((ImageView)findViewById(R.id.ivDashCar)).setImageResource(R.drawable.icon_dash_car_black);	    			
		       	((TextView)findViewById(R.id.tvVehicleStatus)).setText("Not Moving");
	        	((TextView)findViewById(R.id.tvVehicleStatus)).setTextColor(getResources().getColor(R.color.black));
			}
		}
    }
    
    
   /*
    * Dialog Actions
    */  
    
    private void showNoSeatsFoundDialog() {
		 
		 	// A single OK button dismisses it. The 30 feet in the message is fixed text, not a
		 	// value read from code.
		 	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        alertDialog.setTitle("No Car Seats Found");
	        alertDialog.setMessage("Please make sure you are within 30 feet of the car seat.");
	        alertDialog.setIcon(R.drawable.ic_dialog_info);
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
	        });
	        alertDialog.show();
	 }
    
    /**
     * Replaces the discovery adapter, which the item listener reads by index, so each new dialog
     * reads its own device list.
     */
    private void showAvailableSeatsDialog(ArrayList<BluetoothDevice> devices) {
		 
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.select_car_seat);
	        mCarSeatDiscoveryAdapter = new CarSeatDiscoveryAdapter(this, devices);
	        builder.setAdapter(mCarSeatDiscoveryAdapter, mDiscoveredItemOnClickListener);
	        builder.create().show();
	 }
    
    
   /*
    * Bluetooth State Listener
    */
    private BroadcastReceiver mBluetoothDeviceReceiver = new BroadcastReceiver(){
    	// Only bond changes act. ACL connect, disconnect and disconnect-request events are
    	// received but change nothing.
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		Bundle extras = intent.getExtras();
    		BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
 		   
    		if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action))
    		{
    			
    		}
    		else if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action) ) {
    		} else if( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action) ) {
    		} else if( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action) ) {
    			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
    			int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

    			// remember the address of a newly paired seat
    			if( bondState == BluetoothDevice.BOND_BONDED ) {
    				// Any device that reaches the bonded state is recorded, whether or not it is a
    				// seat, and the latest bond overwrites an earlier one. The pairing result then
    				// looks the address up in the seat map.
    				mSeatAddressAdded = device.getAddress();
    			}
    		}
    		
    	}
    };  
}
