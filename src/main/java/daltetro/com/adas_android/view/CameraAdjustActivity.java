/*
 * Displays Bitmaps delivered as MSG_PIC_RCVED messages to mHandler, which onCreate hands to
 * MyApplication, while the user adjusts the camera with an instructions panel that can slide in.
 * Opening the screen, or a later ADAS_CONNECT_SUCCESS_ACTION broadcast, queues LEFT_FRAME_REQ =
 * "YES" on the application's send buffer; leaving through the next or photo control or back queues
 * "NO" and returns to MainActivity. The panel starts hidden only for
 * MainActivity.TYPE_MAIN_TO_CAMERA, and back closes it before leaving.
 */
package daltetro.com.adas_android.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.message.PushAgent;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.connection.socket.ConnectService;
import daltetro.com.adas_android.datatransfer.PacketComposer;
import daltetro.com.adas_android.datatransfer.PacketInfo;
import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.UmengUtils;

public class CameraAdjustActivity extends Activity implements View.OnClickListener {
    private final String TAG = "CameraAdjustActivity";
    /**
     * Message.what value handled by mHandler for a received picture, with the Bitmap in obj.
     */
    public static final int MSG_PIC_RCVED = 0x0100;

    private Animation mTranslateAni;
    private ImageView mIvCameraAdjustCancel;
    private TextView mTvCameraAdjustExample;
    private TextView mTvNext;
    private ImageView mImagePhoto;
    private Button mIvCameraTakePhoto;
    private ScrollView mLayoutCameraAdjustExample;
    private String mType;

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch mImagePhoto; a null Bitmap is ignored and the previous picture stays.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message inputMsg) {
            switch (inputMsg.what) {
                case MSG_PIC_RCVED: {
                    Bitmap bitmap = (Bitmap) inputMsg.obj;
                    if (bitmap != null) {
                        mImagePhoto.setImageBitmap(bitmap);
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_adjust);

        // Hands this screen's handler to the application object, which is how pictures reach
        // mHandler.
        MyApplication.getInstance().setParams(mHandler, getApplication());
        PushAgent.getInstance(getApplicationContext()).onAppStart();


        mType = getIntent().getType();
        loadView();// 加载控件并设置监听事件
        initReceiver();
    }

    /**
     * 加载控件并设置监听事件
     */
    private void loadView() {
        mLayoutCameraAdjustExample = (ScrollView) findViewById(R.id.layout_camera_adjust_example);
        mTvNext = (TextView) findViewById(R.id.camera_next_text);
        mIvCameraTakePhoto = (Button) findViewById(R.id.image_camera_take_photo);
        mTvCameraAdjustExample = (TextView) findViewById(R.id.text_camera_adjust_example);
        mTranslateAni = AnimationUtils.loadAnimation(this, R.anim.camera_translate);
        mIvCameraAdjustCancel = (ImageView) findViewById(R.id.image_camera_cancle);
        mImagePhoto = (ImageView) findViewById(R.id.image_photo);

        mTvNext.setOnClickListener(this);
        mTvCameraAdjustExample.setOnClickListener(this);
        mIvCameraTakePhoto.setOnClickListener(this);
        mIvCameraAdjustCancel.setOnClickListener(this);

        mIvCameraTakePhoto.setVisibility(View.VISIBLE);

        if (mType != null && mType.equals(MainActivity.TYPE_MAIN_TO_CAMERA)) {                      //根据type，才显示在校正界面的拍照说明；如果有则隐藏
            // A null type, as when the intent carries none, counts as not coming from MainActivity
            // and shows the panel.
            mLayoutCameraAdjustExample.setVisibility(View.GONE);
        } else {
            mLayoutCameraAdjustExample.setVisibility(View.VISIBLE);
        }

        // YES goes out at once only if the socket is already up; otherwise the connect-success
        // broadcast below sends it later.
        if(MyApplication.getInstance().isbIsSocketConnected()) {
            sendMsg(PacketInfo.PackType.PT_CMD, Model.LEFT_FRAME_REQ, "YES");
        }
    }

    private void initReceiver() {
        IntentFilter connectFilter = new IntentFilter();
        connectFilter.addAction(ConnectService.ADAS_CONNECT_SUCCESS_ACTION);
        registerReceiver(mReceiver, connectFilter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_next_text:
            // Both controls leave the screen and, with a live socket, ask for LEFT_FRAME_REQ = NO.
            case R.id.image_camera_take_photo:
                startMainActivity();
                if(MyApplication.getInstance().isbIsSocketConnected()) {
                    sendMsg(PacketInfo.PackType.PT_CMD, Model.LEFT_FRAME_REQ, "NO");
                }
                break;
            case R.id.image_camera_cancle:
                mLayoutCameraAdjustExample.setVisibility(View.GONE);
                break;
            case R.id.text_camera_adjust_example:
                mLayoutCameraAdjustExample.setVisibility(View.VISIBLE);
                // Showing the panel plays camera_translate each time; hiding it with the cancel
                // icon has no animation.
                mLayoutCameraAdjustExample.startAnimation(mTranslateAni);
                break;
            default:
                break;
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Passes this screen's type on, so MainActivity sees the same origin value it sent.
        intent.setType(mType);
        startActivity(intent);
        // Finishing removes this screen, so back from MainActivity does not return here.
        finish();
    }

    /**
     * Builds a one-entry map, e.g. {LEFT_FRAME_REQ: "YES"}, has PacketComposer turn it into a
     * ByteBuffer of the given packet type, and puts it on the application's blocking send buffer.
     */
    private void sendMsg(PacketInfo.PackType packType, String key, String value) {
        Map<String, Object> sendMap = new HashMap<String, Object>();
        sendMap.put(key, value);

        PacketComposer packetComposer = new PacketComposer();
        ByteBuffer msgBuffer = packetComposer.composePacket(packType, sendMap);
        putBlockingPacketBuffer(msgBuffer);
    }

    private void putBlockingPacketBuffer(ByteBuffer byteBuffer) {
        MyApplication.getInstance().getBlockingSendBuffer().put(byteBuffer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        UmengUtils.onActivityPageStart(TAG);
        UmengUtils.onResumeActivity(this);

        // Tells MyApplication whether this screen is in the foreground: false here, true again in
        // onPause.
        MyApplication.getInstance().setAppPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        UmengUtils.onActivityPageEnd(TAG);
        UmengUtils.onPauseActivity(this);

        MyApplication.getInstance().setAppPaused(true);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the instructions panel; only a press with the panel hidden sends NO
        // and returns to MainActivity.
        if (mLayoutCameraAdjustExample.getVisibility() == View.VISIBLE) {
            mLayoutCameraAdjustExample.setVisibility(View.GONE);
        } else {
            if(MyApplication.getInstance().isbIsSocketConnected()) {
                sendMsg(PacketInfo.PackType.PT_CMD, Model.LEFT_FRAME_REQ, "NO");
            }
            startMainActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver from onCreate; the receiver stays active until destroy,
        // including while paused.
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arriving while the screen is finishing are dropped, so no YES goes out
            // after leaving.
            if (CameraAdjustActivity.this.isFinishing()) {
                return;
            }

            if (action.equals(ConnectService.ADAS_CONNECT_SUCCESS_ACTION)) {                        //与adas连接成功
                sendMsg(PacketInfo.PackType.PT_CMD, Model.LEFT_FRAME_REQ, "YES");
            }

        }
    };

}
