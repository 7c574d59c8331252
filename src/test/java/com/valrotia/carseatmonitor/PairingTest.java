/*
 * Drives the dashboard through adding a seat under Robolectric. A tap on the last list row opens
 * the system Bluetooth settings, and the test bonds a device through AppHost while that screen is
 * open. Handing back the settings result then lets the dashboard pick up the seat and open the
 * registration screen. setUp turns the adapter on and starts the dashboard before each test, and
 * tearDown stops AppHost after it, so every test begins with a seat list holding only the add row.
 * The registration test also reaches the Parse server and checks what was stored there.
 */
package com.valrotia.carseatmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.valrotia.iAlert.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ListeningAdapter.class)
public class PairingTest {
    private DashboardActivity dashboard;
    /**
     * List of seat rows whose last adapter item is the add row, so counts include it: 1 means no
     * seats, 2 means one seat.
     */
    private ListView seats;

    @Before
    public void setUp() {
        BluetoothAdapter.getDefaultAdapter().enable();
        dashboard = AppHost.startDashboard().get();
        seats = dashboard.findViewById(R.id.lvSeats);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** Taps the add row: discovery starts and the Bluetooth settings open. */
    private Intent openBluetoothSettings() {
        // The add row sits at the last position, count minus one, which is position 0 when there
        // are no seats.
        seats.performItemClick(null, seats.getAdapter().getCount() - 1, 0);
        Intent settings = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        return settings;
    }

    private RegistrationActivity pair() throws Exception {
        Intent bluetoothSettings = openBluetoothSettings();
        // The bond is made before the settings result is delivered, so the device already exists
        // when the dashboard reacts to coming back.
        AppHost.bond(AppHost.SEAT, "ValroTia 1");
        // RESULT_CANCELED is delivered here, so the pairing flow must go on without an OK result
        // from the settings screen.
        shadowOf(dashboard).receiveResult(bluetoothSettings, Activity.RESULT_CANCELED, null);
        return AppHost.open(RegistrationActivity.class);
    }

    @Test
    public void aBondedSeatIsConnectedListedAndSentToRegistration() throws Exception {
        RegistrationActivity registration = pair();

        assertEquals(AppHost.SEAT, registration.mCarSeat.bluetoothDeviceAddress);
        AppHost.await("the connection", () -> AppHost.app().getCarSeat(AppHost.SEAT).isConnected());
        assertTrue(AppHost.link(AppHost.SEAT).isConnected());
        // The row shows up only after the connection, so the count of 2 (seat plus add row) is
        // awaited instead of asserted at once.
        AppHost.await("the seat's row", () -> seats.getAdapter().getCount() == 2);
        assertEquals("ValroTia 1", ((CarSeat) seats.getAdapter().getItem(0)).name);
    }

    @Test
    public void discoveryWithoutSeatsSaysNoneWereFoundOnceItsOwnScanEnds() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is already running when the add row is tapped, so the first finished broadcast
        // below arrives while the adapter still reports discovery and must not raise the dialog.
        adapter.startDiscovery();
        openBluetoothSettings();
        dashboard.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once discovery is cancelled, the next finished broadcast belongs to a scan that really
        // ended, and with no seat found it brings up the dialog.
        adapter.cancelDiscovery();
        dashboard.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppHost.idle();

        assertEquals("No Car Seats Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void withBluetoothOffTheAddRowOpensTheSettingsEachTime() {
        // With the adapter off the add row still opens the settings, and the second call checks
        // that a repeated tap is not swallowed.
        BluetoothAdapter.getDefaultAdapter().disable();
        openBluetoothSettings();
        openBluetoothSettings();
    }

    @Test
    public void aSeatThatAlreadyHoldsAChildIsRemovedWithAWarning() throws Exception {
        Intent bluetoothSettings = openBluetoothSettings();
        // The seat connects on its own and reports a child before the settings result arrives, so
        // the dashboard already sees an occupied seat when it handles the new bond.
        AppHost.connectFromSeat(AppHost.bond(AppHost.SEAT, "ValroTia 1"));
        AppHost.await("the link", () -> AppHost.app().getCarSeat(AppHost.SEAT).isConnected());
        AppHost.send(AppHost.SEAT, "(3 0 0 0 900 900 500 425 506 480 0 2 )");
        AppHost.await("the child", () -> AppHost.app().getCarSeat(AppHost.SEAT).isChildInSeat());

        shadowOf(dashboard).receiveResult(bluetoothSettings, Activity.RESULT_CANCELED, null);

        assertEquals("Please make sure the child is out of the seat when adding the seat for the first time",
                ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.app().getCarSeat(AppHost.SEAT));
        // Only the add row is left after the occupied seat is dropped.
        assertEquals(1, seats.getAdapter().getCount());
    }

    private static void fill(Activity screen, String name, String zip, String mobile, String email) {
        ((EditText) screen.findViewById(R.id.edName)).setText(name);
        ((EditText) screen.findViewById(R.id.edZip)).setText(zip);
        ((EditText) screen.findViewById(R.id.edMobile)).setText(mobile);
        ((EditText) screen.findViewById(R.id.edEmail)).setText(email);
        screen.findViewById(R.id.btnSendRegistration).performClick();
    }

    @Test
    public void registrationRefusesBadEntriesUploadsChangesOnceAndKeepsTheSeatConnected() throws Exception {
        RegistrationActivity registration = pair();

        // Each call makes exactly one field invalid, in the order the screen checks them, so each
        // toast names that field: a 2-letter name, a 3-digit zip, a 6-digit number, then an email
        // with no domain.
        fill(registration, "Jo", "12345", "5551234567", "jane@example.com");
        assertEquals("Please Enter a Valid Name (Must be at least 5 characters)", ShadowToast.getTextOfLatestToast());
        fill(registration, "Jane Doe", "123", "5551234567", "jane@example.com");
        assertEquals("Please Enter a Valid Zip Code", ShadowToast.getTextOfLatestToast());
        fill(registration, "Jane Doe", "12345", "555123", "jane@example.com");
        assertEquals("Please Enter a Valid Phone Number (Must be at least 10 characters)", ShadowToast.getTextOfLatestToast());
        fill(registration, "Jane Doe", "12345", "5551234567", "jane@");
        assertEquals("Please Enter a Valid Email Address", ShadowToast.getTextOfLatestToast());
        ((EditText) registration.findViewById(R.id.edChildBD)).setText("13/01/2015");
        // The birthday "13/01/2015" set just above is refused here, while "3/7/2015" further down
        // is accepted.
        fill(registration, "Jane Doe", "12345", "5551234567", "jane@example.com");
        assertEquals("Please Enter a Valid Birthday", ShadowToast.getTextOfLatestToast());
        ((EditText) registration.findViewById(R.id.edChildBD)).setText("3/7/2015");
        ((EditText) registration.findViewById(R.id.edChildName)).setText("Emma Doe");
        // A fresh email on every run keeps the server query from matching rows stored by earlier
        // runs.
        String email = "jane" + System.currentTimeMillis() + "@example.com";
        // A number written with brackets and a dash passes and is stored exactly as typed, as the
        // mobile assertion below shows.
        fill(registration, "Jane Doe", "12345", "(555)123-4567", email);

        // The screen finishes at once while the upload completes later, which is why the saved
        // toast is awaited.
        assertTrue(registration.isFinishing());
        AppHost.await("the saved toast", () -> "Registration Info Saved to Database".equals(ShadowToast.getTextOfLatestToast()));
        ParseObject uploaded = uploads(email, 1).get(0);
        assertEquals("Jane Doe", uploaded.getString("name"));
        assertEquals("(555)123-4567", uploaded.getString("mobile"));
        assertEquals("12345", uploaded.getString("zip"));
        assertEquals("Emma Doe", uploaded.getString("babyName"));
        assertEquals("3/7/2015", uploaded.getString("birthdate"));
        assertEquals("ValroTia 1", uploaded.getString("carSeatID"));
        assertEquals("android", uploaded.getString("platform"));

        // Reopened through the seat settings, the registration screen must show what was saved for
        // this seat.
        AppHost.returnResult(dashboard, registration);
        CarSeatSettingsActivity settings = AppHost.open(CarSeatSettingsActivity.class);
        assertEquals("ValroTia 1", ((EditText) settings.findViewById(R.id.etCustomName)).getText().toString());
        settings.findViewById(R.id.btnRegister).performClick();
        RegistrationActivity again = AppHost.open(RegistrationActivity.class);
        assertEquals("Jane Doe", ((EditText) again.findViewById(R.id.edName)).getText().toString());
        assertEquals("3/7/2015", ((EditText) again.findViewById(R.id.edChildBD)).getText().toString());
        again.findViewById(R.id.btnSendRegistration).performClick();
        // uploads returns as soon as one row exists, so it cannot see a second row arriving late;
        // the pause gives an unwanted upload of the unchanged form time to appear before the count
        // of 1 is checked.
        Thread.sleep(2000);
        assertEquals(1, uploads(email, 1).size());
        AppHost.returnResult(settings, again);

        settings.findViewById(R.id.btnRegister).performClick();
        again = AppHost.open(RegistrationActivity.class);
        ((EditText) again.findViewById(R.id.edZip)).setText("54321");
        // The toast count is taken before the click, so the await below waits for a toast newer
        // than any earlier one.
        int toasts = ShadowToast.shownToastCount();
        again.findViewById(R.id.btnSendRegistration).performClick();
        AppHost.await("the saved change", () -> ShadowToast.shownToastCount() > toasts);
        // Changing only the zip must update the same server row, so there is still exactly one
        // row, now holding 54321.
        List<ParseObject> updated = uploads(email, 1);
        assertEquals(1, updated.size());
        assertEquals("54321", updated.get(0).getString("zip"));
        AppHost.returnResult(settings, again);
        settings.findViewById(R.id.btnSave).performClick();
        AppHost.returnResult(dashboard, settings);
        // Going through registration and the seat settings must leave the link up, which the frame
        // then shown on the row confirms.
        assertTrue(AppHost.app().getCarSeat(AppHost.SEAT).isConnected());
        AppHost.send(AppHost.SEAT, "(3 0 0 0 900 900 500 425 506 480 0 2 )");
        AppHost.await("the seat's frame on its row", () -> "Child In Seat".equals(((TextView)
                seats.getAdapter().getView(0, null, seats).findViewById(R.id.tvChildState)).getText().toString()));
    }

    /** The CarSeat objects on the Parse server with this email, once at least this many are there. */
    private static List<ParseObject> uploads(String email, int atLeast) throws Exception {
        // Polls every 100 ms for at most 10 seconds and returns as soon as the count reaches
        // atLeast, so it proves presence but never absence; the final assertion fails the test on
        // timeout.
        long end = System.currentTimeMillis() + 10000;
        List<ParseObject> found = ParseQuery.getQuery("CarSeat").whereEqualTo("email", email).find();
        while (found.size() < atLeast && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            found = ParseQuery.getQuery("CarSeat").whereEqualTo("email", email).find();
        }
        assertTrue("uploaded to the Parse server", found.size() >= atLeast);
        return found;
    }
}
