/*
 * Shows the about screen: the installed version name, a row that copies a string resource to the
 * clipboard, and an underlined link that opens AgreementActivity with the protocol page. Each
 * visit is reported to Umeng page statistics from onResume and onPause, and push statistics are
 * started in onCreate.
 */
package daltetro.com.adas_android.view;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.PushAgent;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.utils.UmengUtils;

public class AboutActivity extends Activity implements View.OnClickListener {
    private final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        PushAgent.getInstance(getApplicationContext()).onAppStart();
        loadView();// 加载控件，设置监听事件
    }

    /**
     * 加载控件，设置监听事件
     */
    private void loadView() {
        ImageView imageBack = (ImageView) findViewById(R.id.iv_app_about_back);
        RelativeLayout layoutWeiXin = (RelativeLayout) findViewById(R.id.layout_weixin);
        TextView textVersion = (TextView) findViewById(R.id.tv_about_icon);
        TextView textProtocol = (TextView) findViewById(R.id.tv_about_protocol);

        imageBack.setOnClickListener(this);
        layoutWeiXin.setOnClickListener(this);
        textProtocol.setOnClickListener(this);
        textVersion.setOnClickListener(this);

        // getVersion puts the setting_version label before the version name, e.g. label + "1.2.0",
        // and gives an empty string if the package lookup fails.
        textVersion.setText(getVersion());

        textProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        textProtocol.getPaint().setAntiAlias(true);// 抗锯齿
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_app_about_back:
                finish();
                break;
            case R.id.layout_weixin:
                // Copies the app_setting_about_text_weixin_number text through the
                // ClipboardManager and confirms with a toast; no other screen opens.
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clip.setText(getString(R.string.app_setting_about_text_weixin_number));
                Toast.makeText(getApplication(),getString(R.string.concern_weixin_number), Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_about_protocol:
                startAgreementActivity();
                break;
            default:
                break;
        }
    }

    private void startAgreementActivity() {
        Intent intent = new Intent(this, AgreementActivity.class);
        // The intent's type field carries FROM_ABOUT, which AgreementActivity reads with getType
        // to pick the protocol title and page instead of the connection hint.
        intent.setType(AgreementActivity.FROM_ABOUT);
        startActivity(intent);
    }


    private void startActivity(Class<?> c) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), c);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Page start and end must stay paired under the same TAG: onResume opens the page and
        // onPause closes it.
        UmengUtils.onActivityPageStart(TAG);
        UmengUtils.onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        UmengUtils.onActivityPageEnd(TAG);
        UmengUtils.onPauseActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes this screen, the same as the back arrow.
        finish();
    }

    // 此处获取应用版本
    public String getVersion() {
        // Flags 0 asks only for basic package info, enough for versionName; a
        // NameNotFoundException or any other exception yields an empty string.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            return this.getString(R.string.setting_version) + version;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
