package com.valrotia.carseatmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.parse.ParseReset;
import com.valrotia.carseatmonitor.util.CarSeatApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out: it creates and starts the services that the app
 * started, and hands each service's binder to bindService, as Android would.
 */
public final class AppHost {

    public static CarSeatApp app() {
        return (CarSeatApp) RuntimeEnvironment.getApplication();
    }

    /** Creates every service started so far, registers its binder, then runs its start command. */
    public static List<Service> startServices() {
        idle();
        Application app = app();
        ShadowApplication shadowApp = shadowOf(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        List<Intent> intents = new ArrayList<Intent>();
        List<Service> services = new ArrayList<Service>();
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            Class<? extends Service> type = serviceClass(intent);
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(app, type), new ComponentName(app, type), service.onBind(intent));
            intents.add(intent);
            services.add(service);
        }
        for (int i = 0; i < services.size(); i++) {
            services.get(i).onStartCommand(intents.get(i), 0, 1);
        }
        idle();
        return services;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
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

    /** Ends the loops of the connection server and the timer through their own conditions. */
    public static void stop() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.disable();
        }
        if (RuntimeEnvironment.getApplication() instanceof CarSeatApp) {
            for (CarSeat seat : app().getCarSeats().values()) {
                seat.setBluetoothState(CarSeat.BLUETOOTH_DISCONNECTED);
            }
        }
        ParseReset.reset();
    }
}
