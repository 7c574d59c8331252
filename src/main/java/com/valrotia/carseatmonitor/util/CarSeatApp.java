/*
 * Keeps every car seat in memory, keyed by Bluetooth address, and in one SharedPreferences file
 * where each seat is stored as a JSON array of its string fields. The file is loaded once in
 * onCreate and rewritten in full on every update or delete. onCreate also sets the image
 * directory, reads the alarm repeat interval, registers a receiver that turns newly bonded
 * matching devices into seats, initializes Parse and finally notifies CSStartupIntentReceiver. The
 * image helpers write, downsample and round-corner seat pictures.
 */
package com.valrotia.carseatmonitor.util;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.valrotia.carseatmonitor.CarSeat;
import com.valrotia.carseatmonitor.receiver.CSStartupIntentReceiver;
import com.parse.Parse;
import com.valrotia.iAlert.R;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the car seats, keyed by Bluetooth address, for the screens and CarSeatService. Each seat
 * is kept in SharedPreferences as its toStringArray(), so the seats outlive the process.
 */
public class CarSeatApp extends Application {
	private static final String PREFS_SEATS = "com.valrotia.carseatmonitor.seats";
	private static final String PREFS_NAME = "com.valrotia.carseatmonitor.preferences";

	/**
	 * Set in onCreate; it is null until the application has been created.
	 */
	public static String DIR_STORAGE_IMAGE;

	/**
	 * A concurrent map, so readers on other threads can iterate while seats are added or removed.
	 * getCarSeats returns this same instance to callers.
	 */
	private final ConcurrentHashMap<String, CarSeat> mCarSeats = new ConcurrentHashMap<String, CarSeat>();
	/**
	 * Held in milliseconds after onCreate converts the stored minutes.
	 */
	private long mAlarmRepeatInterval;

	@Override
	public void onCreate() {
		super.onCreate();
		DIR_STORAGE_IMAGE = Environment.getExternalStorageDirectory().getPath() + "/iAlert";

		SharedPreferences seats = getSharedPreferences(PREFS_SEATS, Activity.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : seats.getAll().entrySet()) {
			try {
				// An entry that is not a string, is not valid JSON, or is rejected by CarSeat is
				// skipped without notice.
				JSONArray json = new JSONArray((String) entry.getValue());
				String[] data = new String[json.length()];
				for (int i = 0; i < data.length; i++) {
					data[i] = json.getString(i);
				}
				mCarSeats.put(entry.getKey(), new CarSeat(data));
			} catch (Exception e) {
			}
		}
		// Interval saved by SettingsActivity, in minutes.
		SharedPreferences userPrefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Converts minutes to milliseconds, defaulting to one minute: 1 * 60 * 1000 = 60000, and 5
		// gives 300000.
		mAlarmRepeatInterval = userPrefs.getLong("PREFS_ALERT_INTERVAL", 1l) * 60 * 1000;

		registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId("YOUR_PARSE_APPLICATION_ID")
				.clientKey("YOUR_PARSE_CLIENT_KEY")
				.server(getString(R.string.parse_server))
				.build());

		// Sent last, after the seats are loaded and Parse is initialized.
		sendBroadcast(new Intent(this, CSStartupIntentReceiver.class));
	}

	public ConcurrentHashMap<String, CarSeat> getCarSeats() {
		return mCarSeats;
	}

	public CarSeat getCarSeat(String address) {
		// A null address returns null here instead of reaching ConcurrentHashMap.get, which throws
		// on null keys.
		return address == null ? null : mCarSeats.get(address);
	}

	public ArrayList<CarSeat> getConnectedCarSeats() {
		ArrayList<CarSeat> connected = new ArrayList<CarSeat>();
		for (CarSeat seat : mCarSeats.values()) {
			if (seat.isConnected()) {
				connected.add(seat);
			}
		}
		return connected;
	}

	/**
	 * Inserts or replaces a seat by address, so bluetoothDeviceAddress must be set and non-null;
	 * the whole store is then rewritten.
	 */
	public void updateCarSeat(CarSeat seat) {
		mCarSeats.put(seat.bluetoothDeviceAddress, seat);
		saveCarSeats();
	}

	public void deleteCarSeat(CarSeat seat) {
		mCarSeats.remove(seat.bluetoothDeviceAddress);
		saveCarSeats();
	}

	private void saveCarSeats() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_SEATS, Activity.MODE_PRIVATE).edit();
		// Clearing first removes the entries of deleted seats; at commit the editor applies clear
		// before the puts.
		editor.clear();
		for (CarSeat seat : mCarSeats.values()) {
			editor.putString(seat.bluetoothDeviceAddress,
					new JSONArray(Arrays.asList(seat.toStringArray())).toString());
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public long getAlarmRepeatInterval() {
		return mAlarmRepeatInterval;
	}

	public void setAlarmRepeatInterval(long interval) {
		mAlarmRepeatInterval = interval;
	}

	public boolean canAccessStorageDir() {
		File dir = new File(DIR_STORAGE_IMAGE);
		// True only if the directory exists or could be created, and is writable.
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	public void storeBitmapToFile(Bitmap bitmap, String fileName, String dir) throws IOException {
		File folder = new File(dir);
		// The mkdirs result is ignored; a folder that could not be made shows up as the
		// FileOutputStream's exception.
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, fileName));
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Decodes the file subsampled by a power of two, so the result is at least about width x
	 * height and not much larger.
	 */
	public Bitmap getBitmapFromFile(File file, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sampleSize = 1;
		// Keeps doubling the sample size while the halved image still covers both targets. For
		// example, a 1000x800 file with a 200x200 target steps to 2, then 4 (250x200), and stops
		// because 1000/8 = 125 < 200, giving 4.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The corner radius is an eighth of the shorter side; for example, a 128x200 bitmap gets
		// 16.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, so the
		// corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * A car seat bonded in the Bluetooth settings becomes a new seat, named after its device.
	 */
	private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
			String name = device == null ? null : device.getName();
			// Only a bonded device whose name holds the expected marker and is not already stored
			// becomes a seat, so a repeated broadcast adds no duplicate. Its position is the seat
			// count before insertion.
			if (bondState == BluetoothDevice.BOND_BONDED && name != null && name.contains("ValroTia")
					&& getCarSeat(device.getAddress()) == null) {
				CarSeat seat = new CarSeat();
				seat.bluetoothDeviceAddress = device.getAddress();
				seat.bluetoothDeviceName = name;
				seat.name = name;
				seat.position = mCarSeats.size();
				updateCarSeat(seat);
			}
		}
	};
}
