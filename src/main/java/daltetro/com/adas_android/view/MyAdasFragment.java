/*
 * Settings screen for collision-warning and lane-warning sensitivity (loose, normal, tight) and
 * for the collision alarm volume. onCreateView loads saved values from the private
 * SharedPreferences into the views, then registers mHandler with MyApplication so setting
 * responses come back here. A user change is accepted only while MyApplication reports the socket
 * connected: the choice is saved through mEditor, and sendMsg wraps the key and value in a PT_CMD
 * packet placed in the application's send buffer. A later MSG_SETTING_RESP message shows a success
 * or failure toast; without a connection the controls show a not-connected hint instead.
 */
package daltetro.com.adas_android.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.datatransfer.PacketComposer;
import daltetro.com.adas_android.datatransfer.PacketInfo;
import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.UmengUtils;
import daltetro.com.adas_android.utils.Utils;

/**
 * My Adas Entrance
 */
public class MyAdasFragment extends CustomizedFragment implements View.OnClickListener {

    private final String TAG = "MyAdasFragment";
    private View view;
    private Activity mActivity;

    private TextView mTvCrashAlarmLoose;   // 碰撞预警宽松
    private TextView mTvCrashAlarmNormal;  // 碰撞预警常用
    private TextView mTvCrashAlarmTight;   // 碰撞预警紧凑
    private TextView mTvLaneAlarmLoose;    // 车道预警宽松
    private TextView mTvLaneAlarmNormal;   // 车道预警常用
    private TextView mTvLaneAlarmTight;    // 车道预警紧凑
    /**
     * Shows the current alarm volume number beside mCrashSoundSeekBar.
     */
    private TextView mTvCrashSoundValue;

    private SharedPreferences mSharedPreferences;
    /**
     * Editor obtained once in onCreateView; every write through it ends with apply.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Last toast shown, kept so the next click or a back press can cancel it early.
     */
    private Toast mToast;
    private SeekBar mCrashSoundSeekBar;
    /**
     * Volume used for both the SeekBar and its text when nothing has been saved yet.
     */
    private static final int SEEKBAR_DEFAULT = 50;

    /**
     * Message code that mHandler treats as a setting response; the sender must put the JSON reply
     * in msg.obj.
     */
    public static final int MSG_SETTING_RESP = 0x0111;


    public MyAdasFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_myadas, container, false);
        mActivity = getActivity();
        // The preferences and editor must exist before setViewState reads them and before any
        // click writes.
        mSharedPreferences = Utils.getPrivateConfigSP(mActivity);
        mEditor = mSharedPreferences.edit();
        loadView();
        // Must run after loadView, because it selects the views that loadView looks up.
        setViewState();
        // Hands MyApplication this fragment's handler so setting responses reach mHandler.
        MyApplication.getInstance().setParams(mHandler, getContext());
        return view;
    }

    private void loadView() {
        ImageView imageBack = (ImageView) view.findViewById(R.id.iv_setting_back);

        mTvCrashAlarmLoose = (TextView) view.findViewById(R.id.tv_setting_crash_alarm_loose);
        mTvCrashAlarmNormal = (TextView) view.findViewById(R.id.tv_setting_crash_alarm_normal);
        mTvCrashAlarmTight = (TextView) view.findViewById(R.id.tv_setting_crash_alarm_tight);

        mTvLaneAlarmLoose = (TextView) view.findViewById(R.id.tv_setting_lane_alarm_loose);
        mTvLaneAlarmNormal = (TextView) view.findViewById(R.id.tv_setting_lane_alarm_normal);
        mTvLaneAlarmTight = (TextView) view.findViewById(R.id.tv_setting_lane_alarm_tight);

        mTvCrashSoundValue = (TextView) view.findViewById(R.id.tv_crash_alarm_sound_value);

        // 初始化SeekBar
        initSeekBar();

        imageBack.setOnClickListener(this);

        mTvCrashAlarmLoose.setOnClickListener(this);
        mTvCrashAlarmNormal.setOnClickListener(this);
        mTvCrashAlarmTight.setOnClickListener(this);

        mTvLaneAlarmLoose.setOnClickListener(this);
        mTvLaneAlarmNormal.setOnClickListener(this);
        mTvLaneAlarmTight.setOnClickListener(this);

    }

    private void initSeekBar() {
        mCrashSoundSeekBar = (SeekBar) view.findViewById(R.id.crash_sound_seekbar);
        mCrashSoundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With no connection, the bar snaps back to the saved value and the hint shows, so
                // dragging cannot change it. Example: saved 50, user drags to 70 while
                // disconnected, bar and text return to 50. The setProgress call here re-enters
                // this method, and the setProgress in setSeekBar can also land here.
                if (isNeedShowToast()) {
                    int crashAlarmValue = mSharedPreferences.getInt(Model.SP_SETTING_CRASH_ALARM_SOUND_VALUE, SEEKBAR_DEFAULT);
                    mCrashSoundSeekBar.setProgress(crashAlarmValue);
                    mTvCrashSoundValue.setText(String.valueOf(crashAlarmValue));
                } else {
                    mTvCrashSoundValue.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved and sent once, when the drag ends, not on every progress
                // step.
                if (isSocketConnected()) {     // socket连接时，才保存设置的值
                    mEditor.putInt(Model.SP_SETTING_CRASH_ALARM_SOUND_VALUE, seekBar.getProgress()).apply();
                    sendMsg(Model.ALARM_VOLUME, seekBar.getProgress());
                }
            }
        });
    }



    /**
     * 根据保存的设置显示UI
     */
    private void setViewState() {
        setCrashAlarm();
        setLaneAlarm();
        setSeekBar();
    }

    /**
     * 设置碰撞预警位置状态
     */
    private void setCrashAlarm() {
        // Crash sensitivity defaults to loose when nothing is saved. A stored value matching none
        // of the three constants leaves no option selected.
        int crashAlarm = mSharedPreferences.getInt(Model.SP_SETTING_CRASH_ALARM, Model.ALARM_LOOSE);
        if (crashAlarm == Model.ALARM_LOOSE) {
            mTvCrashAlarmLoose.setSelected(true);

        } else if (crashAlarm == Model.ALARM_NORMAL) {
            mTvCrashAlarmNormal.setSelected(true);

        } else if (crashAlarm == Model.ALARM_TIGHT) {
            mTvCrashAlarmTight.setSelected(true);

        }
    }

    /**
     * 设置车道预警位置状态
     */
    private void setLaneAlarm() {
        // Lane sensitivity defaults to normal instead, so the two rows can start on different
        // options.
        int laneAlarm = mSharedPreferences.getInt(Model.SP_SETTING_LANE_ALARM, Model.ALARM_NORMAL);
        if (laneAlarm == Model.ALARM_LOOSE) {

            mTvLaneAlarmLoose.setSelected(true);
        } else if (laneAlarm == Model.ALARM_NORMAL) {

            mTvLaneAlarmNormal.setSelected(true);
        } else if (laneAlarm == Model.ALARM_TIGHT) {

            mTvLaneAlarmTight.setSelected(true);
        }
    }

    /**
     * 设置SeekBar状态
     */
    private void setSeekBar() {
        // The text is set here as well, because setProgress runs the listener only when the value
        // actually changes.
        int crashAlarmValue = mSharedPreferences.getInt(Model.SP_SETTING_CRASH_ALARM_SOUND_VALUE, SEEKBAR_DEFAULT);
        mCrashSoundSeekBar.setProgress(crashAlarmValue);
        mTvCrashSoundValue.setText(String.valueOf(crashAlarmValue));
    }

    @Override
    public void onClick(View view) {
        // Cancels the previous toast so repeated taps don't queue up hints.
        if(mToast != null){
            mToast.cancel();
        }
        switch (view.getId()) {
            case R.id.iv_setting_back:
                mActivity.finish();
                break;
            case R.id.tv_setting_crash_alarm_loose:   // 碰撞预警宽松
                // Each option click, when connected, selects only its own view in its row, saves
                // the level and sends the matching granularity command. When disconnected, nothing
                // changes except the hint.
                if (!isNeedShowToast()) {
                    mTvCrashAlarmLoose.setSelected(true);
                    mTvCrashAlarmNormal.setSelected(false);
                    mTvCrashAlarmTight.setSelected(false);

                    commit(Model.SP_SETTING_CRASH_ALARM, Model.ALARM_LOOSE);
                    sendMsg(Model.COLLISION_WARNING_GRANULARITY, Model.ALARM_LOOSE);
                }
                break;
            case R.id.tv_setting_crash_alarm_normal: // 碰撞预警常用
                if (!isNeedShowToast()) {
                    mTvCrashAlarmLoose.setSelected(false);
                    mTvCrashAlarmNormal.setSelected(true);
                    mTvCrashAlarmTight.setSelected(false);

                    commit(Model.SP_SETTING_CRASH_ALARM, Model.ALARM_NORMAL);
                    sendMsg(Model.COLLISION_WARNING_GRANULARITY, Model.ALARM_NORMAL);
                }
                break;
            case R.id.tv_setting_crash_alarm_tight:   // 碰撞预警紧凑
                if (!isNeedShowToast()) {
                    mTvCrashAlarmLoose.setSelected(false);
                    mTvCrashAlarmNormal.setSelected(false);
                    mTvCrashAlarmTight.setSelected(true);

                    commit(Model.SP_SETTING_CRASH_ALARM, Model.ALARM_TIGHT);
                    sendMsg(Model.COLLISION_WARNING_GRANULARITY, Model.ALARM_TIGHT);
                }
                break;
            case R.id.tv_setting_lane_alarm_loose:   // 车道预警宽松
                if (!isNeedShowToast()) {
                    mTvLaneAlarmLoose.setSelected(true);
                    mTvLaneAlarmNormal.setSelected(false);
                    mTvLaneAlarmTight.setSelected(false);

                    commit(Model.SP_SETTING_LANE_ALARM, Model.ALARM_LOOSE);
                    sendMsg(Model.LANE_WARNING_GRANULARITY, Model.ALARM_LOOSE);
                }
                break;
            case R.id.tv_setting_lane_alarm_normal: // 车道预警常用
                if (!isNeedShowToast()) {
                    mTvLaneAlarmLoose.setSelected(false);
                    mTvLaneAlarmNormal.setSelected(true);
                    mTvLaneAlarmTight.setSelected(false);

                    commit(Model.SP_SETTING_LANE_ALARM, Model.ALARM_NORMAL);
                    sendMsg(Model.LANE_WARNING_GRANULARITY, Model.ALARM_NORMAL);
                }
                break;
            case R.id.tv_setting_lane_alarm_tight:   // 车道预警紧凑
                if (!isNeedShowToast()) {
                    mTvLaneAlarmLoose.setSelected(false);
                    mTvLaneAlarmNormal.setSelected(false);
                    mTvLaneAlarmTight.setSelected(true);

                    commit(Model.SP_SETTING_LANE_ALARM, Model.ALARM_TIGHT);
                    sendMsg(Model.LANE_WARNING_GRANULARITY, Model.ALARM_TIGHT);

                }
                break;
        }

    }

    /**
     * Builds a one-entry map, for example ALARM_VOLUME to 70 after a drag to 70, and composes it
     * as a command packet. Does nothing when disconnected.
     */
    private void sendMsg(String key, int value) {
        if (isSocketConnected()) {
            Map<String, Object> sendMap = new HashMap<>();
            sendMap.put(key, value);
            PacketComposer packetComposer = new PacketComposer();
            ByteBuffer msgBuffer = packetComposer.composePacket(PacketInfo.PackType.PT_CMD, sendMap);
            putBlockingPacketBuffer(msgBuffer);
        }
    }


    /**
     * Used as a guard: when the socket is down it shows the not-connected hint as a side effect
     * and returns true.
     */
    private boolean isNeedShowToast() {
        boolean isNeedShowToast = false;
        if (!isSocketConnected()) {
            showToastHint(R.string.adas_no_connect);
            isNeedShowToast = true;
        }
        return isNeedShowToast;
    }

    private boolean isSocketConnected() {
        return MyApplication.getInstance().isbIsSocketConnected();
    }

    private void putBlockingPacketBuffer(ByteBuffer buffer) {
        // Passes the composed packet to the application-wide send buffer.
        MyApplication.getInstance().getBlockingSendBuffer().put(buffer);
    }

    private void commit(String key, int value) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        mEditor.putInt(key, value).apply();
    }

    private void showToastHint(int stringId) {
        // Replaces the kept toast reference so the next click can cancel this one.
        mToast = Toast.makeText(getActivity(), getResources().getString(stringId), Toast.LENGTH_SHORT);
        mToast.show();
    }


    /**
     * Created with no Looper argument, so it handles messages on the thread that built the
     * fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETTING_RESP:
                    JSONObject settingResp = JSON.parseObject(msg.obj.toString());
                    // Only a settingResp of 0 counts as success; any other value shows the failure
                    // hint.
                    if (settingResp.getIntValue("settingResp") == 0) {  // 0表示设置成功
                        showToastHint(R.string.setting_success);
                    } else {
                        // 设置失败, 弹出"设置失败" toast提示
                        showToastHint(R.string.setting_failed);
                    }
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Cancels a pending hint before the activity closes so it does not stay on screen.
        if(mToast!=null){
            mToast.cancel();
        }
        mActivity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        UmengUtils.onResumeFragment(TAG);

    }

    @Override
    public void onPause() {
        super.onPause();
        UmengUtils.onPauseFragment(TAG);
    }
}
