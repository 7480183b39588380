/*
 * Part of the Android host (see AndroidHost): Robolectric's WifiManager answers each startScan at
 * once with a scan-results broadcast, so an app that scans again on every result never leaves the
 * main looper. Here a scan only starts; the results arrive with AndroidHost's periodic broadcast,
 * as a phone's do. Registered in robolectric.properties.
 */
package daltetro.com.adas_android.host;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean startScan() {
        return true;
    }
}
