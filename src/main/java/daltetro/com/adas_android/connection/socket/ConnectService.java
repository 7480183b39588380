/*
 * Service that joins the configured Wi-Fi hotspot and keeps a TCP link to the device behind it.
 * onCreate stores the default parameters, creates WifiAdmin and TCPClient, and starts a timer
 * cycle that makes up to two socket attempts. A receiver reacts to connectivity changes and scan
 * results by turning Wi-Fi on, scanning, joining the hotspot and restarting that cycle. The
 * connected state is kept in MyApplication's flag, which TCPClient also sets and clears. Outcomes
 * are broadcast as the success or failure actions, and CLOSE_SERVICE stops the service.
 */
package daltetro.com.adas_android.connection.socket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import daltetro.com.adas_android.connection.wifi.WifiAdmin;
import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.Utils;

public class ConnectService extends Service
{
    /**
     * These are static, so the values set in initConnectParams are visible to other classes. Each
     * onCreate overwrites them.
     */
    public static String HOTSPOT_SSID = "Roadview C1";
    public static String HOTSPOT_PASSWORD = "12345678";
    public static String CONNECTION_IP_ADRESS = "192.168.10.2";
    public static int CONNECTION_PORT = 53383;

    /**
     * Actions broadcast to other components when the socket comes up or drops.
     */
    public static final String ADAS_CONNECT_SUCCESS_ACTION = "adas connect success action";
    public static final String ADAS_CONNECT_FAILED_ACTION = "adas connect failed action";
    /**
     * Received, not sent. It asks for a retry: the service rejoins Wi-Fi if needed, otherwise it
     * restarts the socket timer.
     */
    public static final String ADAS_REPLY_CONNECT_ACTION = "adas reply conatunect action";
    public static final String CLOSE_SERVICE = "close service action";
    private WifiAdmin mWifiAdmin;
    private List<ScanResult> mScanResults;
    private TCPClient mClientThread;
    private Context mContext;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Counts timer ticks within one startConnectSocket cycle. It is reset to 0 whenever a cycle
     * restarts.
     */
    private int mStartCount;
    private SharedPreferences mSharedPreference;
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mSharedPreference = Utils.getPrivateConfigSP(mContext);
        // initConnectParams needs the preferences loaded first, and it already schedules the first
        // connection attempt before the receiver is registered.
        initConnectParams();
        initReceiver();
    }
    private void initReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ADAS_REPLY_CONNECT_ACTION);
        filter.addAction(CLOSE_SERVICE);
        registerReceiver(stateReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        // If the process is killed, the system recreates the service and redelivers the last
        // intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    private void initConnectParams(){
        // The defaults are written before they are read back, so the name, password and IP reads
        // below return these same values. Only the port can come from an earlier stored value.
        mSharedPreference.edit().putString(Model.SP_WIFI_NAME,HOTSPOT_SSID).commit();
        mSharedPreference.edit().putString(Model.SP_WIFI_PASSWORD,HOTSPOT_PASSWORD).commit();
        mSharedPreference.edit().putString(Model.SP_IP_ADDRESS,CONNECTION_IP_ADRESS).commit();
        HOTSPOT_SSID = mSharedPreference.getString(Model.SP_WIFI_NAME,HOTSPOT_SSID);
        HOTSPOT_PASSWORD = mSharedPreference.getString(Model.SP_WIFI_PASSWORD,HOTSPOT_PASSWORD);
        CONNECTION_IP_ADRESS = mSharedPreference.getString(Model.SP_IP_ADDRESS,CONNECTION_IP_ADRESS);
        CONNECTION_PORT = mSharedPreference.getInt(Model.SP_PORT,CONNECTION_PORT);
        mWifiAdmin = new WifiAdmin(mContext);
        mClientThread = new TCPClient();
        startConnectSocket();
    }
    /**
     * Each call restarts the cycle. The first tick comes after 800 ms and later ones every 1500
     * ms. Ticks 1 and 2 try a connection unless one already exists, and tick 3 cancels, so at most
     * two attempts run, at about 800 ms and 2300 ms. It is synchronized with cancelTimer because
     * the timer thread, the receiver and the socket callbacks all call these methods.
     */
    private synchronized void startConnectSocket(){
        mStartCount = 0;
        cancelTimer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mStartCount++;
                if (mStartCount == 3){
                    cancelTimer();
                }else {
                    if (!MyApplication.getInstance().isbIsSocketConnected()){
                        createSocketConnection();
                    }else {
                        cancelTimer();
                        Intent intent = new Intent(ADAS_CONNECT_SUCCESS_ACTION);
                        mContext.sendBroadcast(intent);
                    }
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTimerTask,800,1500);
    }
    /**
     * Nulling both fields lets this run repeatedly, including from inside the running task.
     */
    private synchronized void cancelTimer(){
        if (mTimerTask!=null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
    @Override
    public void onDestroy() {
        // The receiver goes first so that no broadcast restarts the timer during teardown. Then
        // the timer stops, then the socket and the Wi-Fi.
        unregisterReceiver(stateReceiver);
        cancelTimer();
        closeConnect();
        super.onDestroy();
    }
    private void closeConnect(){
        // The shared flag is cleared before the client is stopped. After that, the
        // application-wide state is released and the hotspot network is dropped.
        MyApplication.getInstance().setbIsSocketConnected(false);
        if (mClientThread !=null){
            mClientThread.setRunning(false);
            mClientThread.close();
        }
        MyApplication.getInstance().releaseMyApplication();
        mWifiAdmin.disconnectWifi(HOTSPOT_SSID);
    }
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){// 当wifi状态发生变化时查看wifi是否连上
                // This only runs while no socket is up. If the phone is not on the stored network,
                // Wi-Fi is turned on and a scan started, and the result continues in the scan
                // branch below.
                if (!MyApplication.getInstance().isbIsSocketConnected()){
                    String SSID = mSharedPreference.getString(Model.SP_WIFI_NAME,HOTSPOT_SSID);
                    if (!mWifiAdmin.isWifiConnected(SSID)) {
                        mWifiAdmin.openWifi();//调用WifiAdmin 类中的openWifi()--打开wifi
                        mWifiAdmin.startScanWifi();
                    }
                }

            }else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){// 扫描更新时
                // Scan results are ignored while the app is paused or already connected.
                if (!MyApplication.getInstance().isAppPaused()){
                    if (!MyApplication.getInstance().isbIsSocketConnected()){
                        connectAdasWhenScanResult();
                    }
                }

            }else if (action.equals(ADAS_REPLY_CONNECT_ACTION)){
                if (!mWifiAdmin.isWifiConnected(HOTSPOT_SSID)) {
                    mWifiAdmin.openWifi();//调用WifiAdmin 类中的openWifi()--打开wifi
                    mWifiAdmin.startScanWifi();
                }else {
                    startConnectSocket();
                }
            }else if (action.equals(CLOSE_SERVICE)){
                stopSelf();
            }
        }
    };

    /**
     * 扫描到结果时，在对应热点匹配
     */
    private void connectAdasWhenScanResult() {
        // Any non-empty scan list triggers a join attempt, without looking for the hotspot in the
        // list. If the join is not reported connected at once, a new scan starts, and its result
        // loops back here through the receiver.
        mScanResults = mWifiAdmin.getWifiList();
        if (mScanResults!=null){
            if(mScanResults.size()>0){
                mWifiAdmin.connectWifi(HOTSPOT_SSID, mSharedPreference.getString(Model.SP_WIFI_PASSWORD,HOTSPOT_PASSWORD));
                if(mWifiAdmin.isWifiConnected(HOTSPOT_SSID))
                {
                    startConnectSocket();
                }else{
                    mWifiAdmin.startScanWifi();
                }
            }
        }

    }
    /**
     * 创建socket
     */
    private void createSocketConnection(){
        // An attempt still opening its channel is left to finish: closing under it would break
        // it or leak its channel and link twice.
        if (mClientThread.isConnecting()) {
            return;
        }
        // Closing first drops any channel and selector left from a finished attempt and resets the
        // shared buffers before the new thread starts.
        mClientThread.close();
        mClientThread.connect(CONNECTION_IP_ADRESS, CONNECTION_PORT, new TCPClient.TCPClientEventListener() {

            @Override
            public void onSocketConnected() {
                // This runs on the socket thread. Stopping the timer ends the retry cycle. The
                // buffers are reset before the flag is set, and setRunning(true) keeps
                // onPortListening looping once this callback returns.
                cancelTimer();
                MyApplication.getInstance().getBlockingSendBuffer().reset();
                MyApplication.getInstance().getBlockingRecvBuffer().reset();
                mClientThread.setRunning(true);
                MyApplication.getInstance().setbIsSocketConnected(true);
                Intent intent = new Intent(ADAS_CONNECT_SUCCESS_ACTION);
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onMsgReceived(ByteBuffer data) {
                // Each received chunk is put into the shared receive buffer and read at once, on
                // the socket thread.
                MyApplication.getInstance().getBlockingRecvBuffer().put(data);
                MyApplication.getInstance().getBlockingRecvBuffer().read();
            }

            @Override
            public void onSocketDisconnect() {
                // This runs on the socket thread after a connect or read failure. Closing clears
                // the shared flag so a later tick or retry action can reconnect, and the broadcast
                // tells listeners about the failure.
                mClientThread.close();
                Intent intent = new Intent(ADAS_CONNECT_FAILED_ACTION);
                mContext.sendBroadcast(intent);
            }
        });
    }
}
