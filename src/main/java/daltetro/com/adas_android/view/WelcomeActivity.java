/*
 * Runs the splash and hotspot pairing screen. On first launch a hint page is shown, and its Next
 * button only works after a tick is toggled on; later launches go straight to a list of scanned
 * Wi-Fi networks filtered by the saved hotspot name. Joining the hotspot starts the connection
 * service, the ring and loading animations, and a 5000 ms Timer. That timer, the success broadcast
 * or a tap on the icon then leads to either the failure view or the success sequence. Every
 * delayed step goes through the one Handler, whose message codes chain the ring animations and end
 * by opening camera adjustment (first time only) or the main screen.
 */
package daltetro.com.adas_android.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.connection.socket.ConnectService;
import daltetro.com.adas_android.connection.wifi.WifiAdmin;
import daltetro.com.adas_android.filedownloader.DownloadFileService;
import daltetro.com.adas_android.model.AppUpdateInfo;
import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.UmengUtils;
import daltetro.com.adas_android.utils.UpdateVersion;
import daltetro.com.adas_android.utils.Utils;

/**
 * The activity is its own click and list-item listener, so onClick and onItemClick dispatch by
 * view id or row position.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final String TAG = "WelcomeActivity";

    /**
     * Preference key read with a default of true, so the hint page keeps appearing until Next is
     * pressed and this flag is written as false.
     */
    private final String SP_FIRST_ENTER = "first enter";
    /**
     * Also defaults to true, so the first successful connection opens camera adjustment and then
     * clears the flag; later successes go to the main screen.
     */
    private final String SP_FIRST_CAMERA_ADJUST = "first camera adjust";
    private ImageView mIvCancel;

    // 闪屏页变量
    private Context mContext;
    /**
     * Private config preferences; besides the two flags above, this store also gets one boolean
     * per app version string from the update check.
     */
    private SharedPreferences mPreference;

    private ImageView mIvConfirm;
    private ImageView mIvNext;
    private RelativeLayout mLayoutHint;
    private RelativeLayout mLayoutWelcome;
    private ImageView mIvRing1;
    private ImageView mIvRing2;
    private ImageView mIvRing3;
    private ImageView mIvRing4;
    private ImageView mIvIcon;
    private ImageView mIvLoading;
    private TextView mTvConnect;
    private TextView mTvWelcome;
    private TextView mTvNext;
    private TextView mTvHint;
    private LinearLayout mLayoutHelp;

    private Animation mRingAni1;
    private Animation mRingAni2;
    private Animation mRingAni3;
    private Animation mRingAni4;
    private Animation mLoadingAni;
    private Animation mLoadingDisappear;
    private Animation mIconAppearAni;
    private Animation mIconDisappear;
    private Animation mRingScale;
    private Animation mRingScale1;

    /**
     * Wait in milliseconds before the timeout task decides between failure and success.
     */
    public static final int CONNECT_DELAY_TIME = 5000;
    /**
     * Used as a Handler message code next to the codes below, so its value must not collide with
     * any of them.
     */
    private final int WIFI_CONNECT_SUCCESS = 700;

    /**
     * Offsets from startRingAnimation: ring 1 starts at once, and rings 2, 3 and 4 follow at 1000,
     * 1500 and 2000 ms.
     */
    private final int RING_2_APPEAR_DELAY_TIME = 1000;
    private final int RING_3_APPEAR_DELAY_TIME = 1500;
    private final int RING_4_APPEAR_DELAY_TIME = 2000;
    /**
     * Offsets from CONNECT_SUCCESSFUL: ring 3 scales at 400 ms, ring 2 at 500 ms and ring 1 at 600
     * ms, and START_ACTIVITY follows 500 ms after that, so the next screen opens about 1100 ms
     * after success.
     */
    private final int RING_1_DISAPPEAR_DELAY_TIME = 600;
    private final int RING_2_DISAPPEAR_DELAY_TIME = 500;
    private final int RING_3_DISAPPEAR_DELAY_TIME = 400;
    private final int START_ACTIVITY_DELAY_TIME = 500;


    /**
     * Message codes for mHandler's switch; each must differ from every other code, including
     * WIFI_CONNECT_SUCCESS.
     */
    private final int RING_2_APPEAR = 1;
    private final int RING_3_APPEAR = 2;
    private final int RING_4_APPEAR = 3;
    private final int RING_1_DISAPPEAR = 5;
    private final int RING_2_DISAPPEAR = 6;
    private final int RING_3_DISAPPEAR = 7;
    private final int START_ACTIVITY = 8;
    private final int CONNECT_SUCCESSFUL = 9;
    private final int CONNECT_FAILED = 10;
    private final int WIFI_ISCONNECTED = 11;

    private Intent mIntentService;

    /**
     * At most one timeout is pending at a time; cancelTimer cancels and nulls both fields before a
     * new pair is made.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * The launch intent's type string serves as a marker of who opened this screen; it is null
     * when nothing set it, and it decides both whether the service starts and how the screen is
     * left.
     */
    private String mType;

    // Wi-Fi变量
    private TextView mTvHelpHint;
    private TextView mTvHelpButton;
    private LinearLayout mLayoutWifiList;
    private LinearLayout mLayoutWifiFailed;
    private ListView mWifiListView;
    /**
     * Filtered scan results that back the adapter, so a list-view position indexes straight into
     * this list.
     */
    private List<ScanResult> mWifiList = new ArrayList<>();
    private WifiAdmin mWifiAdmin;
    private WifiListAdapter mWifiAdapter;
    private RelativeLayout mLayoutWifi;
    /**
     * Set in startConnectWifi and read later by the WIFI_ISCONNECTED and WIFI_CONNECT_SUCCESS
     * messages, which report on that row.
     */
    private String mWifiSSID;
    private int mPosition;

    private UpdateVersion mUpdateVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // The application context is used for preferences, services and broadcasts, so those calls
        // are not tied to this activity instance.
        mContext = getApplication();
        mPreference = Utils.getPrivateConfigSP(mContext);
        loadView();
        initAnimation();
        initUmeng();
        initReceiver();
        // The download service is started on every create, first run or not.
        checkUpdateFile();

        mType = getIntent().getType();
        // On first run only the hint page is shown; the update check runs only on later launches,
        // since the Next path calls initWifiListView alone.
        if (mPreference.getBoolean(SP_FIRST_ENTER, true)) {
            mLayoutHint.setVisibility(View.VISIBLE);
        } else {
            updateVersion();
            initWifiListView();
        }
        // The request is made on each create while fine location is not granted; the result is not
        // handled here.
        openPermission();
    }

    /**
     * 初始化友盟
     */
    private void initUmeng() {
        UmengUtils.openActivityDurationTrack(false);
        UmengUtils.sync(this);
        PushAgent pushAgent = PushAgent.getInstance(mContext);
        pushAgent.enable();
        PushAgent.getInstance(mContext).onAppStart();
        UmengRegistrar.getRegistrationId(mContext);
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectService.ADAS_CONNECT_SUCCESS_ACTION);
        // Registered once per create and unregistered in onDestroy, so the two calls pair up.
        registerReceiver(receiver, filter);
    }

    private void checkUpdateFile() {
        Intent intent = new Intent(mContext, DownloadFileService.class);
        mContext.startService(intent);
    }

    private void updateVersion() {
        mUpdateVersion = new UpdateVersion(this);
        mUpdateVersion.setNeedHint(false);
        mUpdateVersion.setCheckedCompletedListener(new UpdateVersion.OnCheckedCompletedListener() {

            @Override
            public void checkedCompleted(boolean isHaveUpdate, AppUpdateInfo updateInfo) {
                // The check can finish after the user has left, so the result is dropped when the
                // activity is finishing.
                if (!isFinishing()) {
                    if (isHaveUpdate) {
                        // 该版本的更新对话框是否已显示过
                        boolean dialogHadShow = mPreference.getBoolean(updateInfo.getVersion(), false);
                        // The per-version flag is written only when the dialog is actually shown,
                        // so each new version prompts once, whether the user accepts or not.
                        if (!dialogHadShow) {
                            mUpdateVersion.showUpdateDialog();
                            mPreference.edit().putBoolean(updateInfo.getVersion(), true).commit();
                        }
                    }
                }
            }
        });
        mUpdateVersion.checkUpdateApp();
    }

    // 连接管理
    private void managerConnectAnimation() {
        // cancelTimer runs first so that a repeated tap on the icon never leaves two timers racing
        // to report success or failure.
        startConnectAnimation();
        // 连接失败的定时器
        cancelTimer();
        // The task runs on the Timer's own thread after 5000 ms, so it cannot touch views: the
        // failure path goes through runOnUiThread and the success path through mHandler.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (!MyApplication.getInstance().isbIsSocketConnected()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                stopConnectAnimation();
                            }
                        }
                    });
                } else {
                    // CONNECT_SUCCESSFUL itself calls cancelTimer, so the finished timer thread is
                    // cleaned up there.
                    mHandler.sendEmptyMessage(CONNECT_SUCCESSFUL);
                }
            }
        };

        // A new Timer is made per attempt because cancelTimer cancels and discards the previous
        // one.
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, CONNECT_DELAY_TIME);
    }

    @SuppressLint("InlinedApi")
    private void openPermission() {
        // Request code 1 has no handler in this class.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE}, 1);
        }
    }

    /**
     * Does nothing when nothing is scheduled, so success, failure, back, close and destroy can all
     * call it without checks.
     */
    private void cancelTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void loadView() {
        mLayoutHelp = (LinearLayout) findViewById(R.id.layout_help);
        mLayoutHint = (RelativeLayout) findViewById(R.id.layout_hint);
        mLayoutWelcome = (RelativeLayout) findViewById(R.id.layout_welcome);
        mIvNext = (ImageView) findViewById(R.id.image_next);
        mIvConfirm = (ImageView) findViewById(R.id.image_tick);
        mIvRing1 = (ImageView) findViewById(R.id.image_ring_1);
        mIvRing2 = (ImageView) findViewById(R.id.image_ring_2);
        mIvRing3 = (ImageView) findViewById(R.id.image_ring_3);
        mIvRing4 = (ImageView) findViewById(R.id.image_ring_4);
        mIvIcon = (ImageView) findViewById(R.id.main_image_icon);
        mIvLoading = (ImageView) findViewById(R.id.image_loading);
        mTvConnect = (TextView) findViewById(R.id.text_connect);
        mTvHelpHint = (TextView) findViewById(R.id.tv_help_hint);
        mTvHelpButton = (TextView) findViewById(R.id.tv_help_button);
        mTvWelcome = (TextView) findViewById(R.id.main_text_welcome);
        mTvNext = (TextView) findViewById(R.id.text_next);
        mTvHint = (TextView) findViewById(R.id.text_hint);

        // The status text stays hidden until the first connection attempt sets it.
        mTvConnect.setVisibility(View.INVISIBLE);
        mTvHelpButton.setOnClickListener(this);
        mIvIcon.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mIvConfirm.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mTvHint.setOnClickListener(this);

        // Starting state: tick off, and Next greyed out and disabled; the tick case in onClick
        // flips all four states together.
        mIvConfirm.setSelected(false);
        mIvNext.setSelected(true);
        mIvNext.setEnabled(false);

        mTvNext.setSelected(true);
        mTvNext.setEnabled(false);
    }

    private void initAnimation() {
        mRingAni1 = AnimationUtils.loadAnimation(this, R.anim.welcome_ring_1);
        mRingAni2 = AnimationUtils.loadAnimation(this, R.anim.welcome_ring_2);
        mRingAni3 = AnimationUtils.loadAnimation(this, R.anim.welcome_ring_3);
        mRingAni4 = AnimationUtils.loadAnimation(this, R.anim.welcome_ring_4);
        mLoadingAni = AnimationUtils.loadAnimation(this, R.anim.welcome_loading);
        mIconAppearAni = AnimationUtils.loadAnimation(this, R.anim.welcome_icon_appear);
        mIconDisappear = AnimationUtils.loadAnimation(this, R.anim.welcome_icon_disappear);
        mRingScale = AnimationUtils.loadAnimation(this, R.anim.welcome_ring_scale);
        mRingScale1 = AnimationUtils.loadAnimation(this, R.anim.welcome_ring_scale_1);
        mLoadingDisappear = AnimationUtils.loadAnimation(this, R.anim.welcome_loading_disappear);

        // fillAfter keeps the last frame of the fade and scale animations, so the views stay in
        // their end state until the screen changes.
        mLoadingDisappear.setFillAfter(true);
        mIconAppearAni.setFillAfter(true);
        mIconDisappear.setFillAfter(true);
        mRingScale1.setFillAfter(true);
        mRingScale.setFillAfter(true);

        // One linear interpolator gives the rings and the loading image a constant rate instead of
        // easing in and out.
        LinearInterpolator lin = new LinearInterpolator();
        mRingAni1.setInterpolator(lin);
        mRingAni2.setInterpolator(lin);
        mRingAni3.setInterpolator(lin);
        mRingAni4.setInterpolator(lin);
        mLoadingAni.setInterpolator(lin);

    }

    private void startRingAnimation() {
        mLayoutHint.setVisibility(View.GONE);
        mLayoutWelcome.setVisibility(View.VISIBLE);

        mIvRing1.setVisibility(View.VISIBLE);
        mIvRing1.startAnimation(mRingAni1);
        // All three delays count from this moment, not from each other.
        mHandler.sendEmptyMessageDelayed(RING_2_APPEAR, RING_2_APPEAR_DELAY_TIME);
        mHandler.sendEmptyMessageDelayed(RING_3_APPEAR, RING_3_APPEAR_DELAY_TIME);
        mHandler.sendEmptyMessageDelayed(RING_4_APPEAR, RING_4_APPEAR_DELAY_TIME);
    }

    private void startConnectAnimation() {
        mIvLoading.startAnimation(mLoadingAni);
        // The icon is disabled during an attempt so taps cannot restart it; stopConnectAnimation
        // enables it again as a retry button.
        mIvIcon.setImageResource(R.mipmap.main_connect_icon);
        mIvIcon.setEnabled(false);
        mTvConnect.setVisibility(View.VISIBLE);
        mTvConnect.setText(R.string.welcome_connect);
        // Hiding the help layout also marks an attempt as running, which the receiver checks
        // before acting on a success broadcast.
        mLayoutHelp.setVisibility(View.GONE);
    }

    private void stopConnectAnimation() {
        mIvIcon.setEnabled(true);
        // On failure the icon turns into the retry drawable, and the help layout explains what to
        // check.
        mIvIcon.setImageDrawable(getResources().getDrawable(R.drawable.welcome_renovate_select));
        mIvLoading.clearAnimation();
        mTvConnect.setText(R.string.welcome_connect_failed);
        mLayoutHelp.setVisibility(View.VISIBLE);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages still queued when the activity is finishing are ignored, and super is
            // called only in that case.
            if (!isFinishing()) {
                switch (msg.what) {
                    case RING_2_APPEAR:
                        mIvRing2.setVisibility(View.VISIBLE);
                        mIvRing2.startAnimation(mRingAni2);
                        break;
                    case RING_3_APPEAR:
                        mIvRing3.setVisibility(View.VISIBLE);
                        mIvRing3.startAnimation(mRingAni3);
                        break;
                    case RING_4_APPEAR:
                        mIvRing4.setVisibility(View.VISIBLE);
                        mIvRing4.startAnimation(mRingAni4);
                        break;
                    // Fires last of the three disappear steps (600 ms), so rings 3 and 4 are
                    // removed here and the screen switch is scheduled.
                    case RING_1_DISAPPEAR:
                        mIvRing4.clearAnimation();
                        mIvRing3.clearAnimation();
                        mIvRing4.setVisibility(View.GONE);
                        mIvRing3.setVisibility(View.GONE);
                        mIvRing1.startAnimation(mRingScale1);
                        mIvLoading.startAnimation(mIconDisappear);
                        mHandler.sendEmptyMessageDelayed(START_ACTIVITY, START_ACTIVITY_DELAY_TIME);
                        break;
                    case RING_2_DISAPPEAR:
                        mIvRing2.startAnimation(mRingScale);
                        break;
                    case RING_3_DISAPPEAR:
                        mIvRing3.startAnimation(mRingScale);
                        break;
                    case START_ACTIVITY:
                        // apply writes the flag asynchronously; startCameraAdjustActivity has
                        // already cleared the queue and called finish.
                        if (mPreference.getBoolean(SP_FIRST_CAMERA_ADJUST, true)) {
                            startCameraAdjustActivity();
                            mPreference.edit().putBoolean(SP_FIRST_CAMERA_ADJUST, false).apply();
                        } else {
                            // mIvCancel is assigned only in initWifiListView, which always runs
                            // before a connection can reach this message.
                            mIvCancel.setVisibility(View.GONE);
                            startMainActivity();
                        }
                        mLayoutWelcome.setVisibility(View.GONE);
                        break;
                    case CONNECT_SUCCESSFUL:
                        cancelTimer();

                        // The icon gives way to the welcome text, which fades in and holds through
                        // fillAfter.
                        mIvIcon.setVisibility(View.GONE);
                        mTvWelcome.setVisibility(View.VISIBLE);
                        mTvWelcome.startAnimation(mIconAppearAni);
                        mHandler.sendEmptyMessageDelayed(RING_1_DISAPPEAR, RING_1_DISAPPEAR_DELAY_TIME);
                        mHandler.sendEmptyMessageDelayed(RING_2_DISAPPEAR, RING_2_DISAPPEAR_DELAY_TIME);
                        mHandler.sendEmptyMessageDelayed(RING_3_DISAPPEAR, RING_3_DISAPPEAR_DELAY_TIME);
                        mIvLoading.clearAnimation();
                        mTvConnect.setText(R.string.welcome_connect_success);
                        break;
                    case CONNECT_FAILED:
                        // Stops any pending timeout first, so it cannot report a second result.
                        cancelTimer();
                        stopConnectAnimation();
                        break;
                    case WIFI_ISCONNECTED:
                        // Only one check is made, 2000 ms after connectWifi; if it is not
                        // connected, the row shows failure and the list is enabled again for
                        // another tap.
                        if (mWifiAdmin.isWifiConnected(mWifiSSID)) {
                            mHandler.sendEmptyMessage(WIFI_CONNECT_SUCCESS);
                        } else {
                            mWifiAdapter.refreshList(mPosition, R.string.wifi_connect_failed);
                            mWifiListView.setEnabled(true);
                        }
                        break;
                    case WIFI_CONNECT_SUCCESS:
                        // Starts the whole connection chain: hides the Wi-Fi page, starts the
                        // service, starts the rings and arms the 5000 ms timeout.
                        mWifiAdapter.refreshList(mPosition, R.string.wifi_connect_success);
                        mLayoutWifi.setVisibility(View.GONE);
                        startConnectAdas();
                        startRingAnimation();
                        managerConnectAnimation();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                String action = intent.getAction();
                if (action.equals(ConnectService.ADAS_CONNECT_SUCCESS_ACTION)) {
                    // A success broadcast counts only while the help layout is hidden, that is,
                    // while an attempt is running; after a failure it is ignored until the icon is
                    // tapped again.
                    if (!isFinishing() && mLayoutHelp.getVisibility() == View.GONE) {
                        mHandler.sendEmptyMessage(CONNECT_SUCCESSFUL);
                    }
                } else if (action.equals(ConnectService.ADAS_CONNECT_FAILED_ACTION)) {
                    mHandler.sendEmptyMessage(CONNECT_FAILED);
                }
            }
        }
    };

    private void getWifiList() {
        // Wi-Fi is switched on before the scan; the results read next come from WifiAdmin right
        // after the scan request.
        mWifiAdmin.openWifi();
        mWifiAdmin.startScanWifiList();
        List<ScanResult> list = mWifiAdmin.getWifiList();
        String wifiName = mPreference.getString(Model.SP_WIFI_NAME, ConnectService.HOTSPOT_SSID);
        // When no results come back, mWifiList is not cleared and keeps its previous entries.
        if (list != null && list.size() > 0) {
            mWifiList.clear();
            for (int i = 0; i < list.size(); i++) {
                // Substring match: a stored name of "X" keeps both "X" and "X_2", but only an
                // exact match can be connected in startConnectWifi.
                if (list.get(i).SSID.contains(wifiName)) {
                    mWifiList.add(list.get(i));
                }
            }
        }
    }

    private void refreshListAndView() {
        if (mWifiList.size() > 0) {
            mLayoutWifiList.setVisibility(View.VISIBLE);
            mLayoutWifiFailed.setVisibility(View.GONE);
            // A new adapter is built on every refresh, so row states set by refreshList are reset.
            mWifiAdapter = new WifiListAdapter(mContext, mWifiList);
            mWifiListView.setAdapter(mWifiAdapter);
        } else {
            mLayoutWifiFailed.setVisibility(View.VISIBLE);
            mLayoutWifiList.setVisibility(View.GONE);
        }
    }

    private void initWifiListView() {
        mWifiAdmin = new WifiAdmin(mContext);
        mLayoutWifi = (RelativeLayout) findViewById(R.id.layout_wifi_lists);
        // Reached either from onCreate on later launches or from Next on first run, once per path.
        mLayoutWifi.setVisibility(View.VISIBLE);
        mWifiListView = (ListView) findViewById(R.id.list_wifi);
        LinearLayout layoutWifiRefresh = (LinearLayout) findViewById(R.id.layout_refresh);
        mLayoutWifiList = (LinearLayout) findViewById(R.id.layout_wifi_list);
        mLayoutWifiFailed = (LinearLayout) findViewById(R.id.layout_wifi_failed);
        mIvCancel = (ImageView) findViewById(R.id.image_main_cancle);
        TextView textConnectHint = (TextView) findViewById(R.id.text_connect_hint_html);
        // Underlines the text so the agreement link looks clickable.
        textConnectHint.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textConnectHint.getPaint().setAntiAlias(true);

        layoutWifiRefresh.setOnClickListener(this);
        mWifiListView.setOnItemClickListener(this);
        mIvCancel.setOnClickListener(this);
        textConnectHint.setOnClickListener(this);

        getWifiList();
        refreshListAndView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startConnectWifi(position);
    }

    private void startConnectWifi(int position) {
        mWifiSSID = mPreference.getString(Model.SP_WIFI_NAME, ConnectService.HOTSPOT_SSID);
        // Rows that only contain the stored name do nothing when tapped; only an exact SSID match
        // starts a connection.
        if (mWifiList.get(position).SSID.equals(mWifiSSID)) {
            mPosition = position;
            // The list stays disabled until the WIFI_ISCONNECTED check or the success path
            // resolves this attempt.
            mWifiListView.setEnabled(false);
            mWifiAdapter.refreshList(position, R.string.wifi_connecting);

            if (mWifiAdmin.isWifiConnected(mWifiSSID)) {
                mHandler.sendEmptyMessage(WIFI_CONNECT_SUCCESS);
            } else {
                // The password comes from preferences, with the hotspot default when none is
                // stored.
                mWifiAdmin.connectWifi(mWifiList.get(position).SSID, mPreference.getString(Model.SP_WIFI_PASSWORD, ConnectService.HOTSPOT_PASSWORD));
                mHandler.sendEmptyMessageDelayed(WIFI_ISCONNECTED, 2000);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_image_icon:
                // If the socket is already up, the screen skips straight to the success sequence.
                if (MyApplication.getInstance().isbIsSocketConnected()) {
                    mHandler.sendEmptyMessage(CONNECT_SUCCESSFUL);
                } else {
                    // The timeout is armed before the reconnect broadcast is sent, so a fast
                    // failure still finds a timer to cancel.
                    managerConnectAnimation();
                    Intent intent = new Intent(ConnectService.ADAS_REPLY_CONNECT_ACTION);
                    mContext.sendBroadcast(intent);
                }
                break;
            case R.id.image_main_cancle:
                startMainActivityAndCloseConnect();
                break;

            case R.id.image_tick:
            case R.id.text_hint:
                // The tick and its label act as one toggle; Next is enabled only while the tick is
                // selected.
                if (mIvConfirm.isSelected()) {
                    mIvConfirm.setSelected(false);
                    mIvNext.setSelected(true);
                    mIvNext.setEnabled(false);

                    mTvNext.setSelected(true);
                    mTvNext.setEnabled(false);
                } else {
                    mIvConfirm.setSelected(true);
                    mIvNext.setSelected(false);
                    mIvNext.setEnabled(true);

                    mTvNext.setSelected(false);
                    mTvNext.setEnabled(true);
                }
                break;
            case R.id.image_next:
            case R.id.text_next:
                mLayoutHint.setVisibility(View.GONE);
                initWifiListView();
                // The flag is written only after the Wi-Fi page is set up, so leaving before Next
                // shows the hint again next time.
                mPreference.edit().putBoolean(SP_FIRST_ENTER, false).apply();
                break;
            case R.id.layout_refresh:
                getWifiList();
                refreshListAndView();
                break;
            case R.id.tv_help_button:
                if (mTvHelpHint.getVisibility() == View.VISIBLE) {
                    mTvHelpHint.setVisibility(View.GONE);
                } else {
                    mTvHelpHint.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.text_connect_hint_html:
                startAgreementActivity();
                break;
            default:
                break;
        }
    }

    private void startConnectAdas() {
        // The service is started only when the intent carried no type or came from MainActivity;
        // any other type skips it.
        if (mType == null || mType.equals(MainActivity.TYPE_MAIN_TO_WELCOME)) {
            mIntentService = new Intent(mContext, ConnectService.class);
            mContext.startService(mIntentService);
        }
    }

    private void startMainActivity() {
        // Clearing the queue stops any ring or START_ACTIVITY step from running after this screen
        // starts leaving.
        mHandler.removeCallbacksAndMessages(null);
        if (mType != null && mType.equals(MainActivity.TYPE_MAIN_TO_WELCOME)) {
            Intent intent = new Intent();
            // When opened by MainActivity, the screen returns RESULT_OK to it instead of starting
            // a second main screen.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    private void startMainActivityAndCloseConnect() {
        closeService();
        cancelTimer();
        mHandler.removeCallbacksAndMessages(null);
        // Here finish is called without setResult, so a calling MainActivity receives the default
        // RESULT_CANCELED.
        if (mType != null && mType.equals(MainActivity.TYPE_MAIN_TO_WELCOME)) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    private void startCameraAdjustActivity() {
        // Pending messages are removed so no START_ACTIVITY or ring step runs again during finish.
        mHandler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, CameraAdjustActivity.class);
        startActivity(intent);
        finish();
    }

    private void startAgreementActivity() {
        Intent intent = new Intent(this, AgreementActivity.class);
        // The type string carries the caller marker, the same way this activity reads mType.
        intent.setType(AgreementActivity.FROM_WELCOME);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A shared flag on MyApplication tells other code whether the app is in the foreground.
        MyApplication.getInstance().setAppPaused(false);
        UmengUtils.onActivityPageStart(TAG);
        UmengUtils.onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.getInstance().setAppPaused(true);
        UmengUtils.onActivityPageEnd(TAG);
        UmengUtils.onPauseActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back tears everything down: it closes the connection service by broadcast, stops the
        // download service, clears pending steps, drops the hotspot and cancels the timer.
        closeService();
        Intent intent = new Intent(this, DownloadFileService.class);
        mContext.stopService(intent);
        mHandler.removeCallbacksAndMessages(null);
        // 首次进入的提示页上尚未创建 WifiAdmin
        if (mWifiAdmin != null) {
            // Disconnects from the saved hotspot name, or from the default SSID when none is
            // stored.
            mWifiAdmin.disconnectWifi(mPreference.getString(Model.SP_WIFI_NAME, ConnectService.HOTSPOT_SSID));
        }
        cancelTimer();

        finish();
    }

    private void closeService() {
        // The service is closed through a broadcast action rather than stopService, so it must be
        // listening for CLOSE_SERVICE.
        Intent intent = new Intent(ConnectService.CLOSE_SERVICE);
        mContext.sendBroadcast(intent);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with initReceiver in onCreate.
        unregisterReceiver(receiver);
        mHandler.removeCallbacksAndMessages(null);
        cancelTimer();
        // mUpdateVersion exists only if the update check ran, which does not happen on first run.
        if (mUpdateVersion != null) {
            mUpdateVersion.cancelUpdateDialog();
        }
    }

}
