/*
 * Lets the user edit one car seat's settings and hands the edited seat back to the caller as the
 * activity result. The seat arrives as a parcelable extra, or a fresh CarSeat if none is given,
 * and the screen is filled from it. Each button either edits mCarSeat in place or starts a
 * sub-activity whose answer comes back through onActivityResult, keyed by the request codes below.
 * The save and delete paths finish with an intent carrying EXTRA_ACTION and the seat, while the
 * default-sound path sets the same save result but keeps the screen open. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, drives the live tilt readout for this
 * seat's Bluetooth address.
 */
package com.valrotia.carseatmonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;
import com.teldatec.bluetooth.CFSSerialBluetoothService;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Shows the current settings for the car seat device.
 */
public class CarSeatSettingsActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so each
     * value must stay distinct.
     */
    private static final int ACTIVITY_SELECT_IMAGE = 0;
    private static final int ACTIVITY_SELECT_SOUND = 1;
    private static final int ACTIVITY_ALARM_INTERVAL = 2;
    private static final int ACTIVITY_DELETE_SEAT = 3;
    private static final int ACTIVITY_UPDATE_REGISTRATION = 5;
    public static final String EXTRA_CAR_SEAT = "CarSeatSettings_Carseat";
    /**
     * Key under which result intents carry the save or delete action for the caller.
     */
    public static final String EXTRA_ACTION = "Action";
    public static final boolean EXTRA_NEW_DEVICE = false;

    /**
     * Every result sent back reads this field, and it is replaced wholesale when registration
     * returns an updated seat.
     */
    private CarSeat mCarSeat = null; // The currently configured car seat

    private int alarmIntervalMinute = 0;
    private int alarmIntervalSecond = 0;
    private boolean vibrateEnable = false;
    private String pictureFile = "";
    private String soundFileTitle = "";
    /**
     * String form of the tone URI picked in this activity; it also pre-selects that tone the next
     * time the picker opens.
     */
    private String soundFile = "";
    private ArrayList<Ringtone> mRingtones;
    private long pitchWithOffset = 0;
    /**
     * The "#" pattern prints a whole number with no decimals or grouping, used for the degree
     * text.
     */
    DecimalFormat d = new DecimalFormat("#");
    private ImageView mProfilePic;
    private Bitmap imageToBitmap;
    private File mPhoto;

    private CarSeatApp mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because initUI looks up views from it.
        setContentView(R.layout.activity_car_seat_settings);

        mApp = (CarSeatApp) getApplication();

        initUI();

        getIntent().getExtras().getBoolean("EXTRA_NEW_DEVICE");
        // Falls back to a new empty seat so that later code can dereference mCarSeat without null
        // checks.
        CarSeat carSeat = getIntent().getParcelableExtra(DashboardActivity.EXTRA_CAR_SEAT);
        if (carSeat != null) {
            mCarSeat = carSeat;
        } else {
            mCarSeat = new CarSeat();
        }
        // Defaults to 0 when the caller passed no Bluetooth state.
        mCarSeat.setBluetoothState(getIntent().getIntExtra(DashboardActivity.EXTRA_BLUETOOTH_STATE, 0));
        // A rev of 0 leaves the revision label as laid out.
        if (mCarSeat.carSeatRev != 0) {
            ((TextView) findViewById(R.id.tvCarSeatRev)).setText("rev " + mCarSeat.carSeatRev);
        }
        ((Button) findViewById(R.id.btnDelete)).setEnabled(mCarSeat != null);

        ((Button) findViewById(R.id.btnChooseIcon))
                .setOnClickListener(btnChooseIconOnClickListener);
        ((ImageView) findViewById(R.id.ivIcon)).setOnClickListener(btnChooseIconOnClickListener);
        // The icon name comes from the Bluetooth address with colons replaced by underscores, the
        // same name the image-picker result writes. Any failure here, such as a null address,
        // falls back to showing the choose button.
        try {
            File iconFile = new File(CarSeatApp.DIR_STORAGE_IMAGE, mCarSeat.bluetoothDeviceAddress
                    .replaceAll(":", "_")
                    + ".jpg");
            if (iconFile.exists()) {
                ((Button) findViewById(R.id.btnChooseIcon)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.ivIcon)).setVisibility(View.VISIBLE);
                Bitmap profileBitmap = mApp.getBitmapFromFile(iconFile, 600, 600);
                ((ImageView) findViewById(R.id.ivIcon)).setImageBitmap(profileBitmap);
            } else {
                ((Button) findViewById(R.id.btnChooseIcon)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.ivIcon)).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ((Button) findViewById(R.id.btnChooseIcon)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.ivIcon)).setVisibility(View.GONE);
        }
        // A null or empty title shows "Default".
        if (mCarSeat.alertSoundTitle != null && mCarSeat.alertSoundTitle.length() != 0) {
            ((Button) findViewById(R.id.btnCustomAlertSound)).setText(mCarSeat.alertSoundTitle);
        } else {
            ((Button) findViewById(R.id.btnCustomAlertSound)).setText("Default");
        }
        ((Button) findViewById(R.id.btnCustomAlertSound))
                .setOnClickListener(btnCustomAlertSoundOnClickListener);
        ((Button) findViewById(R.id.btnRegister)).setOnClickListener(btnRegisterOnClickListener);
        ((Button) findViewById(R.id.btnDelete)).setOnClickListener(btnDeleteOnClickListener);
        ((Button) findViewById(R.id.btnSave)).setOnClickListener(btnSaveOnClickListener);
        ((Button) findViewById(R.id.btnDefault)).setOnClickListener(btnDefaultOnClickListener);

        ((EditText) findViewById(R.id.etCustomName)).setText(mCarSeat.name);

        // The receiver needs orientation broadcasts plus ACL connect and disconnect events; the
        // matching unregisterReceiver is in onDestroy.
        IntentFilter iFilter = new IntentFilter(CarSeat.CARSEAT_ORIENTATION_CHANGED);
        iFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        iFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mCarSeatReceiver, iFilter);
    }

    private final View.OnClickListener btnChooseIconOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker is launched only when the storage directory is accessible, because the
            // result handler writes the picked image there.
            if (!mApp.canAccessStorageDir()) {
                Toast.makeText(getApplicationContext(),
                        R.string.toast_can_not_access_sd_card,
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, ACTIVITY_SELECT_IMAGE);
            }
        }
    };

    /**
     * Opens the system tone picker limited to notification sounds; the answer is handled under
     * ACTIVITY_SELECT_SOUND.
     */
    private final View.OnClickListener btnCustomAlertSoundOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    // Pre-selects the tone last picked during this activity.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            Uri.parse(soundFile));
                    startActivityForResult(intent, ACTIVITY_SELECT_SOUND);
                }
            };

    private final View.OnClickListener btnTempOffsetOnClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(CarSeatSettingsActivity.this, "Not Implemented",
                            Toast.LENGTH_SHORT)
                            .show();
                }
            };

    /**
     * Sends the current seat to the registration screen; a seat it returns replaces mCarSeat in
     * onActivityResult.
     */
    private final View.OnClickListener btnRegisterOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent activity = new Intent(CarSeatSettingsActivity.this, RegistrationActivity.class);
            activity.putExtra(DashboardActivity.EXTRA_CAR_SEAT, mCarSeat);
            activity.putExtra("EXTRA_NEW_DEVICE", false);
            startActivityForResult(activity, ACTIVITY_UPDATE_REGISTRATION);
        }
    };

    /**
     * The confirmation screen returns an ACTIVITY_DELETED boolean, which onActivityResult turns
     * into a delete result for the caller.
     */
    private final View.OnClickListener btnDeleteOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent activity = new Intent(CarSeatSettingsActivity.this, DeleteSeatActivity.class);
            startActivityForResult(activity, ACTIVITY_DELETE_SEAT);
        }
    };

    /**
     * The name is the only required field, and whitespace-only text counts as empty: "   " trims
     * to "", so the dialog shows and the activity stays open.
     */
    private final View.OnClickListener btnSaveOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Check for required fields
            String nameTmp = ((EditText) findViewById(R.id.etCustomName)).getText().toString();
            if (nameTmp != null) {
                nameTmp = nameTmp.trim();
            }
            if (nameTmp == null || nameTmp.length() == 0) {
                showRequiredFieldDialog();
            } else {
                // The trimmed name is stored, so "  Rear seat " is saved as "Rear seat".
                mCarSeat.name = nameTmp;
                Intent i = new Intent();
                i.putExtra(EXTRA_ACTION, DashboardActivity.EXTRA_ACTION_SAVE);
                i.putExtra(DashboardActivity.EXTRA_CAR_SEAT, mCarSeat);
                setResult(RESULT_OK, i);
                finish();
            }
        }
    };

    /**
     * Clears the custom sound and sets a save result, but unlike Save it does not finish. The
     * result is delivered when the activity later ends, unless another setResult replaces it
     * first.
     */
    private final View.OnClickListener btnDefaultOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Set Button name Back to Default
            ((Button) findViewById(R.id.btnCustomAlertSound)).setText("Default");
            mCarSeat.alertSoundTitle = null;
            mCarSeat.alertSound = null;

            Intent i = new Intent();
            i.putExtra(EXTRA_ACTION, DashboardActivity.EXTRA_ACTION_SAVE);
            i.putExtra(DashboardActivity.EXTRA_CAR_SEAT, mCarSeat);
            setResult(RESULT_OK, i);

        }
    };

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Consume only the Enter key
            return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        }
    };

    /**
     * Typeface.createFromAsset throws if a font asset is missing, which would make onCreate fail.
     */
    private void initUI() {
        Typeface tfAvenirBlack =
                Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Black.otf");
        Typeface tfAvenirMedium =
                Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Medium.otf");
        Typeface tfAvenirRoman =
                Typeface.createFromAsset(getAssets(), "fonts/AvenirLTStd-Roman.otf");

        ((TextView) findViewById(R.id.tvCustomize)).setTypeface(tfAvenirBlack);
        ((TextView) findViewById(R.id.tvCustomName)).setTypeface(tfAvenirRoman);
        ((TextView) findViewById(R.id.tvCustomAlertSound)).setTypeface(tfAvenirRoman);
        ((TextView) findViewById(R.id.tvCalibration)).setTypeface(tfAvenirBlack);
        ((TextView) findViewById(R.id.tvCalibrationDetails)).setTypeface(tfAvenirMedium);
        ((TextView) findViewById(R.id.tvRegistration)).setTypeface(tfAvenirBlack);
        ((TextView) findViewById(R.id.tvClickToRegister)).setTypeface(tfAvenirMedium);
        ((TextView) findViewById(R.id.tvZoneDetails)).setTypeface(tfAvenirMedium);
        ((Button) findViewById(R.id.btnChooseIcon)).setTypeface(tfAvenirMedium);
        ((Button) findViewById(R.id.btnCustomAlertSound)).setTypeface(tfAvenirRoman);
        ((Button) findViewById(R.id.btnRegister)).setTypeface(tfAvenirMedium);
        ((Button) findViewById(R.id.btnDelete)).setTypeface(tfAvenirMedium);
        ((Button) findViewById(R.id.btnSave)).setTypeface(tfAvenirMedium);
        ((Button) findViewById(R.id.btnDefault)).setTypeface(tfAvenirMedium);
        ((TextView) findViewById(R.id.tvDegrees)).setTypeface(tfAvenirBlack);
    }

    /**
     * Each resume resets the readout to the not-connected state until the next orientation
     * broadcast for this seat arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((TextView) findViewById(R.id.tvDegrees)).setText(getResources().getText(
                R.string.ss_empty_degrees));
        ((TextView) findViewById(R.id.tvZone)).setText("");
        ((TextView) findViewById(R.id.tvZoneDetails)).setText(getResources().getText(
                R.string.ss_orientation_not_connected));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mCarSeatReceiver);
        super.onDestroy();
    }

    private ArrayList<Ringtone> getRingtones() {
        ArrayList<Ringtone> ringtone = new ArrayList<Ringtone>();
        RingtoneManager ringtoneMgr = new RingtoneManager(this);

        // Limits the manager's cursor to alarm sounds.
        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);

        Cursor alarmsCursor = ringtoneMgr.getCursor();
        int alarmsCount = alarmsCursor.getCount();

        if (alarmsCount == 0 && !alarmsCursor.moveToFirst()) {
            ringtone = null;

        } else {
            while (!alarmsCursor.isAfterLast() && alarmsCursor.moveToNext()) {
                int currentPosition = alarmsCursor.getPosition();
                mRingtones.add(ringtoneMgr.getRingtone(currentPosition));
            }
            alarmsCursor.close();
        }

        return ringtone;
    }

    /**
     * A modal info dialog whose only button dismisses it; no activity state changes.
     */
    private void showRequiredFieldDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Required Field");
        alertDialog.setMessage("Please enter a name for your car seat.");
        alertDialog.setIcon(R.drawable.ic_dialog_info);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Each branch first checks RESULT_OK, so a cancelled picker or screen changes nothing; other
     * request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    InputStream imageStream;
                    // If any step throws, the empty catch leaves the on-screen icon as it was.
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes the full pixels (inJustDecodeBounds is false) at reduced
                        // resolution to limit memory.
                        options.inSampleSize = 3;
                        options.inTempStorage = new byte[16 * 1024];
                        options.inJustDecodeBounds = false;
                        imageStream = getContentResolver().openInputStream(selectedImage);
                        Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                        imageStream.close();
                        // Written under the same address-derived name that onCreate reads. The
                        // path is set on the seat and pushed through updateCarSeat right away, so
                        // the icon persists even if the user leaves without saving.
                        mApp.storeBitmapToFile(bitmap, mCarSeat.bluetoothDeviceAddress.replaceAll(
                                ":", "_")
                                + ".jpg", CarSeatApp.DIR_STORAGE_IMAGE);
                        mCarSeat.icon = CarSeatApp.DIR_STORAGE_IMAGE + "/"
                                + mCarSeat.bluetoothDeviceAddress.replaceAll(":", "_") + ".jpg";
                        mApp.updateCarSeat(mCarSeat);

                        ((Button) findViewById(R.id.btnChooseIcon)).setVisibility(View.GONE);
                        ((ImageView) findViewById(R.id.ivIcon)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.ivIcon)).setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
                break;
            case ACTIVITY_SELECT_SOUND:
                if (resultCode == RESULT_OK) {

                    // A null URI means the user picked the silent entry.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    // The picker hands back only the tone's URI; its title comes from the tone.
                    Ringtone picked = uri == null ? null : RingtoneManager.getRingtone(this, uri);
                    String title = picked == null ? null : picked.getTitle(this);

                    // Silent is stored as a single space rather than null, so it stays distinct
                    // from the null that the Default button writes.
                    if (uri != null) {
                        soundFile = uri.toString();
                    } else {
                        // this will be used to set the actual ring tone for
                        // silent
                        soundFile = " ";
                    }

                    // Falls back to "Custom" when no title can be resolved, which includes the
                    // silent case.
                    if (title != null) {
                        soundFileTitle = title;
                    } else {
                        soundFileTitle = "Custom";
                    }

                    ((Button) findViewById(R.id.btnCustomAlertSound)).setText(soundFileTitle);

                    // set values for carseat object
                    mCarSeat.alertSound = soundFile;
                    // Held only in memory; the caller receives it when Save sends the seat back.
                    mCarSeat.alertSoundTitle = soundFileTitle;
                }
                break;
            // A returned seat replaces the current one, and then control falls into the delete
            // check with the same intent. The registration screen can therefore also end this
            // screen with a delete action by setting ACTIVITY_DELETED.
            case ACTIVITY_UPDATE_REGISTRATION:
                if (resultCode == RESULT_OK) {
                    CarSeat updatedCarSeat = data.getParcelableExtra(DashboardActivity.EXTRA_CAR_SEAT);
                    if (updatedCarSeat != null) {
                        mCarSeat = updatedCarSeat;
                    }
                    if (mCarSeat == null) {
                        break;
                    }
                }
                // falls through: the registration result may also report a deleted seat
            case ACTIVITY_DELETE_SEAT:
                if (resultCode == RESULT_OK) {
                    // A missing extra counts as not deleted. Reject in DeleteSeatActivity sets no
                    // result, so resultCode is not RESULT_OK and this block is skipped.
                    boolean deleted = data.getBooleanExtra("ACTIVITY_DELETED",
                            false);
                    if (deleted) {
                        Intent i = new Intent();
                        i.putExtra(
                                EXTRA_ACTION,
                                DashboardActivity.EXTRA_ACTION_DELETE);
                        // The delete result carries the seat so the caller knows which one to
                        // remove.
                        i.putExtra(DashboardActivity.EXTRA_CAR_SEAT, mCarSeat);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
                break;
        }
    }

    private final BroadcastReceiver mCarSeatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Orientation broadcasts fill in the readout. Any ACL connect or disconnect, for any
            // device, resets it to the gray not-connected state until the next orientation
            // broadcast.
            if (CarSeat.CARSEAT_ORIENTATION_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();

                String btAddress = extras.getString(CFSSerialBluetoothService.BLUETOOTH_ADDRESS);
                // Ignores broadcasts for other seats; the address comparison ignores case.
                if (btAddress != null && btAddress.equalsIgnoreCase(mCarSeat.bluetoothDeviceAddress)) {
                    double[] rotationValues = extras.getDoubleArray(CarSeat.CARSEAT_PITCH_AND_ROLL);

                    // Only the first element, the pitch, is used, rounded half up: 24.5 becomes 25
                    // and 34.6 becomes 35.
                    long degree = Math.round(rotationValues[0]);

                    String degreeSymbol = "\u00B0";
                    ((TextView) findViewById(R.id.tvDegrees)).setText(d.format(degree) + degreeSymbol);

                    // Rounded values 25 to 34 are zone 2 and 35 to 49 are zone 1, both shown in
                    // green. Anything else, including negatives and 50 or more, turns red with no
                    // zone name. For example, 34.4 rounds to 34 (zone 2), and 49.6 rounds to 50
                    // (red).
                    if (degree >= 25 && degree < 35) {
                        ((TextView) findViewById(R.id.tvZone)).setText(getResources().getText(R.string.ss_zone_2));
                        ((TextView) findViewById(R.id.tvZoneDetails)).setText(getResources()
                                .getText(R.string.ss_zone_2_description));
                        ((TextView) findViewById(R.id.tvDegrees)).setTextColor(getResources().getColor(
                                R.color.green));
                        ((TextView) findViewById(R.id.tvZone)).setTextColor(getResources().getColor(R.color.green));
                    } else if (degree >= 35 &&
                            degree < 50) {
                        ((TextView) findViewById(R.id.tvZone)).setText(getResources().getText(
                                R.string.ss_zone_1));
                        ((TextView) findViewById(R.id.tvZoneDetails)).setText(getResources()
                                .getText(R.string.ss_zone_1_description));
                        ((TextView) findViewById(R.id.tvDegrees)).setTextColor(getResources().getColor(
                                R.color.green));
                        ((TextView) findViewById(R.id.tvZone)).setTextColor(getResources().getColor(R.color.green));
                    } else {
                        ((TextView) findViewById(R.id.tvZone)).setText("");
                        ((TextView) findViewById(R.id.tvZoneDetails)).setText(getResources()
                                .getText(R.string.ss_zone_description));
                        ((TextView) findViewById(R.id.tvDegrees)).setTextColor(getResources().getColor(
                                R.color.red));
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                ((TextView) findViewById(R.id.tvDegrees)).setText(getResources().getText(
                        R.string.ss_empty_degrees));
                ((TextView) findViewById(R.id.tvZone)).setText("");
                ((TextView) findViewById(R.id.tvZoneDetails)).setText(getResources().getText(
                        R.string.ss_orientation_not_connected));
                ((TextView) findViewById(R.id.tvDegrees)).setTextColor(getResources().getColor(
                        R.color.dark_gray));
            }
        }
    };

}
