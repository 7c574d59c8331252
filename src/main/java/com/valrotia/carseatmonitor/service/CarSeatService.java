package com.valrotia.carseatmonitor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.valrotia.carseatmonitor.BuckleDialogActivity;
import com.valrotia.carseatmonitor.CarSeat;
import com.valrotia.carseatmonitor.DashboardActivity;
import com.valrotia.carseatmonitor.IgnoreDialogActivity;
import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;
import com.teldatec.bluetooth.CFSSerialBluetoothService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Sits between CFSSerialBluetoothService and the app's clients. It binds to the Bluetooth service,
 * relays connect, disconnect and Bluetooth-off messages to registered client Messengers, parses
 * seat data frames on its own thread, and raises alert activities from the parsed seat state.
 */
public class CarSeatService extends Service {
	public final static String TAG = CarSeatService.class.getSimpleName();
	
	
	public static final String TIMER_TICK_ACTION = "com.valrotia.carseatmonitor.timer_tick";
	public static final String ALERT_TYPE = "com.valrotia.carseatmonitor.alert_type";
	public static final String NUMBER_CIS_ALERTS = "com.valrotia.carseatmonitor.num_alerts";
	public static final String PARSED_LINE = "com.valrotia.carseatmonitor.parsed_line";
	public static final int ALERT_CHILD_OUT_OF_SEAT = 0;
	public static final int ALERT_CHILD_IN_SEAT = 1;
	public static final int ALERT_LOW_BATTERY = 2;
	public static final int ALERT_LOST_CONNECTION = 3;
	
	public static final int MSG_SEND_BYTES_TO_PARSE = 10;
	public static final int MSG_SEND_PARSED_DATA = 11;
	
	
	public static boolean bluetoothRestarted = false;
	
	private CarSeatApp mApp;
	
	/**
	 * Client Messengers join with what 1 and leave with what 2. A client is also dropped when a
	 * send to it throws RemoteException.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	boolean mIsBound;
	private Messenger mService_ = null;
	private final Messenger mMessenger_ = new Messenger(new IncomingHandler(this));
	private long initAutoDisconnect =0;
	
	private ParserThread mParser;
	
	private int mod;
	
	private static int mCarsConnected = 0;
	
	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context c, Intent i){
			int state = i.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
			String action = i.getAction();
		}
	};
	
	
	
	/**
	 * Handler of incoming messages from clients.
	 */
	static class IncomingHandler extends Handler {
		/**
		 * Held weakly so that queued messages do not keep the service alive through this handler.
		 */
		private final WeakReference<CarSeatService> mService; 
		
		IncomingHandler(CarSeatService service) { 
			mService = new WeakReference<CarSeatService>(service); 
		}
		
		@Override
	    public void handleMessage(Message msg) {
			CarSeatService service = mService.get();
			
			Bundle b; 
			String address;
			CarSeat cs;
            try {
                // The Bluetooth service's codes; 9 is taken as Bluetooth off. Code 7 is only ever
                // sent out, to ask the Bluetooth service to close a link.
                switch (msg.what) {
                    case CFSSerialBluetoothService.MSG_REGISTER_CLIENT:
                        service.mClients.add(msg.replyTo);
                        break;
                    case CFSSerialBluetoothService.MSG_UNREGISTER_CLIENT:
                    	service.mClients.remove(msg.replyTo);
                    	break;
                    case CFSSerialBluetoothService.MSG_NEW_BLUETOOTH_CONNECTION:
                    	b = msg.getData();
                    	address = b.getString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS);
                    	cs = service.mApp.getCarSeat(address);
	                	if(cs != null){
	                		// A seat is counted once, when it turns connected, and only after it is
	                		// marked so: the first count from zero starts the TimerThread, which runs
	                		// while a seat is connected. Its countdown to auto-disconnect starts now.
	                		if(!cs.isConnected()){
	                			cs.setBluetoothState(CarSeat.BLUETOOTH_CONNECTED);
	                			service.incrementCarsConnected();
	                			service.initAutoDisconnect = new Date().getTime();
	                		}
	                		
	                		// Walking from the back means removing a dead client in the catch
	                		// cannot skip the next client.
	                		for (int i=service.mClients.size()-1; i>=0; i--) {
		                        try {
		                        	Message newMsg = Message.obtain(null, CFSSerialBluetoothService.MSG_NEW_BLUETOOTH_CONNECTION);
		                        	newMsg.setData(b);
		                        	newMsg.replyTo = service.mMessenger_;
		                            service.mClients.get(i).send(newMsg);
		                        } catch (RemoteException e) {
		                            // The client is dead.  Remove it from the list;
		                            // we are going through the list from back to front
		                            // so this is safe to do inside the loop.
		                        	service.mClients.remove(i);
		                        }
		                    }
	                	}else{//Cannot find the BT address!
	                		//Ask the Bluetooth service to close its link to the device.
	                		Message newMsg = Message.obtain(null, CFSSerialBluetoothService.MSG_STOP_BLUETOOTH_CONNECTION);
	                		// Only the address is passed on, under the same key the Bluetooth
	                		// service uses.
	                		Bundle bb = new Bundle();
	                    	bb.putString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS, address);
	                		newMsg.setData(bb);
		                	newMsg.replyTo = service.mMessenger_;
		                    service.mService_.send(newMsg);
	                	}
                    break;
                    case CFSSerialBluetoothService.MSG_BLUETOOTH_CONNECTION_ENDED:
                    	b = msg.getData();
                    	address = b.getString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS);
                    	cs = service.mApp.getCarSeat(address);
                    	
                    	if(cs != null){
                    		// Only a seat that was counted as connected lowers the count.
                    		if(cs.isConnected())
                    			service.decrementCarsConnected();

                    		cs.setBluetoothState(CarSeat.BLUETOOTH_DISCONNECTED);
                    		int pss = cs.getPreviousSeatState();
        					// Lost-connection alert: the seat was in state 4 or last had a child
        					// in it, is now in state 0, and was not previously in state 6.
        					if( (pss ==  4 || cs.getPreviousChildInSeat())
        							&& cs.getCarSeatState() == 0
        							&& pss != 6)
        					{
	        						//Alert user to re-attach to seat!
	        							service.showAlertDialog("The CarSeatMonitor has lost connection with a child still in their seat!", null, ALERT_LOST_CONNECTION, cs.numChildInSeatAlerts);
	        							
        							// Makes later stay-in-seat alerts read "still in their seat"
        							// and suppresses the buckle dialog until a seat event clears
        							// it.
        							cs.invalidDC=true;
        					}
        					// Every disconnect of a known seat resets its previous state to 1, so
        					// this alert can fire once per disconnect.
        					cs.setPreviousSeatState(1);
                    		
		                	for (int i=service.mClients.size()-1; i>=0; i--) {
		                        try {
		                        	Message newMsg = Message.obtain(null, CFSSerialBluetoothService.MSG_BLUETOOTH_CONNECTION_ENDED);
		                        	newMsg.setData(b);
		                        	newMsg.replyTo = service.mMessenger_;
		                            service.mClients.get(i).send(newMsg);
		                        } catch (RemoteException e) {
		                            // The client is dead.  Remove it from the list;
		                            // we are going through the list from back to front
		                            // so this is safe to do inside the loop.
		                        	service.mClients.remove(i);
		                        }
		                    }
                    	}
                    break;
                    case CFSSerialBluetoothService.MSG_SEND_BYTES_TO_CLIENTS: // hand the data to the parser thread
                    	b = msg.getData();
                    	
                    	// Parsing is handed to ParserThread so that frame assembly does not run on
                    	// this handler's thread.
                    	Message newMsg = Message.obtain(null, CarSeatService.MSG_SEND_BYTES_TO_PARSE);
                    	newMsg.setData(b);
                    	service.mParser.mHandler.sendMessage(newMsg);
                    break;
                    case CFSSerialBluetoothService.MSG_START_BLUETOOTH_CONNECTION:
                    	newMsg = Message.obtain(null, CFSSerialBluetoothService.MSG_START_BLUETOOTH_CONNECTION);
                    	b = msg.getData();
	                	newMsg.setData(b);
	                	newMsg.replyTo = service.mMessenger_;
	                    service.mService_.send(newMsg);
            		break;
                    case 9: // bluetooth off
                    	service.decrementCarsConnected();
                    	
                    	b = msg.getData();
                    	
                    	for (int i=service.mClients.size()-1; i>=0; i--) {
	                        try {
	                        	// Forwarded under the code it arrived with, 9.
	                        	Message nM = Message.obtain(null, msg.what);
	                        	nM.setData(b);
	                        	nM.replyTo = service.mMessenger_;
	                            service.mClients.get(i).send(nM);
	                        } catch (RemoteException e) {
	                            // The client is dead.  Remove it from the list;
	                            // we are going through the list from back to front
	                            // so this is safe to do inside the loop.
	                        	service.mClients.remove(i);
	                        }
	                    }
                    break;
                }
            } catch (Exception e) {
            	CSLogging.logMessage(TAG, "Message " + msg.what + " dropped", e);
            }
	    }
	}
       
    /**
     * Runs only while at least one seat is connected. Once none are, it ends, and
     * incrementCarsConnected starts a new one on the next 0 to 1 change.
     */
    private class TimerThread extends Thread {
    	private long mLastTick = 0;
    	
        public void run() {
        	mLastTick = new Date().getTime();
        	
			Intent intent = new Intent(TIMER_TICK_ACTION);
			//Send out a broadcast of the tick maker first
			sendBroadcast(intent);
        	
        	while(mApp.getConnectedCarSeats().size() > 0){
        		if( (new Date().getTime() - mLastTick) > 1000){
        			Intent intent2 = new Intent(TIMER_TICK_ACTION);
					sendBroadcast(intent2);
        			
        			ArrayList<CarSeat> seats = mApp.getConnectedCarSeats();
        			for(int i=0; i < seats.size(); i++){
        				CarSeat cs = seats.get(i);
        				//Re-parse the last data of a moving car's seat
        				if( cs.isCarMoving() ){
        					// Re-parses the last stored frame of a moving seat. This lets repeat
        					// out-of-seat alerts fire without new Bluetooth data.
        					updateSeatData(cs.bluetoothDeviceAddress, cs.getStringDataFromCarSeat());
        				}
        			}
        		}
        		SystemClock.sleep(250);
        	}
        }
    }
	
    /**
     * Has its own Looper. It keeps one partial-frame buffer per device address and assembles
     * frames of the form "(...)" from arbitrary byte chunks.
     */
    private class ParserThread extends Thread {
    	public Handler mHandler;
    	private HashMap<String, StringBuffer> mStringBuffers;
    	
        public void run() {
            Looper.prepare();
            mStringBuffers = new HashMap<String, StringBuffer>();
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                	if( msg.what == CarSeatService.MSG_SEND_BYTES_TO_PARSE){
                		Bundle bb = msg.getData();
                    	
                    	byte newData[] = bb.getByteArray(CFSSerialBluetoothService.BLUETOOTH_DATA);
                    	String address = bb.getString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS);
                    	
        				// Empty chunks and chunks with no address are ignored and leave that
        				// address's buffer untouched.
        				if(newData.length > 0 && address != null){
        					String newParsableString = null;
        					StringBuffer buffer = mStringBuffers.get(address);
        					if(buffer == null){
        						buffer = new StringBuffer();
        					}
        					
        					// Decoded with the platform default charset.
        					buffer.append(new String(newData));
        					
        					// Both indexes are taken again once the text before '(' is dropped.
        					int openIndex	= buffer.indexOf("(");
        					int closeIndex	= buffer.indexOf(")");
        					//No opening parenthesis yet, discard the buffer
        					if( openIndex != 0 && openIndex == -1){
        						buffer = new StringBuffer();
        					}//Get rid of the extra data before the opening parenthesis
        					else if(openIndex != 0 && openIndex != -1){
        						buffer = buffer.delete(0, openIndex);
        					}
        					openIndex	= buffer.indexOf("(");
        					closeIndex	= buffer.indexOf(")");
        					
        					// A buffer with no ')' yet that ends in '(' keeps only its last two
        					// characters. For example, "(12(" becomes "2(".
        					if(closeIndex == -1 && buffer.length() > 0 && buffer.charAt(buffer.length()-1) == '('){
            					if(buffer.length() > 1)
            						buffer.delete(0, buffer.length() - 2);
            				}
        					//Only parse when the closing parenthesis is a reasonable length ahead
        					if( closeIndex != -1 && closeIndex >= 26){
        						try{
	        						// The substring skips the '(' and ends before ')'. With open 0
	        						// and close 30, it takes characters 1 to 29.
	        						if(buffer.charAt(openIndex) == '(')
	        							newParsableString = buffer.substring(openIndex + 1, closeIndex);
	        						else
	        							newParsableString = buffer.substring(openIndex, closeIndex);
	        						
	        						// Removes the consumed frame and its ')'. If the substring
	        						// throws, newParsableString stays null and nothing is parsed.
	        						buffer = buffer.delete(openIndex, closeIndex + 1);
        						}catch(Exception e){ }
        					} else if ( closeIndex != -1 && closeIndex < 26 ){
        						//Buffer contents were too small
        						buffer = buffer.delete(0, closeIndex+1);
        					}
        					// Stored back even when empty, so leftover text joins the next chunk
        					// for this address.
        					mStringBuffers .put(address, buffer);
        					
        					if(newParsableString != null){
        						updateSeatData(address, newParsableString);
        					}
        				}
                	}
                }
            };
            Looper.loop();
        }
    }
	
	/**
	 * Called from both ParserThread and TimerThread. The string is split on single spaces into
	 * integer fields, and each field is compared with the seat's previous values to set the change
	 * flags.
	 */
	private synchronized void updateSeatData(final String address, String parsedString){
		
		CarSeat seat = mApp.getCarSeat(address);
		int minutes;
		long currentTime;
		
		
		if(seat != null){
			
			// Thirteen slots, but the loop fills only 0 to 11, so slot 12 is always 0.
			int[] newDataFromCarSeat = new int[13];
			int[] oldDataFromCarSeat = seat.getDataFromCarSeat();
			
			boolean seatStateChanged = false;
			boolean carMovementChanged = false;
			boolean childInSeatChanged = false;
			boolean orientationChanged = false;
			
			// A missing or non-numeric field, such as the empty field between two spaces, leaves
			// its slot at 0 without an error.
			String[] field = parsedString.split(" ");
			
			for(int i=0; i < newDataFromCarSeat.length - 1; i++){
				try{
					newDataFromCarSeat[i] = Integer.parseInt( field[i] );
					switch(i){
						case CarSeat.DATA_STATE:
							if(newDataFromCarSeat[i] != oldDataFromCarSeat[i]){
								seatStateChanged = true;
								// The previous seat state is recorded only when field 0 actually
								// changes.
								seat.setPreviousSeatState(oldDataFromCarSeat[i]);
							}
							break;
						
						case CarSeat.DATA_MOVEMENT:
							if(newDataFromCarSeat[i] != oldDataFromCarSeat[i]){
								carMovementChanged = true;
							}
							break;
						
						case CarSeat.DATA_SEATSTATE: // child in seat
							if(newDataFromCarSeat[i] != oldDataFromCarSeat[i]){
								childInSeatChanged = true;
							}
							break;
							
						case CarSeat.DATA_ACCELX: // orientation
						case CarSeat.DATA_ACCELY:
						case CarSeat.DATA_ACCELZ:
							if(newDataFromCarSeat[i] != oldDataFromCarSeat[i]){
								orientationChanged = true;
							}
							break;
					}
				}catch (Exception e){
				}
				
			}
			// The raw string is kept so TimerThread can re-parse it later.
			seat.setStringDataFromCarSeat(parsedString);
			seat.setDataFromCarSeat(newDataFromCarSeat);

			
			// A change that only affects orientation does not send seat_update; it has its own
			// broadcast below.
			if( seatStateChanged || carMovementChanged || childInSeatChanged ){
				//Broadcast new data
				final Bundle b = new Bundle();
				b.putString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS, address);
				
				Intent i = new Intent(CarSeat.CARSEAT_UPDATED);
				i.putExtras(b);
				sendBroadcast(i);
			}
			
			currentTime = new Date().getTime();
			
			/******************************************
			****************CHILD IN SEAT CHANGED******
			*******************************************/
			if( childInSeatChanged ){
				// The out-of-seat alert fires only while moving and with the seat in state 6.
				if( seat.isCarMoving() && !seat.isChildInSeat() && seat.getCarSeatState() == 6){
					seat.setPreviousChildInSeat(false);

					seat.invalidDC = false;
					showAlertDialog(seat.name + " is out of their seat!", seat, ALERT_CHILD_OUT_OF_SEAT, seat.numChildInSeatAlerts);
					seat.setLastChildOutOfSeatAlert(currentTime);
					// initAutoDisconnect is one field shared by all seats, so any seat's event
					// restarts the countdown for every seat.
					initAutoDisconnect =  currentTime;
					seat.numChildInSeatAlerts = 0;
				}

				if( seat.isCarMoving() && seat.isChildInSeat()){//car moving and child in seat 
					seat.setPreviousChildInSeat(true);
					
					Intent i = new Intent(BuckleDialogActivity.CLOSE_ACTION);
					sendBroadcast(i);
					
					seat.invalidDC = false;
					seat.setLastChildOutOfSeatAlert(0);
					seat.setLastChildInSeatAlert(0);
					initAutoDisconnect =  currentTime;
					seat.numChildInSeatAlerts = 0;
				}

				if(!seat.isCarMoving() && seat.isChildInSeat()){//car stopped with child in seat
					seat.setPreviousChildInSeat(true);
					seat.setChildInSeatTime(currentTime);
					
					// The buckle dialog shows at most once per 10 s for this seat. buckleInterval
					// is updated either way, so toggling faster than every 10 s keeps it hidden.
					if((currentTime - seat.buckleInterval) >= 10000 && !seat.invalidDC){
						Intent  intent = new Intent(CarSeatService.this, BuckleDialogActivity.class);
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					seat.buckleInterval = currentTime;
					initAutoDisconnect =  currentTime;
				}

				if( !seat.isCarMoving() && !seat.isChildInSeat()){//car stopped and child not in seat 
					//Close out the buckle warning
					seat.buckleInterval = currentTime;
					seat.setPreviousChildInSeat(false);
					seat.invalidDC = false;	
					
					Intent i = new Intent(BuckleDialogActivity.CLOSE_ACTION);
					sendBroadcast(i);	
					
					seat.setLastChildInSeatAlert(0);
					seat.setChildInSeatTime(0);
					seat.numChildInSeatAlerts = 0;
				}
			}else{
				/**************************************************
				****************IN SEAT OR OUT OF SEAT REPEAT******
				**************************************************/
				if( seat.isCarMoving() 
						&& !seat.isChildInSeat()	//Child out of their seat
						&& seat.canShowChildOutOfSeatAlert(mApp.getAlarmRepeatInterval())
						&& seat.getCarSeatState() == 6){
					seat.setPreviousChildInSeat(false);
					
					//Show repeating out of seat alert
					showAlertDialog(seat.name + " is out of their seat!", seat, ALERT_CHILD_OUT_OF_SEAT, seat.numChildInSeatAlerts);
					seat.setLastChildOutOfSeatAlert(currentTime);
				}

				// Whole minutes since the child was seated. For example, 150000 ms gives 2.
				minutes = (int)((currentTime - seat.getChildInSeatTime()) / 1000/60);
				if(minutes != 0 && minutes != seat.getPrevMinLapsed()){
					// The repeat interval is converted to minutes. With 300000 ms it is 5, so at
					// minutes 5, 10, 15 the last alert time is cleared and the next alert is
					// allowed.
					mod = (int) (minutes % ((mApp.getAlarmRepeatInterval()/1000/60)));
					if(mod == 0){
						//Allow the new lapsed time to be used as the header alert
						seat.setLastChildInSeatAlert(0);
					}
				}
				
				if(!seat.isCarMoving() && seat.isChildInSeat()){//Child in this seat with the car stopped
					
					//Repeat stay in seat alert
					if(seat.canShowChildInSeatAlert(mApp.getAlarmRepeatInterval())){
						seat.setPreviousChildInSeat(true);
						
						//Close alerts 
						Intent i = new Intent(BuckleDialogActivity.CLOSE_ACTION);
						sendBroadcast(i);
						// Incremented before showing, so the first repeat alert carries 1.
						seat.numChildInSeatAlerts++;
						if(!seat.invalidDC){//If it's not an invalid disconnect, then display the type of message that they've been in their seat
							showAlertDialog(seat.name + " has been in their seat for " + minutes + " minute(s).", seat, ALERT_CHILD_IN_SEAT, seat.numChildInSeatAlerts);
						}else{//That it is an invalid disconnect, say they're still in their seat!
							showAlertDialog(seat.name + " is still in their seat.", seat, ALERT_CHILD_IN_SEAT, seat.numChildInSeatAlerts);
						}
						seat.setLastChildInSeatAlert(currentTime);
						seat.setPrevMinLapsed(minutes);
						
					}
					
				}

				if(!seat.isCarMoving() && !seat.isChildInSeat()){//Not buckled
					seat.setPreviousChildInSeat(false);
					
					// Whole seconds stopped with an empty seat. At 10 or more, the seat is marked
					// disconnected, uncounted, and the Bluetooth service is asked (7) to close its
					// link.
					int diff = (int)((currentTime - initAutoDisconnect) / 1000);
					
					if(diff >= 10 && seat.isConnected()){
						//Disconnect from the CarSeat
						seat.setBluetoothState(CarSeat.BLUETOOTH_DISCONNECTED);
						decrementCarsConnected();
						Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_STOP_BLUETOOTH_CONNECTION);
						Bundle b = new Bundle();
						b.putString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS, address);
						msg.setData(b);
						try {
							mService_.send(msg);
						} catch (RemoteException e) {
						}
					}
				}else{
					// Any state other than stopped and empty restarts the countdown.
					initAutoDisconnect =  currentTime;
				}
			}
			
			if( carMovementChanged ){
				if(!seat.isCarMoving() && !seat.isChildInSeat()){//If the wheels stopped, and child out of seat
						seat.setPreviousChildInSeat(false);
						//Close out the buckle warning
						
						Intent i = new Intent(BuckleDialogActivity.CLOSE_ACTION);
						sendBroadcast(i);
						
						seat.invalidDC = false;
						seat.setPreviousChildInSeat(false);
						seat.numChildInSeatAlerts = 0;
				}

				if(!seat.isCarMoving() && seat.isChildInSeat()){//If the wheels stop, and child in seat
						//Beginning child in seat record collection
						seat.setPreviousChildInSeat(true);
						seat.invalidDC = false;
						seat.setChildInSeatTime(currentTime);					
						seat.numChildInSeatAlerts = 0;						
				}

				if(seat.isCarMoving() && seat.isChildInSeat()){//Wheels moving, with a child in the seat still
						//Close any open alerts
						Intent i = new Intent(BuckleDialogActivity.CLOSE_ACTION);
						sendBroadcast(i);
						
						seat.setPreviousChildInSeat(true);
						// Zeroed so the stopped-time count restarts when the car next stops.
						seat.setChildInSeatTime(0);//No child in seat when the car is moving
						seat.invalidDC = false;
						seat.numChildInSeatAlerts = 0;
						
				}
			}
			
			if( orientationChanged ){
				double[] pitchAndRollAngles = seat.getPitchAndRoll();
				
				Bundle b = new Bundle();
				b.putDoubleArray(CarSeat.CARSEAT_PITCH_AND_ROLL, pitchAndRollAngles);
				b.putString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS, address);
				
				Intent i = new Intent(CarSeat.CARSEAT_ORIENTATION_CHANGED);
				i.putExtras(b);
				sendBroadcast(i);
			}
			
			// Fires when the seat reports low battery, or when it is connected with level 0.
			// canShowBatteryWarning throttles it using the repeat interval.
			if( ((seat.isLowBattery() || (seat.isConnected() && seat.getBatteryLevel() == 0)) && seat.canShowBatteryWarning(mApp.getAlarmRepeatInterval())) ){
				//Flash display of low battery in seat
				showAlertDialog(seat.name + " has a low battery!", seat, ALERT_LOW_BATTERY, seat.numChildInSeatAlerts);
				
			}
			
		}
		
	} 

	/**
	 * The seat is null for the lost-connection alert, so that alert carries no picture, sound or
	 * vibrate extras.
	 */
	private void showAlertDialog(String text, CarSeat seat, int type, int numberPreviousCISAlerts){
		 Intent  intent = new Intent(this, IgnoreDialogActivity.class);
		 Bundle b = new Bundle();
		 b.putInt(ALERT_TYPE, type);
		 b.putInt(NUMBER_CIS_ALERTS, numberPreviousCISAlerts);
		 b.putString("alert_message", text);
		 if( seat != null ){
			 if(seat.icon != null)
				 b.putString("picture_file", seat.icon);
			 if(seat.alertSound != null)
				 b.putString("sound_file", seat.alertSound);
			 b.putBoolean("vibrate_enable", seat.vibrateEnabled);
		 }
		 intent.putExtras(b);
		 
		 // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
		 intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intent);
	} 
	@Override
	public void onCreate() {
		super.onCreate();
		
		createNotification();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mBluetoothReceiver, filter);
		
		mApp = (CarSeatApp)getApplication();
		
		mParser = new ParserThread();
		mParser.start();
	}
	
	/**
	 * mCarsConnected is static, so the count outlives a single service instance in the same
	 * process.
	 */
	private void incrementCarsConnected(){
		if(mCarsConnected == 0){
			//Start the timer
			TimerThread timer = new TimerThread();
			timer.start();
		}
		mCarsConnected++;
	}
	
	private void decrementCarsConnected(){
		// Kept at zero or above, so repeated disconnect or Bluetooth-off messages cannot make it
		// negative.
		if(mCarsConnected > 0)
			mCarsConnected--;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	doBindService();
        
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
    	NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	mNM.cancelAll();
    	unregisterReceiver(mBluetoothReceiver);
    	doUnbindService();
    	// Ends the parser thread with its looper.
    	mParser.mHandler.getLooper().quit();
    	
    	super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind here and then must send what 1 with replyTo set to receive forwarded
		// messages.
		return mMessenger_.getBinder();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
		    // This is called when the connection with the service has been established, getService returns
		    // the Messenger object to use to send messages to the service.
			mService_ = new Messenger(service);
		
		    try {
		        // Registers this service with the Bluetooth service so it receives codes 3, 4, 6
		        // and 9.
		        Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_REGISTER_CLIENT);
		        msg.replyTo = mMessenger_;
		        mService_.send(msg);
		    } catch (RemoteException e) {
		        // In this case the service has crashed before we could even do anything with it
		    }
		}
		
		public void onServiceDisconnected(ComponentName className) {
		    // This is called when the connection with the service has been unexpectedly disconnected -- that is,
		    // its process crashed.
			mService_ = null;
		}
	};
	
	void doBindService() {
		bindService(new Intent(CarSeatService.this, CFSSerialBluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	}
	
	void doUnbindService() {
	    if (mIsBound) {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if (mService_ != null) {
	            try {
	                // what 2 unregisters; it mirrors the registration sent on connect.
	                Message msg = Message.obtain(null, CFSSerialBluetoothService.MSG_UNREGISTER_CLIENT);
	                msg.replyTo = mMessenger_;
	                mService_.send(msg);
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
    
	private void createNotification(){
        // onDestroy removes this notification through cancelAll.
        int NOTIFID = 1;
	
        Intent i = new Intent(this, DashboardActivity.class);
        i.putExtra("NotifID", NOTIFID);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
	    PendingIntent detailsIntent = PendingIntent.getActivity(this, 0, i, 0);
	    
	    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    Notification notif = new Notification(R.drawable.ic_launcher, "CarSeat Monitor", 0);
	    notif.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
	    CharSequence from = "iAlert";
        CharSequence message = "Integrated Car Seat Monitor";
        notif.setLatestEventInfo(this, from, message, detailsIntent);
        notificationManager.notify(NOTIFID, notif);
	}
}
