/*
 * Lists Bluetooth devices found by discovery, one row each, reusing the base adapter's
 * single-TextView row and putting the device name in place of its default text.
 */
package com.valrotia.carseatmonitor;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrotia.iAlert.R;

import java.util.List;

/**
 * One row per discovered car seat, showing the device's name.
 */
public class CarSeatDiscoveryAdapter extends ArrayAdapter<BluetoothDevice> {

	public CarSeatDiscoveryAdapter(Context context, List<BluetoothDevice> devices) {
		super(context, R.layout.discovery_list_item, devices);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds only while discovery_list_item's root view is a TextView; the base
		// adapter first fills it with the item's toString(), which the next line replaces.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getName());
		return row;
	}
}
