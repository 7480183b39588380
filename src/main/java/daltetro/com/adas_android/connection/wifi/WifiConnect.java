/*
 * Thin wrapper that builds one WifiAdmin from the given context and forwards each call to it, so
 * callers can turn Wi-Fi on, list networks, connect and check the current connection.
 */
package daltetro.com.adas_android.connection.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.List;

public class WifiConnect {

	private Context mContext;
	private WifiAdmin mWifiAdmin;

	public WifiConnect(Context context) {
		mContext = context;
		mWifiAdmin = new WifiAdmin(mContext);
	}

	public void startScanWifi() {
		mWifiAdmin.openWifi();
	}

	public List<ScanResult> getWifiList() {
		return mWifiAdmin.getWifiList();
	}

	public void connectWifi(String wifiName, String wifiPassword) {
		mWifiAdmin.connectWifi(wifiName, wifiPassword);
	}
	public String getCurrentWifiName() {
		return mWifiAdmin.getCurrentWifiName();
	}
	/**
	 * Asks WifiAdmin whether the given SSID is the connected network.
	 */
	public boolean isCurrentWifiConnected(String wifiSSID) {
		return mWifiAdmin.isWifiConnected(wifiSSID);
	}
}
