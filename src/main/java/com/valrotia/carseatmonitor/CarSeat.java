/*
 * Models one monitored car seat: its saved settings and profile, plus the latest sensor reading
 * from the seat, held as an int array indexed by the DATA_ constants. Settings round-trip through
 * an 18-entry string array, which toStringArray builds, fromStringArray parses, and the Parcelable
 * methods carry between components. Callers push each new reading with setDataFromCarSeat and
 * report link changes with setBluetoothState. The query methods then derive battery percent,
 * temperature, pitch and roll, and child-in-seat state from that array. Alert throttling keeps
 * per-seat clock times that the canShow methods compare against the current time; some of them
 * update their own time, and others rely on the caller's setters.
 */
package com.valrotia.carseatmonitor;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrotia.carseatmonitor.util.CarSeatApp;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CarSeat implements Parcelable {

    /**
     * Number of entries in the string form: toStringArray and fromStringArray both use indices 0
     * through 17, and the Parcel constructor sizes its buffer with it.
     */
    public static final int CAR_SEAT_DATA_LENGTH = 18;
    public static final double MAX_BATTERY_LEVEL = 1023;
    public static final int LOW_TEMPERATURE_LIMIT = 30;
    public static final int HIGH_TEMPERATURE_LIMIT = 100;
    /**
     * Raw seat-state codes as they appear at DATA_SEATSTATE. Because 0 means seated, a freshly
     * zeroed data array would read as a child in the seat unless that slot is set to 1.
     */
    private static final int CHILD_NOT_IN_SEAT = 1;
    private static final int CHILD_IN_SEAT = 0;
    /**
     * Static, so it is shared by every instance; fromStringArray overwrites it with whatever name
     * it last parsed, or null when that entry is empty.
     */
    public static String defaultName;

    public static final String CARSEAT_UPDATED = "com.valrotia.carseatmonitor.seat_update";
    public static final String CARSEAT_PITCH_AND_ROLL = "com.valrotia.carseatmonitor.orientation";
    public static final String CARSEAT_ORIENTATION_CHANGED = "com.valrotia.carseatmonitor.orientation_changed";
    public static final int CARSEAT_ORIENTATION = 9;

    public static final int CONNECTING = 1;
    public static final int RECONNECTING = 7;

    /**
     * Indices into the 13-entry reading array. The getters read fixed slots, so any array passed
     * in must have at least 13 entries.
     */
    public static final int DATA_STATE = 0;
    public static final int DATA_MOVEMENT = 1;
    public static final int DATA_SEATSTATE = 2;
    public static final int DATA_ALERT = 3;
    public static final int DATA_BATTERYLEVEL = 4;
    public static final int DATA_VBG = 5;
    public static final int DATA_ACCELX = 6;
    public static final int DATA_ACCELY = 7;
    public static final int DATA_ACCELZ = 8;
    public static final int DATA_TEMPERATURE = 9;
    public static final int DATA_SEATSTRAP = 10;
    public static final int DATA_CARSEAT_REV = 11;
    public static final int DATA_SEATBUCKLE = 12;

    public static final int ALERT_ACK = 0;
    public static final int ALERT_CHILD_NOT_IN_SEAT = 1;
    public static final int ALERT_CHILD_IN_SEAT_CAR_NOT_IN_MOTION = 2;
    public static final int ALERT_CHILD_IN_SEAT_CAR_IN_MOTION = 3;
    public static final int ALERT_BAILOUT = 4;
    public static final int UNFILTERED_INDICATION = 5;

    /**
     * These groups reuse the same small numbers: for example, 0 is LOW_POWER,
     * BLUETOOTH_DISCONNECTED and CONFIGURATION_UNKNOWN, so a value means something only next to
     * the field it is compared with.
     */
    public static final int LOW_POWER = 0;
    public static final int LOW_BATTERY = 6;
    public static final int BLUETOOTH_DISCONNECTED = 0;
    public static final int BLUETOOTH_CONNECTING = 1;
    public static final int BLUETOOTH_CONNECTED = 2;
    public static final int CONFIGURATION_UNKNOWN = 0;
    public static final int JUST_CHECKING = 8;
    public static final int CONFIGURATION_PAIRED = 1;
    public static final int CONFIGURATION_CONFIGURED = 2;
    public static final int CONFIGURATION_CONFIGURED_UNPAIRED = 3;

    public static final int CONNECTED_CAR_NOT_MOVING = 2;
    public static final int CONNECTED_CAR_MOVING = 3;
    public static final int CONNECTED_CHECK_TIMEOUT = 4;
    public static final int CONNECTED_BLUETOOTH_OFF = 5;
    public static final int CONNECTED_BAILOUT = 6;

    public static final long DEFAULT_TIMER_CHILD_IN_SEAT_CAR_NOT_MOVING = 1500;

    public Integer position;
    public String name;
    public String icon;
    public String alertSound;
    public String alertSoundTitle;
    public Integer tempOffset;
    public String bluetoothDeviceName;
    public String bluetoothDeviceAddress;
    public Integer configurationState;
    public Boolean vibrateEnabled;
    public String username;
    public String mobileNumber;
    public String emailAddress;
    public String zipCode;
    public String childName;
    public String childBD;
    public boolean emailPref;
    public Boolean hasParseError;

    public Integer childState;
    public Integer carSeatState;
    public int carSeatRev;

    public Integer secondsUntilAlert;

    public long carAlarmInterval;

    public long buckleInterval = 0;

    public boolean invalidDC = false;

    private CarSeatApp mApp;
    private String mStringDataFromCarSeat;
    /**
     * Latest sensor reading, indexed by the DATA_ constants. setDataFromCarSeat replaces it
     * wholesale, and a disconnect resets it to zeros with the seat slot set to 1.
     */
    private int[] mDataFromCarSeat;
    private long mTimerValue;

    public Integer mBluetoothState;
    private Integer carSeatTemp;

    /**
     * Clock times in milliseconds used for alert throttling. A value of 0 means not yet set, which
     * canShowChildOutOfSeatAlert and canShowChildInSeatAlert treat as a special case.
     */
    private long mChildInSeatTime;
    private long mLastChildInSeatAlert;
    private long mLastChildOutOfSeatAlert;
    private long mLastBuckleAlert;
    private long mBatteryWarningTime;
    private long mTempWarningTime;
    private int mPreviousSeatState;
    private int prevMinLapsed;
    private boolean mPreviousChildInSeat;

    /**
     * All three constructors reset the same tracking fields before setDefaults, so a new seat
     * starts disconnected, with no alert history and no child in the seat.
     */
    public CarSeat() {
        mBluetoothState = 0;
        mStringDataFromCarSeat = "";
        mDataFromCarSeat = new int[13];
        mChildInSeatTime = 0;
        mLastChildInSeatAlert = 0;
        mLastChildOutOfSeatAlert = 0;
        mLastBuckleAlert = 0;
        mBatteryWarningTime = 0;
        mTempWarningTime = 0;
        mPreviousSeatState = CHILD_NOT_IN_SEAT;
        prevMinLapsed = 0;
        mPreviousChildInSeat = false;
        setDefaults();
    }

    /**
     * Builds a seat from its stored string form; a malformed array leaves hasParseError true
     * rather than throwing.
     */
    public CarSeat(String[] data) {
        mBluetoothState = 0;
        mStringDataFromCarSeat = "";
        mDataFromCarSeat = new int[13];
        mChildInSeatTime = 0;
        mLastChildInSeatAlert = 0;
        mLastChildOutOfSeatAlert = 0;
        mLastBuckleAlert = 0;
        mBatteryWarningTime = 0;
        mTempWarningTime = 0;
        mPreviousSeatState = CHILD_NOT_IN_SEAT;
        prevMinLapsed = 0;
        mPreviousChildInSeat = false;
        setDefaults();
        fromStringArray(data);
    }

    public CarSeat(Parcel in) {
        mBluetoothState = 0;
        mStringDataFromCarSeat = "";
        mDataFromCarSeat = new int[13];
        mChildInSeatTime = 0;
        mLastChildInSeatAlert = 0;
        mLastChildOutOfSeatAlert = 0;
        mLastBuckleAlert = 0;
        mBatteryWarningTime = 0;
        mTempWarningTime = 0;
        mPreviousSeatState = CHILD_NOT_IN_SEAT;
        prevMinLapsed = 0;
        mPreviousChildInSeat = false;
        setDefaults();

        try {
            // Sized to 18 to match the array writeToParcel writes, since readStringArray fills a
            // caller-supplied array of the same length.
            String[] data = new String[CAR_SEAT_DATA_LENGTH];
            in.readStringArray(data);

            fromStringArray(data);
        } catch (Exception ex) {
            // unreadable parcel data leaves the defaults in place
        }
    }

    /**
     * Resets only numeric and flag fields; string fields such as name and username keep whatever
     * they held before.
     */
    private void setDefaults() {
        this.position = -1;
        this.tempOffset = 0;
        this.childState = -1;
        this.carSeatTemp = 0;
        this.carSeatState = 0;
        this.mBluetoothState = 0;
        this.secondsUntilAlert = -1;
        this.configurationState = 0;
        this.vibrateEnabled = true;
        this.emailPref = false;
        // This slot must hold 1, the not-in-seat code, because 0 means a seated child and
        // isChildInSeat would otherwise report true on an empty reading.
        mDataFromCarSeat[DATA_SEATSTATE] = CHILD_NOT_IN_SEAT;
    }

    /**
     * Null strings become empty entries, and numbers and booleans go through String.valueOf, so
     * fromStringArray can turn them back. Entry 17 is taken from the revision slot of the live
     * reading.
     */
    public String[] toStringArray() {
        return new String[] { String.valueOf(this.position), name == null ? "" : name,
                icon == null ? "" : this.icon,
                alertSound == null ? "" : this.alertSound,
                String.valueOf(this.tempOffset),
                bluetoothDeviceName == null ? "" : this.bluetoothDeviceName,
                bluetoothDeviceAddress == null ? "" : this.bluetoothDeviceAddress,
                String.valueOf(this.configurationState),
                String.valueOf(this.vibrateEnabled),
                username == null ? "" : this.username,
                mobileNumber == null ? "" : this.mobileNumber,
                emailAddress == null ? "" : this.emailAddress,
                zipCode == null ? "" : this.zipCode,
                this.childName == null ? "" : this.childName,
                this.childBD == null ? "" : this.childBD,
                this.alertSoundTitle == null ? "" : this.alertSoundTitle,
                String.valueOf(this.emailPref),
                String.valueOf(mDataFromCarSeat[DATA_CARSEAT_REV])};
    }

    /**
     * Reads entries by fixed position and turns empty strings back to null. A short array, a null
     * entry or a non-numeric number throws and lands in the catch; fields assigned before the
     * failure keep their new values.
     */
    public void fromStringArray(String[] data) {

        try {
            setDefaults();
            defaultName = data[1].equals("") ? null : data[1];
            position = Integer.parseInt(data[0]);
            name = data[1].equals("") ? null : data[1];
            icon = data[2].equals("") ? null : data[2];
            alertSound = data[3].equals("") ? null : data[3];
            tempOffset = Integer.parseInt(data[4]);
            bluetoothDeviceName = data[5].equals("") ? null : data[5];
            bluetoothDeviceAddress = data[6].equals("") ? null : data[6];
            configurationState = Integer.parseInt(data[7]);
            // parseBoolean yields true only for "true" in any letter case, so any other text,
            // including an empty entry, gives false.
            vibrateEnabled = Boolean.parseBoolean(data[8]);
            username = data[9].equals("") ? null: data[9];
            mobileNumber = data[10].equals("") ? null : data[10];
            emailAddress = data[11].equals("") ? null : data[11];
            zipCode = data[12].equals("") ? null : data[12];
            childName = data[13].equals("") ? null : data[13];
            childBD = data[14].equals("") ? null : data[14];
            alertSoundTitle = data[15].equals("") ? null : data[15];
            emailPref = Boolean.parseBoolean(data[16]);
            // Index 17 goes into the carSeatRev field, while getCarSeatRev reads the reading array
            // instead.
            carSeatRev = Integer.parseInt(data[17]);
            hasParseError = false;
        } catch (Exception ex) {
            hasParseError = true;
        }
    }

    /**
     * Any value other than 0, 1 or 2 falls through to Unknown.
     */
    public String bluetoothStateToString() {
        String result = "Unknown";

        switch (mBluetoothState) {
            case BLUETOOTH_DISCONNECTED:
                result = "Disconnected";
                break;
            case BLUETOOTH_CONNECTING:
                result = "Connecting...";
                break;
            case BLUETOOTH_CONNECTED:
                result = "Connected";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns the carSeatState field, not slot 0 of the reading, which is what getCarSeatState
     * reads.
     */
    public String carSeatStateToString() {
        return String.valueOf(carSeatState);
    }

    /**
     * Slot 0 of the reading is checked first. With the link up and a nonzero state, the child text
     * is returned; with state 0 the answer is Disconnected whatever the link says; otherwise the
     * link text, such as Connecting..., is shown.
     */
    public String childStateToString() {
        String result;

        if (mBluetoothState == BLUETOOTH_CONNECTED && getCarSeatState() != 0) {
            if (isChildInSeat()) {
                result = "Child In Seat";
            } else {
                result = "Child Not In Seat";
            }
        } else {
            if (getCarSeatState() == 0) {
                result = "Disconnected";
            } else {
                result = bluetoothStateToString();
            }
        }

        return result;
    }

    // For Parcels
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same 18 strings that the Parcel constructor reads back, so only settings survive;
     * the reading and the alert times start fresh on the receiving side.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(toStringArray());
    }

    public static final Parcelable.Creator<CarSeat> CREATOR
            = new Parcelable.Creator<CarSeat>() {
        public CarSeat createFromParcel(Parcel in) {
            return new CarSeat(in);
        }

        public CarSeat[] newArray(int size) {
            return new CarSeat[size];
        }
    };

    public void updateAlarmInterval(long ai) {
        carAlarmInterval = ai;
    }

    public void setStringDataFromCarSeat(String data) {
        mStringDataFromCarSeat = data;
    }

    public String getStringDataFromCarSeat() {
        return mStringDataFromCarSeat;
    }

    public int getPrevMinLapsed() {
        return prevMinLapsed;
    }

    public void setPrevMinLapsed(int mL) {
        prevMinLapsed = mL;
    }

    /**
     * Keeps the passed array itself, so later changes by the caller show through; the array needs
     * at least 13 entries for the getters below.
     */
    public void setDataFromCarSeat(int[] dataArray){
        mDataFromCarSeat = dataArray;
    }

    public int[] getDataFromCarSeat() {
        return mDataFromCarSeat;
    }

    public int getCarSeatState(){
        return mDataFromCarSeat[DATA_STATE];
    }

    /**
     * Dropping to disconnected discards the last reading, so battery, temperature and movement all
     * read as zero and the child reads as not seated.
     */
    public void setBluetoothState(int state){
        if(state == BLUETOOTH_DISCONNECTED){
            mDataFromCarSeat = new int[13];
            mDataFromCarSeat[DATA_SEATSTATE] = CHILD_NOT_IN_SEAT;
        }
        mBluetoothState = state;
    }

    public boolean isCarMoving(){
        return mDataFromCarSeat[DATA_MOVEMENT] == 1;
    }

    public boolean isChildInSeat(){
        return mDataFromCarSeat[DATA_SEATSTATE] != CHILD_NOT_IN_SEAT;
    }

    public boolean isConnected() {
        return mBluetoothState == BLUETOOTH_CONNECTED;
    }

    public boolean isConnecting() {
        return mBluetoothState == BLUETOOTH_CONNECTING;
    }

    /**
     * Ranges: 1 to 20 is low, 21 to 50 is half, and 21 to 30 also counts for is30Battery. A level
     * of 0 is excluded because a zeroed reading maps to 0.
     */
    public boolean isLowBattery() {
        int batLevel = getBatteryLevel();

        return (batLevel <= 20 && batLevel != 0);
    }

    public boolean isHalfBattery() {
        int batLevel = getBatteryLevel();

        return (batLevel <= 50 && batLevel > 20);
    }

    public boolean is30Battery() {
        int batLevel = getBatteryLevel();

        return (batLevel <= 30 && batLevel > 20);
    }

    public int getBatteryLevel() {
        int batteryLevel = 0;
        int batteryVoltage = mDataFromCarSeat[DATA_VBG];
        // linear map of the raw voltage reading to a 0-100 percentage
        batteryLevel = (int) (0.885 * batteryVoltage - 728.32);
        // Example: a raw 900 gives 796.5 - 728.32 = 68.18, cast to 68. A raw 0 after a disconnect
        // goes negative and clamps to 0, and raw readings above about 936 clamp to 100.
        if (batteryLevel < 0) {
            batteryLevel = 0;
        } else if (batteryLevel > 100) {
            batteryLevel = 100;
        }
        return batteryLevel;
    }

    /**
     * Anything outside 30 to 100 counts, but 0 is skipped because getCarSeatTemperature returns 0
     * for a zeroed reading. isTempLow and isTempHigh apply no such exclusion.
     */
    public boolean isTemperatureWarning() {
        return ((getCarSeatTemperature() < LOW_TEMPERATURE_LIMIT) ||
                (getCarSeatTemperature() > HIGH_TEMPERATURE_LIMIT)) &&
                getCarSeatTemperature() != 0;
    }

    public boolean isTempLow() {
        return (getCarSeatTemperature() < LOW_TEMPERATURE_LIMIT);
    }

    public boolean isTempHigh() {
        return (getCarSeatTemperature() > HIGH_TEMPERATURE_LIMIT);
    }

    public int getCarSeatTemperature() {
        int carSeatTemp = 0;
        int temp = 0;
        // Uses integer arithmetic: a raw 530 gives 50*88/100 = 44 and a temperature of 36, while a
        // raw 480 gives 80.
        temp = (mDataFromCarSeat[DATA_TEMPERATURE] - 480)*88/100;
        carSeatTemp = 80 - temp;
        // A raw 0 gives -42240/100 = -422 after truncation, and so 502; that case is mapped to 0,
        // so an empty reading reports 0.
        if (carSeatTemp == 502) {
            carSeatTemp = 0;
        }

        return carSeatTemp;
    }

    public int getCarSeatRev() {
        return mDataFromCarSeat[DATA_CARSEAT_REV];
    }

    /**
     * The parameter hides the mTimerValue field. Hours are not wrapped at 24, and minutes and
     * seconds are the remainders, so 3725000 ms prints as 01:02:05.
     */
    public String getTimerValue(long mTimerValue) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(mTimerValue),
                TimeUnit.MILLISECONDS.toMinutes(mTimerValue) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mTimerValue)),
                TimeUnit.MILLISECONDS.toSeconds(mTimerValue) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mTimerValue))
        );
    }

    /**
     * True if no out-of-seat alert is recorded or if at least customInterval ms have passed since
     * the last one. It does not record the time itself, so callers use setLastChildOutOfSeatAlert
     * after showing the alert.
     */
    public boolean canShowChildOutOfSeatAlert(long customInterval) {
        boolean result = true;

        if (mLastChildOutOfSeatAlert != 0) {
            Date date = new Date();
            long mCurrentTime = date.getTime();
            long timeLapsed = mCurrentTime - mLastChildOutOfSeatAlert;
            if (timeLapsed < customInterval) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Unlike the out-of-seat check, this one records mBatteryWarningTime itself when it returns
     * true, so each true result restarts the interval. The interval is compared in whole minutes:
     * the cast binds to customInterval before the division, so 600000 ms becomes 10. Nothing
     * passes within the first minute after the recorded time, and while that time is still 0 the
     * elapsed time is the whole clock value, so the first call passes.
     */
    public boolean canShowBatteryWarning(long customInterval) {
        boolean result = false;
        Date date = new Date();
        long mCurrentTime = date.getTime();
        long timeLapsed = mCurrentTime - mBatteryWarningTime;
        int minutesLapsed = (int) (timeLapsed / 1000 / 60);
        System.out.println("6/17: "+ mBatteryWarningTime + " " + mCurrentTime + " " + minutesLapsed + " " + customInterval);
        if (minutesLapsed!=0) {
            if (minutesLapsed >= (int) customInterval / (1000 * 60) ) {
                mBatteryWarningTime = mCurrentTime;
                result = true;
            }
        }
        return result;
    }

    /**
     * Like the battery check, a true result records mTempWarningTime, so the next warning again
     * waits a full interval.
     */
    public boolean canShowTemperatureWarning(long customInterval) {
        boolean result = true;
        Date date = new Date();
        long mCurrentTime = date.getTime();
        long timeLapsed = mCurrentTime - mTempWarningTime;
        int minutesLapsed = (int) (timeLapsed / 1000 / 60);
        // No warning is possible until at least one whole minute has passed since
        // mTempWarningTime, then not before the interval, in whole minutes, has: 600000 ms gives
        // 10 minutes.
        if (minutesLapsed!=0) {
             if (minutesLapsed < (int) customInterval / (1000 * 60)) {
                result = false;
            } else {
                mTempWarningTime = mCurrentTime;
            }
        } else {
            result = false;
        }
        return result;
    }

    public void setLastChildOutOfSeatAlert(long mCurrentTime) {
        mLastChildOutOfSeatAlert = mCurrentTime;
    }

    public void setBatteryWarningTime(long mCurrentTime) {
        mBatteryWarningTime = mCurrentTime;
    }

    public void setTempWarningTime(long mCurrentTime) {
        mTempWarningTime = mCurrentTime;
    }

    public void setChildInSeatTime(long mCurrentTime) {
        mChildInSeatTime = mCurrentTime;
    }

    public long getChildInSeatTime() {
        return mChildInSeatTime;
    }

    public void setLastChildInSeatAlert(long mCurrentTime) {
        mLastChildInSeatAlert = mCurrentTime;
    }

    /**
     * All four contact fields must be non-null and non-empty.
     */
    public boolean isRegSet() {
        return username != null && !username.isEmpty() &&
                emailAddress != null && !emailAddress.isEmpty() &&
                mobileNumber != null && !mobileNumber.isEmpty() &&
                zipCode != null && !zipCode.isEmpty();
    }

    public void setPreviousSeatState(int pss) {
        mPreviousSeatState = pss;
    }

    public int getPreviousSeatState() {
        return mPreviousSeatState;
    }

    public void setPreviousChildInSeat(boolean mPCIS) {
        mPreviousChildInSeat = mPCIS;
    }

    public boolean getPreviousChildInSeat() {
        return mPreviousChildInSeat;
    }

    /**
     * Fires at most once per seating: it needs a recorded seat time and no alert yet. Once
     * setLastChildInSeatAlert stores a nonzero time, it stays false until that time is set back to
     * 0. Example: seated at t with customInterval 1500 gives true from t+1500 ms.
     */
    public boolean canShowChildInSeatAlert(long customInterval) {
        boolean result = false;

        if (mChildInSeatTime != 0 && mLastChildInSeatAlert == 0) {
            Date date = new Date();
            long mCurrentTime = date.getTime();
            long timeLapsed = mCurrentTime - mChildInSeatTime;
            if (timeLapsed >= customInterval) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Pitch uses the y and z axes and roll uses the x and z axes; both are angles from 0 to 180
     * degrees.
     */
    public double[] getPitchAndRoll() {

        double[] pitchAndRoll = {getPitch(mDataFromCarSeat[DATA_ACCELY],
                mDataFromCarSeat[DATA_ACCELZ]), getRoll(mDataFromCarSeat[DATA_ACCELX],
                mDataFromCarSeat[DATA_ACCELZ])};

        return pitchAndRoll;
    }

    /**
     * Stored through the setters below, but getPitchAndRoll returns its angles without applying
     * them.
     */
    public long pitchOffset = 0;
    public long rollOffset = 0;

    // angle in degrees between the measured (y, z) vector and the reference direction
    private double getPitch(int y, int z) {
        // Worked example: y = 330 and z = 620 give the vector (-195, 115), the same as the
        // reference, so the cosine is 1 and the angle is 0. A reading exactly at (525, 505) makes
        // the denominator 0 and the result NaN.
        double dx = -195;
        double dy = 115;
        double x0 = 525;
        double z0 = 505;
        double cosine = (dx*(y-x0)+dy*(z-z0))/(Math.sqrt(dx*dx+dy*dy)*(Math.sqrt((y-x0)*(y-x0)+(z-z0)*(z-z0))));
        return Math.acos(cosine)*180/Math.PI;
    }

    // angle in degrees between the measured (x, z) vector and the reference direction
    private double getRoll(int x, int z) {
        // Same formula as getPitch, with reference (-180, 140) in the x, z plane; x = 345 and z =
        // 645 match it and give 0 degrees.
        double dx = -180;
        double dz = 140;
        double x0 = 525;
        double z0 = 505;
        double cosine = (dx*(x-x0)+dz*(z-z0))/(Math.sqrt(dx*dx+dz*dz)*(Math.sqrt((x-x0)*(x-x0)+(z-z0)*(z-z0))));
        return Math.acos(cosine)*180/Math.PI;
    }

    public void setPitchOffset(long pOffset) {
        pitchOffset = pOffset;
    }
    public void setRollOffset(long rOffset) {
        rollOffset = rOffset;
    }
    public long getPitchOffset() {
        return pitchOffset;
    }
    public long getRollOffset() {
        return rollOffset;
    }

    public int numChildInSeatAlerts = 0;

    public long getLastChildOutOfSeatAlert() {
        return mLastChildOutOfSeatAlert;
    }

}
