/*
 * Turns Bluetooth on and starts the app through AppHost as its launcher would. It then walks the
 * dashboard's view tree, printing every non-empty visible text, and draws the root view into a
 * PNG; AppHost.stop runs afterwards to end the started threads.
 */
package com.valrotia.carseatmonitor;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn test -Dtest=AppStart): runs the app from its launcher on a phone with
 * Bluetooth on, prints the dashboard's visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        DashboardActivity dashboard = AppHost.startDashboard().get();
        View root = dashboard.getWindow().getDecorView();
        printTexts(root);
        // Relies on the decor view having a laid-out, non-zero size, since createBitmap throws on
        // zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so none of the texts under it are
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
