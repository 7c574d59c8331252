/*
 * Test harness that drives the app the way the system would. It starts the services the app
 * queued, bonds and connects seat devices, feeds bytes over shadow Bluetooth sockets and
 * re-creates the application over the same stored data. Its state is static: startServices or
 * startDashboard must come first, because links, link and send read bluetoothService, and stop
 * must run after every test. Work posted to the main looper runs only when idle or await drives
 * it.
 */
package com.valrotia.carseatmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.ListView;

import com.parse.ParseReset;
import com.teldatec.bluetooth.CFSBluetoothConnection;
import com.valrotia.carseatmonitor.service.CarSeatService;
import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it creates and starts the services that the app
 * started, and hands each service's binder to bindService, as Android would.
 */
public final class AppHost {
    /**
     * Address that tests use for their seat device.
     */
    public static final String SEAT = "00:11:22:AA:BB:CC";
    /** This run's phone: the Parse server keeps what earlier runs registered. */
    private static final String ANDROID_ID = Long.toHexString(System.currentTimeMillis());

    /**
     * Set by startServices from each component class; any service that is not CarSeatService is
     * taken to be the Bluetooth one.
     */
    public static Service carSeatService;
    public static Service bluetoothService;

    public static CarSeatApp app() {
        return (CarSeatApp) RuntimeEnvironment.getApplication();
    }

    /** Creates every service started so far, registers its binder, then runs its start command. */
    public static List<Service> startServices() {
        idle();
        Application app = app();
        ShadowApplication shadowApp = shadowOf(app);
        // Written before any service is created, so code that reads ANDROID_ID during creation
        // sees this run's value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        List<Intent> intents = new ArrayList<Intent>();
        List<Service> services = new ArrayList<Service>();
        // Drains the queue of started-service intents, so a service started by another's create
        // during this loop is also picked up.
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            Class<? extends Service> type = serviceClass(intent);
            Service service = Robolectric.buildService(type, intent).create().get();
            // Registers each binder before any onStartCommand runs, so a service that binds to
            // another during its start gets a connection.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, type), new ComponentName(app, type), service.onBind(intent));
            intents.add(intent);
            services.add(service);
            if (type == CarSeatService.class) {
                carSeatService = service;
            } else {
                bluetoothService = service;
            }
        }
        // Start commands run only after every service has been created and bound, in the order the
        // intents were queued.
        for (int i = 0; i < services.size(); i++) {
            services.get(i).onStartCommand(intents.get(i), 0, 1);
        }
        idle();
        return services;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The intent must name its component explicitly; an implicit intent has none and fails
            // here.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The program's start: its services, then the launcher activity. */
    public static ActivityController<DashboardActivity> startDashboard() {
        startServices();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<DashboardActivity> dashboard =
                Robolectric.buildActivity(DashboardActivity.class, launch).setup();
        idle();
        return dashboard;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for what the service threads do, running the main looper meanwhile. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows five seconds, polling every 10 ms and idling the main looper before each check.
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle();
        }
    }

    /** Opens the next started activity of the given type, as Android would show it. */
    public static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(type.getSimpleName(), () -> {
            // Consumes started-activity intents until one matches, so other activities started in
            // the meantime are dropped.
            for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        T activity = Robolectric.buildActivity(type, parcelled(found[0])).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void returnResult(Activity caller, Activity callee) {
        Intent result = shadowOf(callee).getResultIntent();
        // Passes back the callee's own intent as the request, along with a parcelled copy of its
        // result, or null.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                result == null ? null : parcelled(result));
        idle();
    }

    /** Intents between activities cross a Parcel on Android, so their extras arrive as copies. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // This class loader lets CarSeat parcelables among the extras be read back.
            copy.setExtrasClassLoader(CarSeat.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** A car seat bonded in the Bluetooth settings, as the system announces it. */
    public static BluetoothDevice bond(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set holds only this device, replacing any earlier bond.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
        return device;
    }

    /** A long press on the seat's row connects it. */
    public static CarSeat connect(DashboardActivity dashboard, int row) throws InterruptedException {
        ListView seats = dashboard.findViewById(R.id.lvSeats);
        // Calls the list's long-click listener directly with a null view, using the row as the id
        // as well.
        seats.getOnItemLongClickListener().onItemLongClick(seats, null, row, row);
        CarSeat seat = (CarSeat) seats.getAdapter().getItem(row);
        // Looks the seat up in the app on every check, since the store may hold a replaced
        // instance for that address.
        await("the connection", () -> app().getCarSeat(seat.bluetoothDeviceAddress).isConnected());
        return app().getCarSeat(seat.bluetoothDeviceAddress);
    }

    /** The Bluetooth service's links, by address. */
    @SuppressWarnings("unchecked")
    public static Map<String, CFSBluetoothConnection> links() {
        // Reads the Bluetooth service's private mBtConnections field by name, so renaming that
        // field breaks this.
        return (Map<String, CFSBluetoothConnection>) ReflectionHelpers.getField(bluetoothService, "mBtConnections");
    }

    /** The seat's end of the RFCOMM link that the Bluetooth service holds for this address. */
    public static BluetoothSocket link(String address) {
        return links().get(address).getBtSocket();
    }

    private static final Map<String, ExecutorService> seats = new HashMap<String, ExecutorService>();

    /** The seat, on a thread of its own, sends these bytes over its link. */
    public static void send(String address, String data) throws Exception {
        PipedOutputStream feeder = shadowOf(link(address)).getInputStreamFeeder();
        // One writer thread per address keeps each seat's bytes in order; get() waits until the
        // write has finished.
        seats.computeIfAbsent(address, a -> Executors.newSingleThreadExecutor())
                .submit(() -> { feeder.write(data.getBytes()); feeder.flush(); return null; }).get();
        InputStream phoneSide = link(address).getInputStream();
        // Returns once the phone side has drained the bytes, or once the stream throws, which also
        // counts as done.
        await("the phone to read", () -> {
            try {
                return phoneSide.available() == 0;
            } catch (IOException e) {
                return true;
            }
        });
    }

    /** The seat goes away: its end of the link breaks. */
    public static void seatGone(String address) {
        // Only a seat that has sent data has an executor here to remove.
        seats.remove(address).shutdown();
    }

    /** A new start of the app's process: a new CarSeatApp over the same stored data. */
    public static CarSeatApp createAppAgain() {
        // Parse must be reset before onCreate calls Parse.initialize a second time in this JVM.
        ParseReset.reset();
        CarSeatApp again = new CarSeatApp();
        // Application.attach gives the new instance the existing base context, so it reads the
        // same preference files.
        ReflectionHelpers.callInstanceMethod(Application.class, again, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
        again.onCreate();
        return again;
    }

    /** Records the server socket that the connection server listens on, for the seat to connect to. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Volatile because the test thread polls it while another thread may set it.
         */
        public static volatile BluetoothServerSocket serverSocket;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            return serverSocket;
        }

        /** As on Android, a scan starts only while Bluetooth is on. */
        @Implementation
        @Override
        protected boolean startDiscovery() {
            // Short-circuits, so the base scan never starts while the adapter is off.
            return isEnabled() && super.startDiscovery();
        }
    }

    /** The seat opens the link to the phone (needs @Config(shadows = ListeningAdapter.class)). */
    public static void connectFromSeat(BluetoothDevice seat) throws InterruptedException {
        // Waits until the service has opened its listening socket, then has the shadow socket
        // accept the seat.
        await("the connection server", () -> ListeningAdapter.serverSocket != null);
        shadowOf(ListeningAdapter.serverSocket).deviceConnected(seat);
    }

    /** Ends the loops of the connection server and the timer through their own conditions. */
    public static void stop() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Disabling the adapter is what makes the server thread leave its loop; join waits at
            // most three seconds and does not fail if the thread is still running.
            adapter.disable();
        }
        ListeningAdapter.serverSocket = null;
        // The server thread is read from the private mConnectionServer field and is skipped when
        // no Bluetooth service was started.
        Thread server = bluetoothService == null ? null : (Thread) ReflectionHelpers.getField(bluetoothService, "mConnectionServer");
        if (server != null) {
            server.join(3000);
        }
        for (ExecutorService seat : seats.values()) {
            seat.shutdown();
        }
        seats.clear();
        carSeatService = null;
        bluetoothService = null;
        // The next test is a new process, where no seat has been counted as connected.
        ReflectionHelpers.setStaticField(CarSeatService.class, "mCarsConnected", 0);
        // Every stored seat is marked disconnected so that the seats agree with the counter zeroed
        // above.
        for (CarSeat seat : app().getCarSeats().values()) {
            seat.setBluetoothState(CarSeat.BLUETOOTH_DISCONNECTED);
        }
        // Leaves Parse ready to be initialized again by the next application.
        ParseReset.reset();
    }
}
