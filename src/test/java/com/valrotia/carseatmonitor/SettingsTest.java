/*
 * Covers the alert settings and the per-seat settings screens opened from the dashboard. Each test
 * checks what a screen stores in the "com.valrotia.carseatmonitor.preferences" file, on the seat
 * objects and in the image directory. Many results are read back through AppHost.createAppAgain,
 * whose new app object sees only what was persisted. Screens are reached by clicks and fetched
 * with AppHost.open, AppHost.returnResult hands a finished screen's result back to its caller, and
 * tearDown stops AppHost after every test. Native graphics mode gives real bitmaps, which are
 * needed to encode the picked picture and read its pixels.
 */
package com.valrotia.carseatmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * A second address, differing from AppHost.SEAT only in its last byte, so two seats can be
     * told apart.
     */
    private static final String OTHER_SEAT = "00:11:22:AA:BB:DD";

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    private static SettingsActivity openAlertSettings(DashboardActivity dashboard) throws Exception {
        dashboard.findViewById(R.id.ibtnSettings).performClick();
        return AppHost.open(SettingsActivity.class);
    }

    private static void add(Activity screen, int input, int button, String text) {
        ((EditText) screen.findViewById(input)).setText(text);
        // Sets the input and then taps its add button; every add goes through the same input id,
        // so the screen reads one field each time.
        screen.findViewById(button).performClick();
    }

    @Test
    public void alertSettingsAddAValidNumberRefuseABadOneAndSave() throws Exception {
        SettingsActivity settings = openAlertSettings(AppHost.startDashboard().get());
        // The toggle turns text alerts on, which the saved PREF_TEXT_CHECKED true reflects.
        settings.findViewById(R.id.btnTextAlertToggle).performClick();

        // A number split 3-2-4 is refused; the bracketed one is accepted, shown as "1 (555)
        // 123-4567" and stored as the bare digits 15551234567 with the leading 1.
        add(settings, R.id.text_alert_1, R.id.btnAddTextAlert, "555-12-4567");
        assertEquals("Please Enter Valid Mobile Number", ShadowToast.getTextOfLatestToast());
        add(settings, R.id.text_alert_1, R.id.btnAddTextAlert, "(555)123-4567");
        LinearLayout rows = settings.findViewById(R.id.llTextAlerts);
        assertEquals(1, rows.getChildCount());
        assertEquals("1 (555) 123-4567", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString());

        Spinner interval = settings.findViewById(R.id.spWaitTimes);
        // The listener is called directly with position 4, as if the fifth entry were chosen; it
        // is stored as 5 and becomes 5 × 60 × 1000 = 300000 ms of alarm interval.
        interval.getOnItemSelectedListener().onItemSelected(interval, null, 4, 4);
        settings.findViewById(R.id.btnSave).performClick();
        // Save is clicked twice; the second click on an already finishing screen must leave the
        // stored values as asserted below.
        settings.findViewById(R.id.btnSave).performClick();

        SharedPreferences prefs = settings.getSharedPreferences("com.valrotia.carseatmonitor.preferences", Context.MODE_PRIVATE);
        assertEquals("15551234567", prefs.getString("PREF_TEXT_ALERTS", null));
        assertTrue(prefs.getBoolean("PREF_TEXT_CHECKED", false));
        assertEquals(5, prefs.getLong("PREFS_ALERT_INTERVAL", 0));
        assertEquals(5 * 60 * 1000, AppHost.app().getAlarmRepeatInterval());
        // A new app object reads the interval back from storage, which proves it was saved and not
        // only set in memory.
        assertEquals(5 * 60 * 1000, AppHost.createAppAgain().getAlarmRepeatInterval());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void alertSettingsDefaultAsksFirstAndResetsOnlyOnConfirm() throws Exception {
        DashboardActivity dashboard = AppHost.startDashboard().get();
        SettingsActivity settings = openAlertSettings(dashboard);
        settings.findViewById(R.id.btnEmailAlertToggle).performClick();
        add(settings, R.id.email_alert_1, R.id.btnAddEmailAlert, "parent@example.com");
        Spinner interval = settings.findViewById(R.id.spWaitTimes);
        interval.getOnItemSelectedListener().onItemSelected(interval, null, 4, 4);
        settings.findViewById(R.id.btnSave).performClick();
        // Opening the screen again makes it load the values just saved, so the reset below starts
        // from a stored email and a 5-minute interval.
        settings = openAlertSettings(dashboard);
        SharedPreferences prefs = settings.getSharedPreferences("com.valrotia.carseatmonitor.preferences", Context.MODE_PRIVATE);

        settings.findViewById(R.id.btnDefault).performClick();
        ResetDefaultActivity reset = AppHost.open(ResetDefaultActivity.class);
        // Rejecting the reset must leave both the stored email and the 300000 ms alarm untouched.
        reset.findViewById(R.id.btnRejectReset).performClick();
        AppHost.returnResult(settings, reset);
        assertEquals("parent@example.com", prefs.getString("PREF_EMAIL_ALERTS", null));
        assertEquals(5 * 60 * 1000, AppHost.app().getAlarmRepeatInterval());

        settings.findViewById(R.id.btnDefault).performClick();
        reset = AppHost.open(ResetDefaultActivity.class);
        reset.findViewById(R.id.btnConfirmReset).performClick();
        AppHost.returnResult(settings, reset);
        // A confirmed reset stores an empty email list, email alerts off, interval 1 and a 60000
        // ms alarm.
        assertEquals("", prefs.getString("PREF_EMAIL_ALERTS", null));
        assertFalse(prefs.getBoolean("PREF_EMAIL_CHECKED", true));
        assertEquals(1, prefs.getLong("PREFS_ALERT_INTERVAL", 0));
        assertEquals(60 * 1000, AppHost.app().getAlarmRepeatInterval());
    }

    @Test
    public void alertSettingsKeepAtMostSixAddressesAndDropARemovedOne() throws Exception {
        SettingsActivity settings = openAlertSettings(AppHost.startDashboard().get());
        settings.findViewById(R.id.btnEmailAlertToggle).performClick();
        // Seven addresses are offered; the seventh is refused with a toast, which leaves six rows.
        for (int i = 1; i <= 7; i++) {
            add(settings, R.id.email_alert_1, R.id.btnAddEmailAlert, "parent" + i + "@example.com");
        }
        assertEquals("You may only have 6 active alert email addresses", ShadowToast.getTextOfLatestToast());
        LinearLayout rows = settings.findViewById(R.id.llEmailAlerts);
        assertEquals(6, rows.getChildCount());

        ((LinearLayout) rows.getChildAt(1)).getChildAt(1).performClick();
        // Row 1, parent2, was just removed through the row's second child, so the saved
        // colon-joined list skips parent2 and never held parent7.
        settings.findViewById(R.id.btnSave).performClick();

        assertEquals("parent1@example.com:parent3@example.com:parent4@example.com:parent5@example.com:parent6@example.com",
                settings.getSharedPreferences("com.valrotia.carseatmonitor.preferences", Context.MODE_PRIVATE)
                        .getString("PREF_EMAIL_ALERTS", null));
    }

    private static CarSeatSettingsActivity openSeatSettings(DashboardActivity dashboard, int row) throws Exception {
        ListView seats = dashboard.findViewById(R.id.lvSeats);
        // The row index is also passed as the item id of the click.
        seats.performItemClick(null, row, row);
        return AppHost.open(CarSeatSettingsActivity.class);
    }

    private static int rowOf(DashboardActivity dashboard, String address) {
        ListView seats = dashboard.findViewById(R.id.lvSeats);
        // Stops before the last adapter position, which is the add row and holds no seat.
        for (int i = 0; i < seats.getAdapter().getCount() - 1; i++) {
            if (((CarSeat) seats.getAdapter().getItem(i)).bluetoothDeviceAddress.equals(address)) {
                return i;
            }
        }
        // An address with no row fails the test instead of opening the wrong seat.
        throw new AssertionError("no row for " + address);
    }

    @Test
    public void seatSettingsRefuseAnEmptyNameAndShowTheOrientationOfTheirSeat() throws Exception {
        AppHost.bond(AppHost.SEAT, "ValroTia 1");
        CarSeatSettingsActivity settings = openSeatSettings(AppHost.startDashboard().get(), 0);

        ((EditText) settings.findViewById(R.id.etCustomName)).setText("   ");
        // A name made only of spaces counts as empty, so Save shows the "Required Field" dialog
        // and the screen stays open.
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals("Required Field", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(settings.isFinishing());

        // The address is sent in lower case, so the screen must match it to its seat regardless of
        // case.
        Intent reading = new Intent("com.valrotia.carseatmonitor.orientation_changed")
                .putExtra("com.teldatec.bluetooth.address", AppHost.SEAT.toLowerCase())
                .putExtra("com.valrotia.carseatmonitor.orientation", new double[] {29.6, 12});
        settings.sendBroadcast(reading);
        AppHost.idle();
        // 29.6 is shown rounded to 30 degrees, and that reading falls in Zone 2.
        assertEquals("30\u00B0", ((TextView) settings.findViewById(R.id.tvDegrees)).getText().toString());
        assertEquals("Zone 2", ((TextView) settings.findViewById(R.id.tvZone)).getText().toString());

        // Only the orientation extra changes: 42 gives Zone 1, and 50 falls in no zone, so the
        // zone text is cleared and the general description is shown.
        settings.sendBroadcast(new Intent(reading).putExtra("com.valrotia.carseatmonitor.orientation", new double[] {42, 0}));
        AppHost.idle();
        assertEquals("Zone 1", ((TextView) settings.findViewById(R.id.tvZone)).getText().toString());

        settings.sendBroadcast(new Intent(reading).putExtra("com.valrotia.carseatmonitor.orientation", new double[] {50, 0}));
        AppHost.idle();
        assertEquals("", ((TextView) settings.findViewById(R.id.tvZone)).getText().toString());
        assertEquals(settings.getString(R.string.ss_zone_description),
                ((TextView) settings.findViewById(R.id.tvZoneDetails)).getText().toString());
    }

    @Test
    public void aSavedNameAndADeletedSeatOutliveTheApp() throws Exception {
        AppHost.bond(AppHost.SEAT, "ValroTia 1");
        AppHost.bond(OTHER_SEAT, "ValroTia 2");
        DashboardActivity dashboard = AppHost.startDashboard().get();

        CarSeatSettingsActivity settings = openSeatSettings(dashboard, rowOf(dashboard, AppHost.SEAT));
        ((EditText) settings.findViewById(R.id.etCustomName)).setText("Emma");
        settings.findViewById(R.id.btnSave).performClick();
        AppHost.returnResult(dashboard, settings);

        settings = openSeatSettings(dashboard, rowOf(dashboard, OTHER_SEAT));
        settings.findViewById(R.id.btnDelete).performClick();
        DeleteSeatActivity delete = AppHost.open(DeleteSeatActivity.class);
        delete.findViewById(R.id.btnConfirmDelete).performClick();
        AppHost.returnResult(settings, delete);
        AppHost.returnResult(dashboard, settings);

        // The deleted seat's row is gone, leaving one seat row and the add row.
        assertEquals(2, ((ListView) dashboard.findViewById(R.id.lvSeats)).getAdapter().getCount());
        // A fresh app object still has the custom name and no trace of the deleted seat, so both
        // changes were stored.
        CarSeatApp again = AppHost.createAppAgain();
        assertEquals("Emma", again.getCarSeat(AppHost.SEAT).name);
        assertNull(again.getCarSeat(OTHER_SEAT));
    }

    @Test
    public void aChosenPictureIsStoredAndShownOnTheSettingsAndTheDashboard() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        AppHost.bond(AppHost.SEAT, "ValroTia 1");
        DashboardActivity dashboard = AppHost.startDashboard().get();
        AppHost.connect(dashboard, 0);
        CarSeatSettingsActivity settings = openSeatSettings(dashboard, 0);

        File storage = new File(CarSeatApp.DIR_STORAGE_IMAGE);
        // A plain file where the image directory should be makes storage unusable, so the choose
        // button shows the SD card toast instead of the picker; once the file is deleted, the
        // picker opens.
        assertTrue(storage.createNewFile());
        settings.findViewById(R.id.btnChooseIcon).performClick();
        assertEquals(settings.getString(R.string.toast_can_not_access_sd_card), ShadowToast.getTextOfLatestToast());
        assertTrue(storage.delete());
        settings.findViewById(R.id.btnChooseIcon).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 300 by 300 picture of one colour is encoded as PNG and served for the content URI that
        // the picker hands back.
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(settings.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        // The stored file is named after the seat address, with colons replaced by underscores.
        File stored = new File(CarSeatApp.DIR_STORAGE_IMAGE, "00_11_22_AA_BB_CC.jpg");
        assertTrue(stored.length() > 0);
        assertEquals(stored.getPath(), AppHost.app().getCarSeat(AppHost.SEAT).icon);
        // Choosing a picture must not drop the seat's link.
        assertTrue(AppHost.app().getCarSeat(AppHost.SEAT).isConnected());
        ImageView icon = settings.findViewById(R.id.ivIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The 300 pixel picture is shown scaled down to 100 pixels wide.
        assertEquals(100, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        settings.onBackPressed();
        AppHost.returnResult(dashboard, settings);
        ListView seats = dashboard.findViewById(R.id.lvSeats);
        View row = seats.getAdapter().getView(0, null, seats);
        ImageView childImage = row.findViewById(R.id.ivChildImage);
        assertNotEquals(R.drawable.car_seat_default_icon, shadowOf(childImage.getDrawable()).getCreatedFromResId());
        // The colour is checked near the middle with a tolerance because the stored copy is a
        // JPEG; the packed ints are compared as plain numbers.
        assertEquals(0xFF3366CC, ((BitmapDrawable) childImage.getDrawable()).getBitmap().getPixel(50, 50), 0x050505);
    }

    @Test
    public void aChosenAlertSoundIsHandedBackAndDefaultClearsIt() throws Exception {
        AppHost.bond(AppHost.SEAT, "ValroTia 1");
        DashboardActivity dashboard = AppHost.startDashboard().get();
        CarSeatSettingsActivity settings = openSeatSettings(dashboard, 0);
        Button sound = settings.findViewById(R.id.btnCustomAlertSound);
        // Before any choice the button reads Default.
        assertEquals("Default", sound.getText().toString());

        sound.performClick();
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // Once the picker returns a URI the button reads Custom, and saving stores that URI string
        // on the seat.
        assertEquals("Custom", sound.getText().toString());
        settings.findViewById(R.id.btnSave).performClick();
        AppHost.returnResult(dashboard, settings);
        assertEquals(tone.toString(), AppHost.app().getCarSeat(AppHost.SEAT).alertSound);

        settings = openSeatSettings(dashboard, 0);
        assertEquals("Custom", ((Button) settings.findViewById(R.id.btnCustomAlertSound)).getText().toString());
        // Pressing Default and then leaving with Back, without Save, is enough to clear the seat's
        // sound to null.
        settings.findViewById(R.id.btnDefault).performClick();
        settings.onBackPressed();
        AppHost.returnResult(dashboard, settings);
        assertNull(AppHost.app().getCarSeat(AppHost.SEAT).alertSound);
    }
}
