package com.valrotia.carseatmonitor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrotia.carseatmonitor.service.CarSeatService;
import com.teldatec.bluetooth.CFSSerialBluetoothService;

/**
 * The Class CSStartupIntentReceiver is the Broadcast Receiver that starts the
 * CS service and the serial Bluetooth service.
 */
public class CSStartupIntentReceiver extends BroadcastReceiver {
    
    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for any broadcast delivered here without checking its action. Starting an already
        // running service only delivers another start command to it.
        Intent serviceIntent = new Intent(context, CarSeatService.class);
        context.startService(serviceIntent);
        Intent bluetoothIntent = new Intent(context, CFSSerialBluetoothService.class);
        context.startService(bluetoothIntent);
    }

}
