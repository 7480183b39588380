/*
 * Checks, under Robolectric, that WifiConnect lists the AndroidHost hotspot first after a scan and
 * is not joined to it at first. It then checks that after connectWifi and 50 ms of pumping,
 * WifiConnect reports the hotspot as connected and as the current network.
 */
package daltetro.com.adas_android.connection.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import daltetro.com.adas_android.host.AndroidHost;

/** WifiConnect lists the scan, joins the hotspot and reports it. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {

    @Test
    public void joinsTheHotspotFromTheScanList() {
        AndroidHost host = new AndroidHost();
        WifiConnect wifi = new WifiConnect(RuntimeEnvironment.getApplication());
        wifi.startScanWifi();
        assertEquals(AndroidHost.HOTSPOT, wifi.getWifiList().get(0).SSID);
        assertFalse(wifi.isCurrentWifiConnected(AndroidHost.HOTSPOT));

        wifi.connectWifi(AndroidHost.HOTSPOT, "12345678");
        // The join only shows once a host step sees the enabled network in range and sets the
        // connection info.
        host.pump(50);
        assertTrue(wifi.isCurrentWifiConnected(AndroidHost.HOTSPOT));
        assertEquals(AndroidHost.HOTSPOT, wifi.getCurrentWifiName());
        host.close();
    }
}
