/*
 * Exercises the two app services and the seat link end to end. connect() bonds a device, starts
 * the dashboard and connects row 0, then AppHost.send feeds text frames into the seat's link. The
 * tests check what the services make of those frames on the dashboard, the seat settings, dialogs
 * and notifications. Frames are bracketed lists of numbers whose values are picked to reach a
 * state, such as a moving car or a low battery. Some tests push timestamps back through setters or
 * reflection instead of waiting out real intervals, and tearDown stops AppHost so each test starts
 * fresh.
 */
package com.valrotia.carseatmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldatec.bluetooth.CFSBluetoothConnection;
import com.valrotia.carseatmonitor.service.CarSeatService;
import com.valrotia.iAlert.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ListeningAdapter.class)
public class SeatServicesTest {
    private static final String SEAT = AppHost.SEAT;
    /** Stopped, child in the seat, 68% battery, 80 F, tilted 30 degrees. */
    private static final String CHILD_IN_STOPPED_CAR = "(3 0 0 0 900 900 500 425 506 480 0 2 )";
    /**
     * Differs from CHILD_IN_STOPPED_CAR only in its first and third values; it serves as the empty
     * seat that ends the buckle reminder and triggers the auto disconnect.
     */
    private static final String EMPTY_SEAT_IN_STOPPED_CAR = "(2 0 1 0 900 900 500 425 506 480 0 2 )";

    private DashboardActivity dashboard;

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** A paired seat, connected by a long press on its row. */
    private CarSeat connect() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        AppHost.bond(SEAT, "ValroTia 1");
        dashboard = AppHost.startDashboard().get();
        // Row 0 is the only seat row, since exactly one device is bonded.
        return AppHost.connect(dashboard, 0);
    }

    private static Intent nextAlert() throws Exception {
        // Every alert here is shown by IgnoreDialogActivity, and its intent carries the message
        // and type the tests read.
        return AppHost.open(IgnoreDialogActivity.class).getIntent();
    }

    @Test
    public void bootStartsBothServicesWithTheNotificationAndTheirBinding() {
        AppHost.idle();
        // The loop body is empty on purpose: it drains the services already started by the app's
        // own launch, so they cannot be mistaken for the ones the boot broadcast asks for.
        while (shadowOf(AppHost.app()).getNextStartedService() != null) {
            // the services the app's own start asked for
        }
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.startServices();

        assertNotNull(AppHost.carSeatService);
        assertNotNull(AppHost.bluetoothService);
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification is posted under id 1 and must carry FLAG_ONGOING_EVENT.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Exactly one client must be registered with the Bluetooth service after boot; a duplicate
        // registration would make this 2.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(AppHost.bluetoothService, "mClients")).size());
    }

    @Test
    public void aLongPressConnectsTheSeatAndALostLinkDisconnectsIt() throws Exception {
        CarSeat seat = connect();
        assertTrue(AppHost.link(SEAT).isConnected());
        // This frame sets the car moving, which shows that data flows before the link is cut.
        AppHost.send(SEAT, "(2 1 1 0 900 900 500 425 506 480 0 2 )");
        AppHost.await("the data", seat::isCarMoving);

        AppHost.seatGone(SEAT);
        AppHost.await("the disconnection", () -> !seat.isConnected());
        ListView seats = dashboard.findViewById(R.id.lvSeats);
        TextView state = seats.getAdapter().getView(0, null, seats).findViewById(R.id.tvChildState);
        // The row is rebuilt through getView, so its text comes from the seat's current state and
        // not from a view drawn earlier.
        assertEquals("Disconnected", state.getText().toString());
    }

    @Test
    public void aBondedSeatThatCallsInIsAcceptedAndConnected() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        AppHost.startServices();

        AppHost.connectFromSeat(AppHost.bond(SEAT, "ValroTia 1"));

        AppHost.await("the connection", () -> AppHost.app().getCarSeat(SEAT).isConnected());
        AppHost.send(SEAT, CHILD_IN_STOPPED_CAR);
        AppHost.await("the data", () -> AppHost.app().getCarSeat(SEAT).isChildInSeat());
    }

    @Test
    public void framesSplitAcrossReadsReachTheDashboardAndTheSeatSettings() throws Exception {
        connect();
        ListView seats = dashboard.findViewById(R.id.lvSeats);
        seats.performItemClick(null, 0, 0);
        CarSeatSettingsActivity settings = AppHost.open(CarSeatSettingsActivity.class);

        // The cut at index 14 falls inside a number: the first read carries "noise(3 0 0 0 900 9"
        // and the second the rest. The reader must drop the leading noise and hold the partial
        // frame until its closing bracket arrives.
        AppHost.send(SEAT, "noise" + CHILD_IN_STOPPED_CAR.substring(0, 14));
        AppHost.send(SEAT, CHILD_IN_STOPPED_CAR.substring(14));

        TextView degrees = settings.findViewById(R.id.tvDegrees);
        // The settings screen shows the orientation rounded to whole degrees with the degree sign.
        AppHost.await("the orientation", () -> degrees.getText().toString().equals("30\u00B0"));
        assertEquals("Zone 2", ((TextView) settings.findViewById(R.id.tvZone)).getText().toString());
        View row = seats.getAdapter().getView(0, null, seats);
        assertEquals("Child In Seat", ((TextView) row.findViewById(R.id.tvChildState)).getText().toString());
        assertEquals("80", ((TextView) row.findViewById(R.id.tvTemp)).getText().toString());
        assertEquals("68%", ((TextView) row.findViewById(R.id.batteryLevel)).getText().toString());
        // Resource ids are compared because the header shows its state only through which
        // background drawable was set.
        assertEquals(R.drawable.dash_status_item_orange,
                shadowOf(((ImageView) dashboard.findViewById(R.id.ivDashCarBackground)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dash_status_item_green,
                shadowOf(((ImageView) dashboard.findViewById(R.id.ivDashTempBackground)).getDrawable()).getCreatedFromResId());

        // With the second value at 1 the car counts as moving, and the vehicle status text must
        // follow.
        AppHost.send(SEAT, "(3 1 0 0 900 900 500 425 506 480 0 2 )");
        TextView vehicle = dashboard.findViewById(R.id.tvVehicleStatus);
        AppHost.await("the moving car", () -> vehicle.getText().toString().equals("Car is Moving"));
    }

    @Test
    public void aFrameAfterNoiseAndBeforeTheNextFramesStartIsReadWhole() throws Exception {
        CarSeat seat = connect();
        // One chunk holds noise, a full frame without a trailing space, and the bracket that opens
        // the next frame; the next chunk must be joined to that bracket rather than thrown away.
        AppHost.send(SEAT, "noise(3 1 0 0 900 900 500 425 506 480 0 2)(");
        AppHost.await("the frame", seat::isCarMoving);
        // The frame's last value, 2, lands at DATA_CARSEAT_REV.
        assertEquals(2, seat.getDataFromCarSeat()[CarSeat.DATA_CARSEAT_REV]);

        AppHost.send(SEAT, "6 1 1 0 900 900 500 425 506 480 0 2)");
        AppHost.await("the frame begun in the chunk before", () -> seat.getCarSeatState() == 6);
    }

    @Test
    public void aSeatAt25PercentShowsTheHalfBatteryOnYellow() throws Exception {
        connect();
        // Only the two battery values differ from the moving frame; 852 is the reading this test
        // expects to show as 25 percent.
        AppHost.send(SEAT, "(3 1 0 0 852 852 500 425 506 480 0 2 )");
        ImageView background = dashboard.findViewById(R.id.ivDashBatteryBackground);
        AppHost.await("the header", () -> shadowOf(background.getDrawable()).getCreatedFromResId() == R.drawable.dash_status_item_yellow);
        assertEquals(R.drawable.icon_dash_battery_half_black,
                shadowOf(((ImageView) dashboard.findViewById(R.id.ivDashBattery)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anEmptySeatInAStoppedCarIsUnlinkedAfterTenSecondsAndLinkedAgainWithItsTimer() throws Exception {
        CarSeat seat = connect();
        PipedOutputStream seatSide = shadowOf(AppHost.link(SEAT)).getInputStreamFeeder();
        // Setting the auto-disconnect start 11 s in the past puts it over the ten-second limit, so
        // the first empty-seat frame ends the link without a real wait.
        ReflectionHelpers.setField(AppHost.carSeatService, "initAutoDisconnect", System.currentTimeMillis() - 11000);
        AppHost.send(SEAT, EMPTY_SEAT_IN_STOPPED_CAR);
        AppHost.await("the disconnection", () -> !seat.isConnected());
        // A second frame gives a read still blocked on the link something to return, so its loop
        // can see the closed link and end; if the loop already ended, the pipe throws, which is
        // expected.
        try {
            seatSide.write(EMPTY_SEAT_IN_STOPPED_CAR.getBytes());
            seatSide.flush();
        } catch (IOException readerGone) {
            // the phone had already left its read loop
        }
        // The link map loses the address only once the read loop is done.
        AppHost.await("the link to close", () -> !AppHost.links().containsKey(SEAT));

        // Earlier broadcasts are cleared, so a timer tick found below must come from the
        // reconnected seat.
        shadowOf(AppHost.app()).clearBroadcastIntents();
        // The device shadow's static socket is cleared, so the second connect starts without the
        // socket of the closed link.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        AppHost.connect(dashboard, 0);
        AppHost.await("the timer", () -> shadowOf(AppHost.app()).getBroadcastIntents().stream()
                .anyMatch(i -> CarSeatService.TIMER_TICK_ACTION.equals(i.getAction())));
    }

    @Test
    public void theBluetoothServiceEndsItsThreadsBeforeItIsDestroyed() throws Exception {
        connect();
        Thread server = ReflectionHelpers.getField(AppHost.bluetoothService, "mConnectionServer");
        CFSBluetoothConnection link = AppHost.links().get(SEAT);
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on the service threads would otherwise go unseen, so the handler collects them;
        // it is restored in finally so later tests get the old one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AppHost.bluetoothService.onDestroy();
            // Each join is capped at 2 s so a thread that never ends cannot hang the test; the
            // isAlive checks then fail it.
            server.join(2000);
            link.getBtStreamWatcherThread().join(2000);
            assertFalse(server.isAlive());
            assertFalse(link.getBtStreamWatcherThread().isAlive());
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aTemperatureWarningWaitsForTheInterval() {
        CarSeat seat = new CarSeat();
        // With a 5-minute interval the first warning is allowed and an immediate second one is
        // not; moving the last warning 6 minutes back allows it again.
        assertTrue(seat.canShowTemperatureWarning(5 * 60 * 1000));
        assertFalse(seat.canShowTemperatureWarning(5 * 60 * 1000));
        seat.setTempWarningTime(System.currentTimeMillis() - 6 * 60 * 1000);
        assertTrue(seat.canShowTemperatureWarning(5 * 60 * 1000));
    }

    @Test
    public void aChildSittingDownInAStoppedCarGetsTheBuckleReminderUntilOut() throws Exception {
        connect();
        AppHost.send(SEAT, CHILD_IN_STOPPED_CAR);
        // The reminder opens for a child in a stopped car, and the empty-seat frame must finish
        // it.
        BuckleDialogActivity buckle = AppHost.open(BuckleDialogActivity.class);

        AppHost.send(SEAT, "(2 0 1 0 900 900 500 425 506 480 0 2 )");
        AppHost.await("the reminder to close", buckle::isFinishing);
    }

    @Test
    public void aChildOutOfTheSeatWhileMovingRaisesTheAlertUntilBack() throws Exception {
        connect();
        CarSeat seat = AppHost.app().getCarSeat(SEAT);
        AppHost.send(SEAT, "(3 1 0 0 900 900 500 425 506 480 0 2 )");
        // The car is first seen moving, the condition under which the out-of-seat frame raises
        // this alert.
        AppHost.await("the moving car", seat::isCarMoving);
        AppHost.send(SEAT, "(6 1 1 0 900 900 500 425 506 480 0 2 )");
        IgnoreDialogActivity alert = AppHost.open(IgnoreDialogActivity.class);
        assertEquals("ValroTia 1 is out of their seat!", alert.getIntent().getStringExtra("alert_message"));
        assertEquals(CarSeatService.ALERT_CHILD_OUT_OF_SEAT, alert.getIntent().getIntExtra(CarSeatService.ALERT_TYPE, -1));

        AppHost.send(SEAT, "(3 1 0 0 900 900 500 425 506 480 0 2 )");
        AppHost.await("the alert to close", alert::isFinishing);
    }

    @Test
    public void aChildLeftInTheStoppedCarPastTheIntervalRaisesTheAlert() throws Exception {
        CarSeat seat = connect();
        AppHost.send(SEAT, CHILD_IN_STOPPED_CAR);
        AppHost.await("the child's time in the seat", () -> seat.getChildInSeatTime() != 0);
        // The child-in-seat time is set 2 minutes and 1 second back, so the next frame finds it
        // past the 2-minute interval; the message reports 2 minutes and this is the first such
        // alert.
        seat.setChildInSeatTime(System.currentTimeMillis() - 2 * 60 * 1000 - 1000);

        AppHost.send(SEAT, CHILD_IN_STOPPED_CAR);

        Intent alert = nextAlert();
        assertEquals("ValroTia 1 has been in their seat for 2 minute(s).", alert.getStringExtra("alert_message"));
        assertEquals(1, alert.getIntExtra(CarSeatService.NUMBER_CIS_ALERTS, -1));
    }

    @Test
    public void aLowBatteryRaisesItsAlert() throws Exception {
        connect();
        // Only the battery values change, to 845, which this test expects to be low enough for the
        // battery alert.
        AppHost.send(SEAT, "(3 0 0 0 845 845 500 425 506 480 0 2 )");

        Intent alert = nextAlert();
        assertEquals("ValroTia 1 has a low battery!", alert.getStringExtra("alert_message"));
        assertEquals(CarSeatService.ALERT_LOW_BATTERY, alert.getIntExtra(CarSeatService.ALERT_TYPE, -1));
    }

    @Test
    public void aLinkLostWithAChildInTheSeatRaisesTheAlert() throws Exception {
        CarSeat seat = connect();
        AppHost.send(SEAT, CHILD_IN_STOPPED_CAR);
        AppHost.await("the child", seat::isChildInSeat);

        // Losing the link with a child in the seat must raise the alert and mark the seat
        // disconnected.
        AppHost.seatGone(SEAT);

        Intent alert = nextAlert();
        assertEquals("The CarSeatMonitor has lost connection with a child still in their seat!", alert.getStringExtra("alert_message"));
        assertFalse(seat.isConnected());
    }
}
