/*
 * Wraps the system WifiManager, taken from the application context so the object does not hold on
 * to the caller's activity. Scanning takes two steps: a start method asks for a scan, and
 * getWifiList later reads whatever results the system holds. Connecting adds a WPA-PSK network and
 * enables it. The connected check and disconnect compare names in the double-quoted form that
 * quote produces.
 */
package daltetro.com.adas_android.connection.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * WIFI管理
 */
public class WifiAdmin {
    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 打开WIFI
     */
    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * 开始扫描
     */
    public void startScanWifi() {
        mWifiManager.startScan();
    }

    /**
     * 开始扫描，结果由getWifiList取得
     */
    public void startScanWifiList() {
        mWifiManager.startScan();
    }

    public List<ScanResult> getWifiList() {
        return mWifiManager.getScanResults();
    }

    /**
     * 以WPA方式连接指定的WIFI
     */
    public void connectWifi(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        config.preSharedKey = quote(password);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // Both SSID and key are sent quoted, the form WifiManager expects for text values;
        // enableNetwork with true also disables the other saved networks, so the system joins this
        // one.
        int netId = mWifiManager.addNetwork(config);
        mWifiManager.enableNetwork(netId, true);
    }

    /**
     * 当前连接的是否为指定的WIFI
     */
    public boolean isWifiConnected(String ssid) {
        // getCurrentWifiName strips the quotes, so both sides are quoted again here to compare
        // like with like.
        return quote(ssid).equals(quote(getCurrentWifiName()));
    }

    /**
     * 断开指定的WIFI
     */
    public void disconnectWifi(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        for (WifiConfiguration config : configs) {
            // Saved configurations keep the SSID in quotes, so the name is quoted before matching.
            if (quote(ssid).equals(config.SSID)) {
                mWifiManager.disableNetwork(config.networkId);
                mWifiManager.disconnect();
            }
        }
    }

    /**
     * 当前连接的WIFI名称，未连接时为null
     */
    public String getCurrentWifiName() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // getSSID wraps a readable name in double quotes; removing them gives the plain name that
        // callers pass in.
        return info == null ? null : info.getSSID().replace("\"", "");
    }

    private String quote(String text) {
        return "\"" + text + "\"";
    }
}
