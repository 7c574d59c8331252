/*
 * Robolectric tests of the dashboard as started through AppHost. They cover the empty seat list
 * and status tiles, the Bluetooth-off dialog, a device without Bluetooth, exit and restart around
 * the adapter's state changes, and unbinding on destroy. Each test starts the app's services
 * before the activity, and AppHost.stop ends their threads afterwards.
 */
package com.valrotia.carseatmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrotia.iAlert.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void dashboardListsTheAddRowLastWithTilesNotConnected() {
        BluetoothAdapter.getDefaultAdapter().enable();
        DashboardActivity dashboard = AppHost.startDashboard().get();

        ListView seats = dashboard.findViewById(R.id.lvSeats);
        // With no seats stored, the list holds only the add row, whose view type is 1.
        assertEquals(1, seats.getAdapter().getCount());
        assertEquals(1, seats.getAdapter().getItemViewType(0));
        assertEquals(R.drawable.dash_status_item_unknown,
                shadowOf(((ImageView) dashboard.findViewById(R.id.ivDashCarBackground)).getDrawable()).getCreatedFromResId());
        assertEquals("Not Moving", ((TextView) dashboard.findViewById(R.id.tvVehicleStatus)).getText().toString());
    }

    @Test
    public void bluetoothOffOpensTheDialogWhoseYesTurnsItOn() throws Exception {
        // Bluetooth is left off here, and that is what makes the dashboard start the dialog.
        AppHost.startDashboard();

        BluetoothDialogActivity dialog = AppHost.open(BluetoothDialogActivity.class);
        dialog.findViewById(R.id.btnYes).performClick();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void withoutAnAdapterTheQuitDialogShowsAndTheBluetoothServiceStopsCleanly() {
        // This is a static shadow setting, so the finally block restores it for the tests that
        // follow.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            AppHost.startDashboard();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("This device does not support bluetooth and therefore cannot run this app.",
                    shadowOf(dialog).getMessage().toString());
            assertTrue(shadowOf(AppHost.bluetoothService).isStoppedBySelf());
            // Calls onDestroy directly to show that the service tears down without an adapter and
            // without throwing.
            AppHost.bluetoothService.onDestroy();
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }

    /** Android reports each change of the adapter's state. */
    private static void bluetoothIs(int state) {
        // Sends only the broadcast; it does not change the adapter's own state.
        AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppHost.idle();
    }

    @Test
    public void exitRestartsTheDashboardOnceBluetoothIsBackOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        DashboardActivity dashboard = AppHost.startDashboard().get();

        dashboard.findViewById(R.id.exitButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming exit turns the adapter off.
        assertFalse(adapter.isEnabled());
        bluetoothIs(BluetoothAdapter.STATE_OFF);
        // On the OFF report the app turns Bluetooth back on while the dashboard stays open.
        assertTrue(adapter.isEnabled());
        assertFalse(dashboard.isFinishing());
        bluetoothIs(BluetoothAdapter.STATE_ON);

        // Only the ON report finishes the dashboard and starts a new one.
        assertTrue(dashboard.isFinishing());
        Intent restart = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent must be able to build a working dashboard.
        assertNotNull(Robolectric.buildActivity(DashboardActivity.class, restart).setup().get());
    }

    @Test
    public void aLongPressWhileUnboundIsDroppedAndAClosedDashboardUnbinds() {
        BluetoothAdapter.getDefaultAdapter().enable();
        AppHost.bond(AppHost.SEAT, "ValroTia 1");
        ActivityController<DashboardActivity> controller = AppHost.startDashboard();
        // Reads the dashboard's private mConnection field so the test can fake a lost binding and
        // then check the unbind.
        ServiceConnection connection = ReflectionHelpers.getField(controller.get(), "mConnection");

        connection.onServiceDisconnected(null);
        ListView seats = controller.get().findViewById(R.id.lvSeats);
        // Returns true: the long press is consumed while nothing is bound.
        assertTrue(seats.getOnItemLongClickListener().onItemLongClick(seats, null, 0, 0));

        controller.pause().stop().destroy();
        // Destroying the dashboard must unbind the same connection it bound.
        assertTrue(shadowOf(AppHost.app()).getUnboundServiceConnections().contains(connection));
    }
}
