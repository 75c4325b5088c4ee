/*
 * Checks NPPushMessager on a Robolectric device: token registration, local notifications scheduled
 * through AlarmManager, remote pushes delivered as ordered broadcasts, and the dialog shown for a
 * push while the screen is off. call runs an entry point on the device and returns the messages
 * sent to the "Push" receiver. push builds the broadcast a remote push arrives as and settles the
 * device; alarms and onlyNotification read the shadowed system services. Posted notifications are
 * compared through device.notifications(), whose entries read "FFGM: " followed by the message.
 */
package jp.torrevia.neptune.push;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valvirio.android_googleplay.ffgm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;

import jp.torrevia.neptune.Device;
import jp.torrevia.neptune.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Device device;

    private List<String> call(Runnable unityCall) throws Exception {
        device.run(unityCall);
        return device.messages();
    }

    private List<String> token(String senderId) throws Exception {
        // init runs first, setting the receiver and sender id; getDeviceToken then answers through
        // the method named OnToken or OnError.
        call(() -> NPPushMessager.init("Push", senderId, device.activity));
        return call(() -> NPPushMessager.getDeviceToken("OnToken", "OnError", device.activity));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** A push from the push service, as Android delivers it. */
    private void push(String message, String... extras) throws Exception {
        // The RECEIVE action with the package name as category is what a remote push arrives as;
        // title and message are what the notification and dialog show.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(device.app.getPackageName())
                .putExtra("title", "News").putExtra("message", message);
        // Extras come as alternating keys and values, so their count must be even, for example
        // ("img_url", url).
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        device.app.sendOrderedBroadcast(intent, null);
        device.settle(null);
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails unless exactly one notification is posted, then returns it.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void tokenIsRegisteredOnceThenTheStoredOneIsSent() throws Exception {
        device = new Device(false, true);
        List<String> first = token("1234");
        // The token starts with the package name and the sender id joined by colons.
        assertTrue(first.toString(), first.get(0).startsWith("Push.OnToken(com.valvirio.android_googleplay.ffgm:1234:"));
        // A second request sends back the same token the first one stored.
        assertEquals(first, call(() -> NPPushMessager.getDeviceToken("OnToken", "OnError", device.activity)));
    }

    @Test
    public void withoutPlayServicesTheErrorMethodGetsTheReasonAndTheDialogShows() throws Exception {
        device = new Device(false, false);
        // The reason text goes to OnError and a dialog is also shown.
        assertEquals(asList("Push.OnError(No valid Google Play Services APK found.)"), token("1234"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registrationErrorReachesTheErrorMethod() throws Exception {
        device = new Device(false, true);
        // An empty sender id makes registration fail, and OnError gets the exception's toString.
        assertEquals(asList("Push.OnError(java.io.IOException: INVALID_SENDER)"), token(""));
    }

    @Test
    public void localMessageWithRequestCodeFiresAndLeavesTheList() throws Exception {
        device = new Device(false, true);
        long before = System.currentTimeMillis();
        call(() -> NPPushMessager.sendLocalMessageRequestCode(3, "Stamina full", 60, device.activity));
        call(() -> NPPushMessager.sendLocalMessageRequestCode(7, "Event", 600, device.activity));
        // The earliest alarm is the 60-second one, so its trigger time lies between the start time
        // plus 60000 ms and the current time plus 60000 ms.
        long due = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(due >= before + 60000 && due <= System.currentTimeMillis() + 60000);
        // Messages sent with a request code are listed by code in a comma-joined string, compared
        // as a set so the order does not matter.
        assertEquals(new HashSet<>(asList("3", "7")),
                new HashSet<>(asList(NPPushMessager.getRegisterNotification(device.activity).split(","))));

        // After 61 seconds only the first alarm has fired, so code 3 leaves the list and 7 stays.
        device.waitSeconds(61);
        assertEquals(asList("FFGM: Stamina full"), device.notifications());
        // The vibration pattern is six steps of 100 ms.
        assertArrayEquals(new long[] {100, 100, 100, 100, 100, 100}, onlyNotification().vibrate);
        assertEquals("7", NPPushMessager.getRegisterNotification(device.activity));
    }

    @Test
    public void oneShotAndRepeatingLocalMessages() throws Exception {
        device = new Device(false, true);
        call(() -> NPPushMessager.sendLocalMessage("Once", 30, device.activity));
        // The overload with a leading int schedules a repeating alarm, which the last assertion
        // expects to repeat every hour.
        call(() -> NPPushMessager.sendLocalMessage(2, "Hourly", 30, device.activity));
        assertEquals(2, alarms().getScheduledAlarms().size());
        // Messages sent without a request code are not listed.
        assertEquals("", NPPushMessager.getRegisterNotification(device.activity));

        device.waitSeconds(31);
        assertEquals(new HashSet<>(asList("FFGM: Once", "FFGM: Hourly")), new HashSet<>(device.notifications()));
        // Once both have fired, the repeating alarm is the only one still scheduled, so it sits at
        // index 0.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms().getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void elevenPendingLocalMessagesKeepTheirOwnAlarms() throws Exception {
        device = new Device(false, true);
        for (int i = 1; i <= 11; i++) {
            String message = "Message " + i;
            call(() -> NPPushMessager.sendLocalMessage(message, 30, device.activity));
        }
        // Each of the eleven messages keeps its own alarm, and none replaces another.
        assertEquals(11, alarms().getScheduledAlarms().size());
    }

    @Test
    public void withoutManifestMetaDataPushesStillPost() throws Exception {
        device = new Device(false, true);
        // Removes the application's manifest meta-data, so the posts below must work without it.
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName()).applicationInfo.metaData = null;
        call(() -> NPPushMessager.sendLocalMessage("Once", 30, device.activity));
        device.waitSeconds(31);
        assertEquals(asList("FFGM: Once"), device.notifications());
        push("Hello");
        assertEquals(asList("FFGM: Hello"), device.notifications());
    }

    @Test
    public void cancelLeavesNoAlarmAndAnEmptyList() throws Exception {
        device = new Device(false, true);
        call(() -> NPPushMessager.sendLocalMessageRequestCode(3, "Stamina full", 60, device.activity));
        call(() -> NPPushMessager.sendLocalMessageRequestCode(7, "Event", 60, device.activity));
        call(() -> NPPushMessager.sendLocalMessage("Once", 60, device.activity));
        call(() -> NPPushMessager.cancelNotification(device.activity, 3));
        assertEquals("7", NPPushMessager.getRegisterNotification(device.activity));
        assertEquals(2, alarms().getScheduledAlarms().size());

        call(() -> NPPushMessager.cancelAllNotification(device.activity));
        assertEquals("", NPPushMessager.getRegisterNotification(device.activity));
        assertEquals(emptyList(), alarms().getScheduledAlarms());
    }

    @Test
    public void remotePushPostsBigTextOrBigPicture() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system pick a free port, and the server answers /banner.png with the app
        // icon, so the image push downloads a real PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        try {
            device = new Device(false, true);
            push("Hello");
            // A push without img_url posts in big-text style with the headsup extra set to 2.
            assertEquals("android.app.Notification$BigTextStyle", onlyNotification().extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals(2, onlyNotification().extras.getInt("headsup"));
            assertArrayEquals(new long[] {100, 100, 100, 100, 100, 100}, onlyNotification().vibrate);
            assertEquals(asList("FFGM: Hello"), device.notifications());
            // Adding img_url switches the next push to big-picture style.
            push("Look", "img_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
        } finally {
            // The server stops in finally even if an assertion fails; the checks after it read the
            // notification already posted.
            server.stop(0);
        }
        // onlyNotification still finds a single notification after two pushes, so the second post
        // replaced the first.
        assertEquals("android.app.Notification$BigPictureStyle", onlyNotification().extras.getString(Notification.EXTRA_TEMPLATE));
        PowerManager power = (PowerManager) device.app.getSystemService(Context.POWER_SERVICE);
        // The wake lock taken while handling the push is released once it has settled.
        assertFalse(shadowOf(power).getLatestWakeLock().isHeld());
    }

    @Test
    public void dialogPushWithTheScreenOffShowsTheDialog() throws Exception {
        device = new Device(false, true);
        // With dialog push on and the screen not interactive, the push starts PushDialogActivity
        // instead of posting a notification.
        call(() -> NPPushMessager.dialogPush(device.activity, true));
        shadowOf((PowerManager) device.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        push("Hello");
        assertEquals(emptyList(), device.notifications());
        // The activity is built from the intent the push started, so its dialog shows that push's
        // title and message.
        PushDialogActivity screen = Robolectric.buildActivity(PushDialogActivity.class,
                shadowOf(device.app).getNextStartedActivity()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("News", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Hello", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The positive button starts MainActivity and finishes the dialog screen.
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        call(() -> NPPushMessager.dialogPush(device.activity, false));
        // With dialog push off, the forceDialogPush extra still brings up the dialog; the negative
        // button finishes the screen.
        push("Again", "forceDialogPush", "true");
        screen = Robolectric.buildActivity(PushDialogActivity.class, shadowOf(device.app).getNextStartedActivity()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
