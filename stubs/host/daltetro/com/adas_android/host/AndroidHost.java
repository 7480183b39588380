/*
 * Host helper for the tests and the start, playing the part of Android that Robolectric leaves
 * out: it pumps the main looper against real time (the app's timers and socket thread are real
 * threads), builds the services and activities the app starts with the intents it gave, destroys
 * services that were stopped or stopped themselves and activities that finished, and joins the
 * "Roadview C1" hotspot in ShadowWifiManager when the app enables that network. Scan results come
 * every SCAN_PERIOD_MS, as a phone's scans do, rather than at once on each startScan (see
 * HostWifiManager). View frames follow the clock that the host moves: unpaused, Robolectric moves
 * the clock on a frame for every frame an animation asks for, so a lifecycle call made while the
 * endless Welcome rings turn would idle forever.
 */
package daltetro.com.adas_android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    public static final String HOTSPOT = "Roadview C1";
    /** The intents for other apps' screens (a call, an installer), which are not built. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    private static final long STEP_MS = 10;
    private static final long SCAN_PERIOD_MS = 2000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WifiManager mWifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager mWifi = shadowOf(mWifiManager);
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> mResumed = new HashSet<>();
    private String mJoinedSsid;
    private int mStartId;
    private long mLastScan = System.currentTimeMillis();

    /** The air around the phone: the box's hotspot and a neighbour's network. */
    public AndroidHost() {
        ShadowChoreographer.setPaused(true);
        mWifi.setScanResults(new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance(HOTSPOT, "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance("Office-WiFi", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -70, 2437))));
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        pauseTop();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mActivities.add(controller);
        mResumed.add(controller);
        return controller.get();
    }

    /** The activity on top, the last started one that has not been destroyed. */
    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = controllerOf(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Runs the app for ms milliseconds of real time. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the app until the condition holds, for timeoutMs at most; returns the condition. */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
        return condition.getAsBoolean();
    }

    /** Destroys what is still running, so that no timer or socket outlives the test. */
    public void close() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            destroy(controller);
        }
        mActivities.clear();
        for (ServiceController<? extends Service> controller : mServices) {
            controller.destroy();
        }
        mServices.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        followWifi();
        if (System.currentTimeMillis() - mLastScan >= SCAN_PERIOD_MS) {
            mLastScan = System.currentTimeMillis();
            mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        startServices();
        stopServices();
        startActivities();
        finishActivities();
    }

    private void followWifi() {
        Pair<Integer, Boolean> enabled = mWifi.getLastEnabledNetwork();
        if (enabled == null) {
            return;
        }
        WifiConfiguration config = mWifi.getWifiConfiguration(enabled.first);
        // Joining checks only that the SSID is in range. The key in the configuration is never
        // checked, unlike Android, where a wrong key fails to join.
        boolean joined = config != null && mWifi.isNetworkEnabled(enabled.first) && inRange(config.SSID);
        String ssid = joined ? config.SSID.replace("\"", "") : null;
        if (!Objects.equals(ssid, mJoinedSsid)) {
            mJoinedSsid = ssid;
            WifiInfo info = ShadowWifiInfo.newInstance();
            if (joined) {
                shadowOf(info).setSSID(ssid);
                shadowOf(info).setNetworkId(enabled.first);
            }
            mWifi.setConnectionInfo(info);
        }
    }

    private boolean inRange(String quotedSsid) {
        for (ScanResult result : mWifiManager.getScanResults()) {
            if (quotedSsid.equals("\"" + result.SSID + "\"")) {
                return true;
            }
        }
        return false;
    }

    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = controllerOf(intent.getComponent().getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(AndroidHost.<Service>classOf(intent), intent).create();
                mServices.add(controller);
            }
            controller.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    private void stopServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = controllerOf(intent.getComponent().getClassName());
            if (controller != null) {
                mServices.remove(controller);
                // The service is destroyed even while clients are bound, unlike Android, which
                // keeps a bound service running after stopService.
                controller.destroy();
            }
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(mServices)) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                mServices.remove(controller);
                controller.destroy();
            }
        }
    }

    private ServiceController<? extends Service> controllerOf(String className) {
        for (ServiceController<? extends Service> controller : mServices) {
            if (controller.get().getClass().getName().equals(className)) {
                return controller;
            }
        }
        return null;
    }

    private void startActivities() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                outsideIntents.add(intent);
                continue;
            }
            launch(AndroidHost.<Activity>classOf(intent), intent);
        }
    }

    /** The app's class that the intent names. */
    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(Intent intent) {
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finishActivities() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
            if (controller.get().isFinishing()) {
                destroy(controller);
                mActivities.remove(controller);
            }
        }
        if (mResumed.isEmpty() && !mActivities.isEmpty()) {
            ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
            top.restart().resume();
            mResumed.add(top);
        }
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        if (mResumed.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    private void pauseTop() {
        if (!mActivities.isEmpty()) {
            ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
            if (mResumed.remove(top)) {
                top.pause().stop();
            }
        }
    }
}
