/*
 * Robolectric tests for the alert screen and for CSLogging. The alert test stores a 40x40 picture
 * in CarSeatApp's image directory and opens IgnoreDialogActivity with the extras an alert carries.
 * It checks the message, picture and vibration, then closes the screen through the CLOSE_ACTION
 * broadcast. A second alert with no picture must show the default icon and close on its button.
 * The logging test calls each logMessage form and reads the captured log by tag.
 */
package com.valrotia.carseatmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrotia.carseatmonitor.service.CSLogging;
import com.valrotia.carseatmonitor.service.CarSeatService;
import com.valrotia.carseatmonitor.util.CarSeatApp;
import com.valrotia.iAlert.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertDialogTest {

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** The extras CarSeatService.showAlertDialog gives a seat's alert. */
    private static IgnoreDialogActivity showAlert(String pictureFile) {
        Intent intent = new Intent(AppHost.app(), IgnoreDialogActivity.class)
                .putExtra(CarSeatService.ALERT_TYPE, CarSeatService.ALERT_CHILD_OUT_OF_SEAT)
                .putExtra(CarSeatService.NUMBER_CIS_ALERTS, 0)
                .putExtra("alert_message", "Emma is out of their seat!")
                .putExtra("sound_file", "content://media/internal/audio/media/7")
                .putExtra("vibrate_enable", true);
        if (pictureFile != null) {
            intent.putExtra("picture_file", pictureFile);
        }
        // setup runs create, start and resume, so onCreate has registered the close receiver and
        // started the vibration before any assertion.
        return Robolectric.buildActivity(IgnoreDialogActivity.class, intent).setup().get();
    }

    @Test
    public void anAlertShowsItsSeatAndClosesOnCloseActionOrDismiss() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The image directory has been set by CarSeatApp.onCreate, which has already run for the
        // test application.
        AppHost.app().storeBitmapToFile(picture, "seat.jpg", CarSeatApp.DIR_STORAGE_IMAGE);
        IgnoreDialogActivity alert = showAlert(CarSeatApp.DIR_STORAGE_IMAGE + "/seat.jpg");

        assertEquals("Emma is out of their seat!", ((TextView) alert.findViewById(R.id.textView1)).getText().toString());
        ImageView image = alert.findViewById(R.id.imageView1);
        // A width of 40 shows that the stored file was decoded and displayed, not the default
        // icon.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        Vibrator vibrator = (Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        alert.sendBroadcast(new Intent("com.valrotia.carseatmonitor.CLOSE_ACTION"));
        // The broadcast is delivered on the main looper, so the looper must be idled before
        // dismiss has run.
        AppHost.idle();
        assertTrue(alert.isFinishing());

        IgnoreDialogActivity withoutPicture = showAlert(null);
        ImageView defaultImage = withoutPicture.findViewById(R.id.imageView1);
        assertEquals(R.drawable.car_seat_default_icon, shadowOf(defaultImage.getDrawable()).getCreatedFromResId());
        // Opening the screen alone must not finish it; only the button press below does.
        assertFalse(withoutPicture.isFinishing());
        withoutPicture.findViewById(R.id.btnDismiss).performClick();
        assertTrue(withoutPicture.isFinishing());
    }

    @Test
    public void everyLogFormWritesItsLevelAndMessage() {
        ShadowLog.clear();
        CSLogging.logMessage("plain");
        CSLogging.logMessage("Tag", "tagged");
        CSLogging.logMessage("Tag", "warned", Log.WARN);
        CSLogging.logMessage("Tag", "failed", new IllegalStateException("boom"));
        CSLogging.logMessage("Tag", "asserted", null, Log.ASSERT);

        List<ShadowLog.LogItem> plain = ShadowLog.getLogsForTag("CarSeatMonitor");
        assertEquals(1, plain.size());
        assertEquals(Log.DEBUG, plain.get(0).type);
        // Each message is stored with a trailing newline, and the one-argument form logs under the
        // default tag at debug level.
        assertEquals("plain\n", plain.get(0).msg);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tag");
        // Three entries are expected: the assert-level call with a null exception must leave
        // nothing under this tag.
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals("tagged\n", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        // When an exception is passed, the entry is logged at error level, and its text holds the
        // message, the exception's message and the stack trace.
        assertEquals(Log.ERROR, logs.get(2).type);
        assertTrue(logs.get(2).msg.startsWith("failed\nboom\njava.lang.IllegalStateException: boom"));
        assertTrue(logs.get(2).msg.contains("at com.valrotia.carseatmonitor.AlertDialogTest"));
    }
}
