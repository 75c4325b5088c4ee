package jp.torrevia.neptune;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayStore;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The Robolectric device that the tests and the example run the plug-in on: MainActivity started,
 * Unity's calls made on threads of their own while this thread runs the main looper, and what
 * Android would deliver (purchase screen answers, services, alarms, page loads) delivered. Its storage
 * is this machine's own disk.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayStore playStore;
    public final MainActivity activity;
    private final Set<Thread> baseline = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    private long waited;
    private int messagesSeen;
    private final Set<Notification> notificationsSeen = new HashSet<Notification>();
    private ShadowActivity.IntentSenderRequest screenSeen;
    private final Map<WebView, String> pagesSeen = new HashMap<WebView, String>();
    private final Map<WebView, Integer> movesSeen = new HashMap<WebView, Integer>();

    public Device(boolean billing, boolean playServices) throws Exception {
        // the plug-in's classes keep their state in statics, which outlive a test
        reset("jp.torrevia.neptune.billing.NPInAppBilling", "mInAppBillingController");
        reset("jp.torrevia.neptune.push.NPPushMessager", "mPushMessagerController");
        reset("jp.torrevia.neptune.plugin.web.NPWebView", "mWebViewController");
        Field adId = Class.forName("torrevia.chopin.CpUtility").getDeclaredField("advertising_id_");
        adId.setAccessible(true);
        adId.set(null, null);
        File disk = new File("/");
        ShadowStatFs.registerStats("/", (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        playStore = billing ? new PlayStore(app) : null;
        if (billing) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, playStore);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void reset(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, field.getType().newInstance());
    }

    /** Makes the call on a thread of its own, as Unity does, and runs the device until all is done. */
    public <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        Thread unity = new Thread(task, "Unity");
        unity.start();
        settle(unity);
        return task.get();
    }

    public void run(final Runnable call) throws Exception {
        call(new Callable<Object>() {
            public Object call() {
                call.run();
                return null;
            }
        });
    }

    /** Lets seconds of device time pass; the alarms due by then fire. */
    public void waitSeconds(long seconds) throws Exception {
        waited += seconds * 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + waited) {
                alarms.fireAlarm(alarm);
            }
        }
        settle(null);
    }

    /** Runs the main looper until the caller has returned, the looper is idle and no worker runs. */
    public void settle(Thread caller) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 3; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the device did not settle");
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
            if (screen != null && screen != screenSeen && playStore != null) {
                // the user leaves the purchase screen, and Android hands its answer to the activity
                screenSeen = screen;
                Intent data = new Intent();
                shadowOf(activity).callOnActivityResult(screen.requestCode, playStore.closePurchaseScreen(data), data);
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.getComponent() == null) {
                    continue; // a bound service, not one of the app's own
                }
                // Android starts the app's service that was asked for
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                        service).create().startCommand(0, 1);
            }
            loadPages(activity.getWindow().getDecorView());
            boolean busy = (caller != null && caller.isAlive()) || !shadowOf(Looper.getMainLooper()).isIdle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                busy |= !baseline.contains(thread) && thread != Thread.currentThread() && thread != caller
                        && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED);
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * The device's web views load what they are asked to, the page going into history, and the page that
     * going back, going forward or reloading brings them to: each page starts and finishes.
     */
    private void loadPages(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            int moves = shadowOf(web).getGoBackInvocations() + shadowOf(web).getGoForwardInvocations()
                    + shadowOf(web).getReloadInvocations();
            boolean moved = moves > 0 && !Integer.valueOf(moves).equals(movesSeen.put(web, moves));
            if (url != null && !url.equals(pagesSeen.put(web, url))) {
                shadowOf(web).pushEntryToHistory(url);
            } else if (moved) {
                url = web.getUrl();
            } else {
                return;
            }
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                loadPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The UnitySendMessage calls since the last look, as object.method(message). */
    public List<String> messages() {
        List<String> all = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            all.add(item.msg);
        }
        List<String> fresh = new ArrayList<String>(all.subList(messagesSeen, all.size()));
        messagesSeen = all.size();
        return fresh;
    }

    /** The notifications posted since the last look, as title: text. */
    public List<String> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> fresh = new ArrayList<String>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (notificationsSeen.add(n)) {
                fresh.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        return fresh;
    }
}
