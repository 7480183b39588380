/*
 * Main screen of an ADAS companion app: it shows whether the device socket is connected, the
 * device firmware version and the trip mileage as a row of rolling digit wheels, and it runs a
 * firmware upgrade over that socket. ConnectService broadcasts drive mReceiver, which refreshes
 * the labels and asks the device for "adasInfos". The reply comes back as MSG_DEVICE_INFO_RESP on
 * mHandler, which is registered with MyApplication; it stores version, mileage and alarm settings
 * in mSharedPreferences, rebuilds the wheels and may offer an update. The upgrade runs as a start
 * packet plus MD5, then a device reply carrying a byte offset, then a worker thread that streams
 * the stored file in chunks onto MyApplication's send buffer while progress messages update the
 * dialog. A final state message with the MD5 check result ends the upgrade.
 */
package daltetro.com.adas_android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import daltetro.com.adas_android.JsonTool.JsonTools;
import daltetro.com.adas_android.R;
import daltetro.com.adas_android.connection.socket.ConnectService;
import daltetro.com.adas_android.connection.wifi.WifiAdmin;
import daltetro.com.adas_android.datatransfer.PacketComposer;
import daltetro.com.adas_android.datatransfer.PacketInfo;
import daltetro.com.adas_android.filedownloader.DownloadFileService;
import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.DeviceUpdate;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.UmengUtils;
import daltetro.com.adas_android.utils.Utils;
import daltetro.com.adas_android.wheelViewWidget.adapters.Adapter;
import daltetro.com.adas_android.wheelViewWidget.wheelView.WheelView;

/**
 * One onClick dispatches clicks by view id for both the main-screen controls and the buttons
 * inside the two dialogs this class builds.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Wheel i in the reversed list scrolls (i + 1) * 5 items and gets i * 800 as its time
     * argument. For example, index 0 (the decimal wheel) gets 5 and 0, and index 2 gets 15 and
     * 1600.
     */
    private final static int WHEELVIEW_SPEED = 5;    //滚动速度的倍数
    private static final int WHEELVIEW_ANIMATION_TIME = 800;    //滚动一个轮子花的毫秒数
    /**
     * Intent types set on outgoing intents. An incoming type is read into mType, and a null type
     * is what enables the automatic update prompt.
     */
    public final static String TYPE_MAIN_TO_CAMERA = "main to camera";
    public final static String TYPE_MAIN_TO_WELCOME = "main to welcome";
    public final static String TYPE_MAIN_TO_WELCOME_UPDATE_DEVICE = "main to welcome update device";
    /**
     * Codes handled in mHandler.handleMessage. mHandler is passed to MyApplication.setParams, so
     * messages from outside this class can reach that switch.
     */
    public final static int MSG_ADAS_UPDATE_PROGRESS = 0x1000;
    public final static int MSG_ADAS_UPDATE_PROGRESS_COMPLETED = 0x2000;
    public final static int MSG_FILE_START_RESP_RCVED = 0x888;
    public final static int MSG_UPDATE_STATE = 0x2222;
    public final static int MSG_DEVICE_INFO_RESP = 0x999;
    public final static int MSG_SHOW_ADAS_VERSION_UPDATE = 0x3000;
    public final static int MSG_START_KM_ANIMATION = 0x1111;
    public final static int MSG_UPDATE_TIME_OUT = 0x3333;
    /**
     * Initial delay and repeat period, in milliseconds, of the reconnect timer in
     * startConnectAdas.
     */
    public final static int CONNECT_PERIOD_TIME = 3000;
    public final static int CONNECT_DELAY_TIME = 3000;

    private TextView mTextConnect, mTextDeviceVersion;
    private ImageView mIvRing;
    private SlidingMenu mSlidingMenu;
    private TextView mTextDescribe, mTextVersionName, mTextHintNumber;
    private Button mIvInstall;
    private ProgressBar mProgressBar;
    private TextView mTvInstallHint;
    private LinearLayout mLayoutInstallHint, mLayoutTextKm;
    private RelativeLayout mLayoutUpdate, mLayoutInstall;
    private ImageView mIvInstallLoading;
    private LinearLayout mLayoutInstallBottom;
    private WifiAdmin mWifiAdmin;
    private Toast mToast;
    /**
     * Time of the back or exit press that showed the "press again" toast. A second press within
     * 2000 ms of it closes the app.
     */
    private long mExitTime;
    private String mRemoteVersionCode, mType;
    /**
     * mUpdateHintDialog is rebuilt on every showUpdateAdasDialog call. Whether it exists and is
     * showing decides whether a connect failure may pop mConnectDialog, and whether state or
     * time-out messages act at all.
     */
    private Dialog mUpdateHintDialog, mConnectDialog;
    private String mKm;
    private List<WheelView> mListWheelView;
    private Context mContext;
    private Animation mRingAni;
    private SharedPreferences mSharedPreferences;
    /**
     * Used by deviceUpdate to fetch remote upgrade resources when the phone is not on the device
     * network.
     */
    private DeviceUpdate mDeviceUpdate;
    /**
     * Description, remote version and MD5 are filled by initUpdateHint from the local upgrade JSON
     * before the update dialog is shown.
     */
    private String mDescribe;
    private String mMD5;
    private final int REQUEST_CODE = 100;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Byte offset reached in the upgrade file. It starts at the offset the device asked for, so
     * the percentage includes bytes already sent.
     */
    private long mProgress = 0;
    /**
     * Set by sendUpgradeStartMsg before any chunk is sent, and used as the divisor when
     * sendUpgradeFile computes the percentage.
     */
    private long mFileSize;// 文件的总大小
    /**
     * Each read takes up to 8192 file bytes. The send buffer adds 12 bytes so a packet head of at
     * most that size fits in front of a full chunk.
     */
    private static final int FILE_BUFF_SIZE = 8192;
    private static final int SEND_BUFF_SIZE = FILE_BUFF_SIZE + 12;
    private File mCacheDir;
    private File mLocalJsonFile;
    private JsonTools mJsonTools;
    /**
     * Written by the upload thread and read on the UI thread when MSG_ADAS_UPDATE_PROGRESS is
     * handled.
     */
    private int progress;//进度度数 0--100
    /**
     * Cleared on the first device-info reply, so the automatic update prompt is checked at most
     * once per activity instance.
     */
    private boolean mIsUpdateHint = true;//判断两次连接若当前状态为升级Adas状态将不再进行弹窗提示

    /**
     * Runs on the UI thread, and every message is ignored once the activity is finishing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    case MSG_START_KM_ANIMATION: {
                        startKmAnimation();
                    }
                    break;
                    case MSG_DEVICE_INFO_RESP: {//处理Adas信息
                        JSONObject jsonObject;
                        try {
                            // A reply that fails to parse is dropped without touching preferences,
                            // wheels or labels.
                            jsonObject = JSON.parseObject(msg.obj.toString());
                        } catch (Exception e) {
                            break;
                        }
                        saveDeviceInfo(jsonObject);

                        // Runs initUpdateHint off the UI thread because it reads a file. It only
                        // prompts when the activity was opened with no intent type, and the dialog
                        // itself is shown through MSG_SHOW_ADAS_VERSION_UPDATE.
                        new Thread(new Runnable() {//启动线程判断是否提示版本更新
                            @Override
                            public void run() {
                                if (mIsUpdateHint && mType == null) {
                                    mIsUpdateHint = false;
                                    initUpdateHint(false);
                                }
                            }
                        }).start();

                        // Wheels are rebuilt from the mileage saveDeviceInfo just stored, and the
                        // scroll starts from a separate message 100 ms later.
                        initWheelView();//开始初始化公里数
                        mHandler.sendEmptyMessageDelayed(MSG_START_KM_ANIMATION, 100);
                        //显示连接的数据
                        updateData();
                    }
                    break;
                    case MSG_FILE_START_RESP_RCVED: {
                        // The device's reply is the byte offset from which it wants the file. -2
                        // and other negatives start nothing, and sending runs on its own thread
                        // because it reads the file and queues packets in a loop.
                        final int range = (Integer) msg.obj;
                        if (range != -2 && range >= 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // 发送升级文件
                                    sendUpgradeFile(range);
                                }
                            }).start();
                        }
                    }
                    break;
                    case MSG_ADAS_UPDATE_PROGRESS: {
                        mProgressBar.setProgress(progress);
                        mTextHintNumber.setText(progress + "%");
                        // Reaching 100% schedules the completion view one second later.
                        if (mProgressBar.getProgress() == 100) {
                            mHandler.sendEmptyMessageDelayed(MSG_ADAS_UPDATE_PROGRESS_COMPLETED, 1000);
                        }
                    }
                    break;
                    case MSG_ADAS_UPDATE_PROGRESS_COMPLETED: {
                        mTvInstallHint.setText(R.string.install_complete);
                        mIvInstallLoading.startAnimation(mRingAni);
                        mIvInstallLoading.setVisibility(View.VISIBLE);
                        mLayoutInstallBottom.setVisibility(View.GONE);

                        // After completion the dialog waits 4000 ms for MSG_UPDATE_STATE. If that
                        // message dismisses the dialog first, this time-out finds it not showing
                        // and does nothing.
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME_OUT, 4000);
                    }
                    break;
                    case MSG_UPDATE_STATE: {
                        JSONObject jsonObjects = JSON.parseObject(msg.obj.toString());
                        // The state message only counts while the update dialog is open. A true
                        // md5CheckResult saves the new version and returns to WelcomeActivity;
                        // false just reports failure.
                        if (mUpdateHintDialog != null && mUpdateHintDialog.isShowing()) {
                            mUpdateHintDialog.dismiss();
                            boolean md5CheckResult = jsonObjects.getBoolean("md5CheckResult");
                            if (md5CheckResult) {
                                Utils.ToastHint(mContext, R.string.upgrade_successful, false);
                                startWelcomeActivityWhenConnect();
                            } else {
                                Utils.ToastHint(mContext, R.string.upgrade_failed, false);
                            }
                        }
                    }
                    break;
                    // Posted by initUpdateHint from its worker thread so the dialog is built on
                    // the UI thread.
                    case MSG_SHOW_ADAS_VERSION_UPDATE: {
                        showUpdateAdasDialog();
                    }
                    break;
                    case MSG_UPDATE_TIME_OUT: {
                        if (mUpdateHintDialog != null && mUpdateHintDialog.isShowing()) {
                            mUpdateHintDialog.dismiss();
                            Utils.ToastHint(mContext, R.string.upgrade_failed, false);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * 广播接收者
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isFinishing()) {
                if (action.equals(ConnectService.ADAS_CONNECT_SUCCESS_ACTION)) {
                    if (mConnectDialog != null && mConnectDialog.isShowing()) {
                        mConnectDialog.dismiss();
                    }
                    updateData();
                    sendMsg(PacketInfo.PackType.PT_CMD, "adasInfos", "YES");
                } else if (action.equals(ConnectService.ADAS_CONNECT_FAILED_ACTION)) {
                    updateData();
                    if (!MyApplication.getInstance().isAppPaused()) {
                        if (mUpdateHintDialog != null) {
                            if (!mUpdateHintDialog.isShowing()) {
                                showConnectDialog();
                            }
                        } else {
                            showConnectDialog();
                        }
                    }
                }
            }
        }
    };

    /**
     * Stores the device version, the trip mileage cut to one decimal and three alarm settings from
     * the nested "settings" object. commit writes them before the wheels are rebuilt from the same
     * preferences.
     */
    private void saveDeviceInfo(JSONObject jsonObject) {
        String version = jsonObject.getString("version");
        String jsonKm = jsonObject.getString(Model.TRIP_MILEAGE);
        if (!jsonKm.contains(".")) {
            jsonKm = jsonKm + ".0";
        }

        // Appending ".0" guarantees a decimal point, and indexOf + 2 keeps exactly one digit after
        // it. For example, "123.456" becomes "123.4" and "57" becomes "57.0".
        String km = jsonKm.substring(0, jsonKm.indexOf(".") + 2);
        JSONObject settingsObject = jsonObject.getJSONObject("settings");
        mSharedPreferences.edit().putString(Model.SP_ADAS_FILE_VERSION_CODE, version).putString(Model.SP_TRIP_MILEAGE, km).
                putInt(Model.SP_SETTING_CRASH_ALARM, settingsObject.getIntValue(Model.COLLISION_WARNING_GRANULARITY)).
                putInt(Model.SP_SETTING_LANE_ALARM, settingsObject.getIntValue(Model.LANE_WARNING_GRANULARITY)).
                putInt(Model.SP_SETTING_CRASH_ALARM_SOUND_VALUE, settingsObject.getIntValue(Model.ALARM_VOLUME))
                .commit();
    }

    /**
     * The handler is registered with MyApplication and mContext and mSharedPreferences are
     * assigned before loadView, which reads them through updateData and initWheelView and sends
     * the first info request.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PushAgent.getInstance(getApplicationContext()).onAppStart();
        MyApplication.getInstance().setParams(mHandler, getApplication());
        mContext = getApplicationContext();
        mSharedPreferences = Utils.getPrivateConfigSP(getApplicationContext());
        mSlidingMenu = new DrawerView(this).initSlidingMenu();
        mDeviceUpdate = new DeviceUpdate(this);
        // Null when the caller set no type. Only a null type lets the first device-info reply
        // trigger the update prompt.
        mType = getIntent().getType();
        mWifiAdmin = new WifiAdmin(mContext);
        initReceiver();
        loadView();
        initRingAnimation();
        initGradeDir();
    }


    /**
     * 初始化升级的目录
     */
    private void initGradeDir() {
        // The upgrade cache folder lives under the app's internal files directory and is created
        // if missing. mLocalJsonFile is the upgrade description JSON inside it.
        mCacheDir = new File(mContext.getFilesDir().toString() + Model.UPGRADE_FILE_DIR);
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        mLocalJsonFile = new File(mCacheDir, Model.UPGRADE_FILE_JSON_NAME);
        mJsonTools = new JsonTools();
    }

    /**
     * 初始化版本升级提示
     */
    private void initUpdateHint(boolean isNeedHint) {
        if (MyApplication.getInstance().isbIsSocketConnected() && mLocalJsonFile.exists() && mLocalJsonFile.isFile()) {
            if (Utils.isHasNewVersion(mSharedPreferences.getString(Model.SP_ADAS_FILE_VERSION_CODE, "1.0.0"),
                    mSharedPreferences.getString(Model.SP_UPGRADE_FILE_VERSION_CODE, "1.0.0"))) {
                // A null read shows neither the dialog nor a toast.
                String result = mJsonTools.readLocalJsonFile(mLocalJsonFile);
                if (result != null) {
                    // The version, describe and MD5 keys are read into fields that the dialog and
                    // sendUpgradeStartMsg use later.
                    JSONObject resObj = JSONObject.parseObject(result);
                    mRemoteVersionCode = resObj.get("version").toString();
                    mDescribe = resObj.get("describe").toString();
                    mMD5 = resObj.get("MD5").toString();

                    mHandler.sendEmptyMessage(MSG_SHOW_ADAS_VERSION_UPDATE);
                }
            } else {
                if (isNeedHint) {
                    Utils.ToastHint(mContext, R.string.the_new_version, true);
                }
            }
        } else {
            if (isNeedHint) {
                Utils.ToastHint(mContext, R.string.the_new_version, true);
            }
        }
    }

    /**
     * 加载视图
     */
    private void loadView() {
        // Wires every main-screen control to onClick, requests device info, shows the current
        // connection state and starts a first wheel animation from the stored mileage.
        TextView tvSetting = (TextView) findViewById(R.id.tv_main_my_adas);//我的ADAS
        TextView tvService = (TextView) findViewById(R.id.tv_main_service);//使用帮助
        TextView tvInstallHelper = (TextView) findViewById(R.id.tv_main_camera_adjust);//安装调试
        TextView tvDeviceUpdate = (TextView) findViewById(R.id.tv_device_update);//设备升级
        ImageView tvAbout = (ImageView) findViewById(R.id.iv_main_app_setting);//设置
        mIvRing = (ImageView) findViewById(R.id.iv_main_ring);
        TextView tvExit = (TextView) findViewById(R.id.main_exit);
        mTextConnect = (TextView) findViewById(R.id.tv_adas_connection);
        mTextDeviceVersion = (TextView) findViewById(R.id.tv_device_version);

        tvSetting.setOnClickListener(this);
        tvService.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
        tvInstallHelper.setOnClickListener(this);
        tvExit.setOnClickListener(this);
        tvDeviceUpdate.setOnClickListener(this);

        // The key/value sendMsg queues only when the socket is already connected, so a
        // disconnected start sends nothing here.
        sendMsg(PacketInfo.PackType.PT_CMD, "adasInfos", "YES");
        updateData();
        // 初始化轮子的属性
        initWheelView();
        // initWheelView adds the integer digits left to right and the decimal wheel last.
        // Reversing puts the decimal wheel at index 0 and the leading digit at the end, so the
        // leading digit scrolls the most.
        Collections.reverse(mListWheelView);
        for (int i = 0; i < mListWheelView.size(); i++) {
            startScroll(mListWheelView.get(i), i * WHEELVIEW_SPEED + WHEELVIEW_SPEED,
                    i * WHEELVIEW_ANIMATION_TIME);
        }
    }


    /**
     * 初始化轮子
     */
    private void initWheelView() {
        mLayoutTextKm = (LinearLayout) findViewById(R.id.layout_text_km);

        // The stored mileage is normalised the same way as in saveDeviceInfo, with ".0" appended
        // when there is no point.
        mKm = mSharedPreferences.getString(Model.SP_TRIP_MILEAGE, "0.0");
        if (!mKm.contains(".")) {
            mKm = mKm + ".0";
        }

        String headKm = mKm.substring(0, mKm.indexOf("."));
        mListWheelView = new ArrayList<WheelView>();
        //移除原有view
        mLayoutTextKm.removeAllViews();
        mListWheelView.clear();

        for (int i = 0; i < headKm.length(); i++) {
            WheelView wheelView = new WheelView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            wheelView.setLayoutParams(params);
            initWheel(wheelView, i);
            mLayoutTextKm.addView(wheelView);//添加进线性布局
            mListWheelView.add(wheelView);
        }

        TextView textPoint = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        textPoint.setLayoutParams(params);
        textPoint.setText(".");
        textPoint.setTextSize(50);
        textPoint.setTextColor(getResources().getColor(R.color.km_color));
        mLayoutTextKm.addView(textPoint);

        WheelView wheelView = new WheelView(mContext);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        wheelView.setLayoutParams(params2);
        initWheel(wheelView, -1);
        mLayoutTextKm.addView(wheelView);
        mListWheelView.add(wheelView);
    }

    /**
     * 初始化轮子
     *
     * @param wheel    轮子
     * @param position 整数部分的位数下标，-1 表示小数位
     */
    private void initWheel(final WheelView wheel, final int position) {
        wheel.setViewAdapter(new Adapter(mContext));
        wheel.setCurrentItem(0);
        wheel.setCyclic(true);
        wheel.setEnabled(false);
        wheel.setInterpolator(new LinearInterpolator());

        wheel.addScrollingListener(new WheelView.OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The decimal wheel's finish also stops and hides the spinning ring that
                // startKmAnimation showed.
                if (position == -1) {
                    // Takes the single digit after the point. For example, "123.4" gives 4.
                    String lastkm = mKm.substring(mKm.indexOf(".") + 1, mKm.indexOf(".") + 2);
                    wheel.setCurrentItem(Integer.valueOf(lastkm));
                    mIvRing.clearAnimation();
                    mIvRing.setVisibility(View.GONE);
                } else {
                    String headKm = mKm.substring(0, mKm.indexOf("."));
                    // Both branches take the one character at position. For example, head "123" at
                    // position 1 gives 2, and head "7" at position 0 gives 7.
                    if (headKm.length() == 1) {
                        wheel.setCurrentItem(Integer.valueOf(headKm.substring(position, headKm.length())));
                    } else {
                        wheel.setCurrentItem(Integer.valueOf(headKm.substring(position, position + 1)));
                    }
                }
            }
        });
    }

    /**
     * 开始滚动轮子
     */
    private void startScroll(WheelView wheel, int position, int time) {
        wheel.scroll(position, time);
    }

    /**
     * 更新数据
     */
    private void updateData() {
        if (MyApplication.getInstance().isbIsSocketConnected()) {
            mTextConnect.setText(R.string.main_adas_connection);
            mTextDeviceVersion.setText(mSharedPreferences.getString(Model.SP_ADAS_FILE_VERSION_CODE, "1.0.0"));
            mTextDeviceVersion.setVisibility(View.VISIBLE);
        } else {
            mTextConnect.setText(R.string.main_adas_connection_failed);
            mTextDeviceVersion.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One animation instance is shared by the mileage ring and the install-loading icon. fillAfter
     * keeps its last frame when it ends.
     */
    private void initRingAnimation() {
        mRingAni = AnimationUtils.loadAnimation(this,
                R.anim.main_ring_rotate);
        mRingAni.setFillAfter(true);
        LinearInterpolator lin = new LinearInterpolator();
        mRingAni.setInterpolator(lin);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectService.ADAS_CONNECT_SUCCESS_ACTION);
        filter.addAction(ConnectService.ADAS_CONNECT_FAILED_ACTION);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Called 100 ms after initWheelView rebuilt the list, so the reverse gives the same
     * decimal-first order as in loadView.
     */
    private void startKmAnimation() {
        mIvRing.setVisibility(View.VISIBLE);
        mIvRing.startAnimation(mRingAni);
        Collections.reverse(mListWheelView);
        for (int i = 0; i < mListWheelView.size(); i++) {
            startScroll(mListWheelView.get(i), i * WHEELVIEW_SPEED + WHEELVIEW_SPEED,
                    i * WHEELVIEW_ANIMATION_TIME);
        }
    }

    /**
     * 显示更新adas固件弹窗
     */
    private void showUpdateAdasDialog() {
        View layout = LayoutInflater.from(this).inflate(
                R.layout.dialog_update_adas, null);
        Button imageConfirm = (Button) layout
                .findViewById(R.id.image_adas_update);
        Button imageCancel = (Button) layout
                .findViewById(R.id.image_adas_no_update);
        mIvInstall = (Button) layout.findViewById(R.id.image_install);
        mLayoutInstallHint = (LinearLayout) layout.findViewById(R.id.layout_text_hint);
        mTvInstallHint = (TextView) layout.findViewById(R.id.text_install_hint);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        mIvInstallLoading = (ImageView) layout.findViewById(R.id.image_install_loading);
        mTextHintNumber = (TextView) layout.findViewById(R.id.text_update_number);
        mLayoutInstallBottom = (LinearLayout) layout.findViewById(R.id.layout_install_bottom);

        mLayoutUpdate = (RelativeLayout) layout.findViewById(R.id.layout_adas_update);
        mLayoutInstall = (RelativeLayout) layout.findViewById(R.id.layout_adas_install);
        mTextVersionName = (TextView) layout.findViewById(R.id.text_version);
        mTextDescribe = (TextView) layout.findViewById(R.id.text_describe);
        mTextDescribe.setMovementMethod(ScrollingMovementMethod.getInstance());

        imageConfirm.setOnClickListener(this);
        imageCancel.setOnClickListener(this);
        mIvInstall.setOnClickListener(this);
        mUpdateHintDialog = new Dialog(this, R.style.normal_dialog);

        mUpdateHintDialog.setContentView(layout);
        mUpdateHintDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击了dialog的返回键
                    if (mUpdateHintDialog.isShowing()) {
                        // Back is swallowed while the progress area or the completion spinner is
                        // visible, so the dialog cannot be closed during sending or while waiting
                        // for the result.
                        if (mLayoutInstallBottom.getVisibility() == View.VISIBLE || mIvInstallLoading.getVisibility() == View.VISIBLE) {//当安装过程中点击了返回键，不返回键起作用
                            return true;
                        }
                    }
                }
                return false;// 默认返回 false
            }
        });

        mUpdateHintDialog.setCanceledOnTouchOutside(false);
        // 设置宽度
        WindowManager windowManager = this.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = mUpdateHintDialog.getWindow().getAttributes();
        lp.width = display.getWidth();
        mUpdateHintDialog.getWindow().setAttributes(lp);
        mUpdateHintDialog.show();
    }

    /**
     * 显示连接adas提示弹窗
     */
    private void showConnectDialog() {
        // A new connect dialog is built only when none is showing, so repeated failure broadcasts
        // or clicks do not stack dialogs.
        if (mConnectDialog == null || !mConnectDialog.isShowing()) {
            View layout = LayoutInflater.from(this).inflate(
                    R.layout.dialog_connect_adas, null);
            Button imageConfirm = (Button) layout
                    .findViewById(R.id.image_connect_confirm);
            Button imageCancel = (Button) layout
                    .findViewById(R.id.image_connect_cancle);
            imageConfirm.setOnClickListener(this);
            imageCancel.setOnClickListener(this);

            mConnectDialog = new Dialog(this, R.style.normal_dialog);
            mConnectDialog.setContentView(layout);
            mConnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Returns false in every case, so back closes this dialog normally.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && mConnectDialog != null
                            && mConnectDialog.isShowing()) {
                    }
                    return false;// 默认返回 false
                }
            });
            mConnectDialog.show();
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_main_my_adas:// 我的ADAS
                if (MyApplication.getInstance().isbIsSocketConnected()) {
                    startActivity(MyAdasActivity.class);
                } else {
                    showConnectDialog();
                }
                break;
            case R.id.iv_main_app_setting:
                if (mSlidingMenu.isMenuShowing()) {
                    mSlidingMenu.showContent();
                } else {
                    mSlidingMenu.showMenu();
                }
                break;
            case R.id.tv_main_service:// 使用帮助
                startActivity(HelpActivity.class);
                break;
            case R.id.tv_main_camera_adjust://安装辅助
                if (MyApplication.getInstance().isbIsSocketConnected()) {
                    startCameraAdjustActivity();
                } else {
                    showConnectDialog();
                }
                break;
            case R.id.main_exit:
                exit();
                break;
            case R.id.image_adas_no_update:
                mUpdateHintDialog.dismiss();
                break;
            // Moves the dialog from the prompt stage to the install stage and shows the version
            // and description that initUpdateHint read.
            case R.id.image_adas_update:// 更新
                mLayoutUpdate.setVisibility(View.GONE);
                mLayoutInstall.setVisibility(View.VISIBLE);
                mTextVersionName.setText(getResources().getString(R.string.device_name) + mRemoteVersionCode);
                mTextDescribe.setText(mDescribe);
                break;
            // updateView must run first, because its visibilities are what block the back key once
            // the upload starts.
            case R.id.image_install:
                if (MyApplication.getInstance().isbIsSocketConnected()) {
                    updateView();
                    sendUpgradeStartMsg();
                } else {
                    Toast.makeText(mContext, R.string.adas_no_connect, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.image_connect_cancle: {
                mConnectDialog.dismiss();
            }
            break;
            // The connection is checked again, so a link restored while the dialog was open just
            // dismisses it. Otherwise the service is told to close and WelcomeActivity takes over.
            case R.id.image_connect_confirm: {
                mConnectDialog.dismiss();
                if (!MyApplication.getInstance().isbIsSocketConnected()) {
                    closeService();
                    startWelcomeActivity();
                }
            }
            break;
            case R.id.tv_device_update:
                deviceUpdate();
                break;
            default:
                break;
        }

    }

    /**
     * Swaps the install button and hint for the progress area.
     */
    private void updateView() {
        mIvInstall.setVisibility(View.INVISIBLE);
        mLayoutInstallHint.setVisibility(View.GONE);
        mTvInstallHint.setVisibility(View.VISIBLE);
        mLayoutInstallBottom.setVisibility(View.VISIBLE);
    }

    /**
     * 由于socket连接断开跳转欢迎界面
     */
    private void startWelcomeActivity() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 开始摄像头校准activity
     */
    private void startCameraAdjustActivity() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), CameraAdjustActivity.class);
        intent.setType(TYPE_MAIN_TO_CAMERA);
        startActivity(intent);
        finish();
    }

    /**
     * The start packet announces range 0, the file length and the file name. The device's answer
     * arrives as MSG_FILE_START_RESP_RCVED with the offset to send from, and the MD5 packet
     * follows the start packet.
     */
    @SuppressLint("UseValueOf")
    private void sendUpgradeStartMsg() {
        // 起始升级文件
        File file = getUpgradeFile();
        if (file != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("range", 0);
            map.put("fileLen", file.length());
            map.put("fileName", file.getName());
            mFileSize = file.length();
            // 发送起始升级命令
            sendMsg(PacketInfo.PackType.PT_FILE_START, map);
            // 发送升级文件的MD5码
            sendMsg(PacketInfo.PackType.PT_CMD, "UpgradeMd5", mMD5);
        } else {
            Toast.makeText(mContext, "already is the lastest version",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 得到升级的文件
     *
     * @return 升级的文件
     */
    public File getUpgradeFile() {
        String version = mSharedPreferences.getString(Model.SP_UPGRADE_FILE_VERSION_CODE, "1.0.0");
        if (!version.equals("1.0.0")) {
            String saveFileFolder = getApplicationContext().getFilesDir() + Model.UPGRADE_FILE_SAVE_FOLDER + version;
            File folder = new File(saveFileFolder);
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                return files[0];
            }
        }
        return null;
    }

    /**
     * 发送升级文件
     */
    private void sendUpgradeFile(int position) {
        File file = getUpgradeFile();
        try {
            if (file != null) {
                PacketComposer packetComposer = new PacketComposer();
                FileInputStream fis = new FileInputStream(file);
                FileChannel channel = fis.getChannel();
                // 分配缓存空间
                ByteBuffer bodyBuffer = ByteBuffer.allocateDirect(FILE_BUFF_SIZE);
                ByteBuffer totalBuffer = ByteBuffer.allocateDirect(SEND_BUFF_SIZE);
                // 读取文件
                channel.position(position);
                mProgress = position;
                // 从文件通道读入字节到bodyBuffer中，读完或连接断开时停止
                int size = 0;
                while ((size = channel.read(bodyBuffer)) != -1
                        && MyApplication.getInstance().isbIsSocketConnected()) {
                    // rewind plus limit(size) exposes exactly the bytes just read, so the last
                    // short chunk carries no stale data.
                    bodyBuffer.rewind();
                    bodyBuffer.limit(size);
                    // 创建包头
                    byte[] headBytes = packetComposer.composeHeadByte(
                            PacketInfo.PackType.PT_FILE_SENDING, size);
                    // The combined buffer is filled from the start, and limit and position are
                    // then set by hand so readers see head plus body only.
                    totalBuffer.rewind();
                    totalBuffer.put(headBytes);
                    totalBuffer.put(bodyBuffer);
                    totalBuffer.limit(totalBuffer.position());
                    totalBuffer.position(0);
                    // 将包添加到发送包队列中
                    putBlockingPacketBuffer(totalBuffer);
                    bodyBuffer.clear();
                    mProgress = mProgress + size;
                    // The long arithmetic avoids overflow. For example, a 20000-byte file sent
                    // from 0 reports 40, then 81, then 100.
                    progress = (int) (mProgress * 100 / mFileSize);
                    if (!isFinishing()) {
                        mHandler.sendEmptyMessage(MSG_ADAS_UPDATE_PROGRESS);
                    }
                }
                fis.close();

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始activity
     *
     * @param activity 要启动的activity
     */
    private void startActivity(Class<?> activity) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), activity);
        startActivity(intent);
    }

    /**
     * 设备升级
     */
    private void deviceUpdate() {
        if (MyApplication.getInstance().isbIsSocketConnected()) {
            initUpdateHint(true);
        } else {
            Intent intent = new Intent(this, DownloadFileService.class);
            mContext.stopService(intent);
            if (Utils.isNetworkStatusOK(mContext) && !mWifiAdmin.isWifiConnected(mSharedPreferences.getString(Model.SP_WIFI_NAME, ConnectService.HOTSPOT_SSID))) {
                mDeviceUpdate.loadRemoteResources();
            } else {
                Utils.ToastHint(mContext, R.string.no_netWork, true);
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSlidingMenu.isMenuShowing()) {
                mSlidingMenu.showContent();
            } else {
                exit();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * 退出
     */
    private void exit() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            mToast = Toast.makeText(mContext, getResources().getString(R.string.main_back_exit), Toast.LENGTH_SHORT);
            mToast.show();
            mExitTime = System.currentTimeMillis();
        } else {
            if (mToast != null) {
                mToast.cancel();
            }
            closeService();
            Intent intent = new Intent(this, DownloadFileService.class);
            mContext.stopService(intent);
            finish();
        }
    }

    /**
     * 关闭服务
     */
    private void closeService() {
        Intent intent = new Intent(ConnectService.CLOSE_SERVICE);
        mContext.sendBroadcast(intent);
    }

    /**
     * 发送socket消息
     */
    private void sendMsg(final PacketInfo.PackType type, Map<String, Object> map) {
        PacketComposer packetComposer = new PacketComposer();
        final ByteBuffer msgBuffer = packetComposer.composePacket(type, map);
        new Thread(new Runnable() {// 发送消息
            @Override
            public void run() {
                putBlockingPacketBuffer(msgBuffer);
            }
        }).start();
    }

    /**
     * 发送socket消息
     */
    private void sendMsg(final PacketInfo.PackType type, String key, String value) {
        if (MyApplication.getInstance().isbIsSocketConnected()) {
            Map<String, Object> sendMap = new HashMap<String, Object>();
            sendMap.put(key, value);
            PacketComposer packetComposer = new PacketComposer();
            ByteBuffer msgBuffer = packetComposer.composePacket(type, sendMap);
            putBlockingPacketBuffer(msgBuffer);
        }
    }

    /**
     * 将包添加到发送包队列中
     */
    private void putBlockingPacketBuffer(ByteBuffer buffer) {
        MyApplication.getInstance().getBlockingSendBuffer().put(buffer);
    }

    /**
     * 开始连接adas
     */
    private void startConnectAdas() {
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (MyApplication.getInstance().isbIsSocketConnected()) {
                    startWelcomeActivityWhenConnect();
                } else {
                    Intent intent = new Intent(ConnectService.ADAS_REPLY_CONNECT_ACTION);
                    mContext.sendBroadcast(intent);
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, CONNECT_DELAY_TIME, CONNECT_PERIOD_TIME);
    }

    /**
     * 取消定时器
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

    /**
     * Posted to the UI thread because callers include the timer thread. It saves the remote
     * version as the device version, drops pending messages such as the 4000 ms time-out, and
     * opens Welcome with the update-device type.
     */
    private void startWelcomeActivityWhenConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mSharedPreferences.edit().putString(Model.SP_ADAS_FILE_VERSION_CODE, mRemoteVersionCode).commit();
                    mHandler.removeCallbacksAndMessages(null);
                    Intent intents = new Intent(getApplicationContext(), WelcomeActivity.class);
                    intents.setType(TYPE_MAIN_TO_WELCOME_UPDATE_DEVICE);
                    startActivity(intents);
                    finish();
                }
            }
        });
    }

    /**
     * Registers mHandler with MyApplication again each time the screen returns, and clears the
     * paused flag that mReceiver checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setParams(mHandler, getApplication());
        updateData();
        MyApplication.getInstance().setAppPaused(false);
        UmengUtils.onActivityPageStart("MainActivity");
        UmengUtils.onResumeActivity(this);
    }

    /**
     * The paused flag set here stops connection failures from popping the connect dialog while the
     * screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.getInstance().setAppPaused(true);
        UmengUtils.onActivityPageEnd("MainActivity");
        UmengUtils.onPauseActivity(this);
    }

    /**
     * Unregisters the receiver, drops pending handler messages, stops the reconnect timer and
     * dismisses any dialog still showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        cancelTimer();
        if (mUpdateHintDialog != null && mUpdateHintDialog.isShowing()) {
            mUpdateHintDialog.dismiss();
        }
        if (mConnectDialog != null && mConnectDialog.isShowing()) {
            mConnectDialog.dismiss();
        }
    }
}
