/*
 * Shows one of two bundled HTML pages in a WebView, chosen by the intent's type: FROM_ABOUT gives
 * the user protocol and FROM_WELCOME the connection help page, each as a Chinese or English file
 * depending on the device language. The title follows the same choice, and both back and the arrow
 * finish the screen.
 */
package daltetro.com.adas_android.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.message.PushAgent;

import java.util.Locale;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.utils.UmengUtils;

/**
 * 网络连接地址 用户使用协议
 */
public class AgreementActivity extends Activity implements View.OnClickListener {
    private final String TAG = "AgreementActivity";
    public static final String FROM_ABOUT = "from about";
    public static final String FROM_WELCOME = "from welcome";
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        PushAgent.getInstance(getApplicationContext()).onAppStart();
        // The choice arrives in the intent's type field rather than an extra, as AboutActivity
        // sets it with setType.
        mType = getIntent().getType();
        loadView();
    }

    /**
     * 加载控件，设置监听事件
     */
    private void loadView() {
        ImageView imageBack = (ImageView) findViewById(R.id.iv_agreement_back);
        TextView textTitle = (TextView) findViewById(R.id.tv_agreement);

        imageBack.setOnClickListener(this);

        WebView wView = (WebView) findViewById(R.id.webView);
        wView.getSettings().setJavaScriptEnabled(true);
        // A type matching neither constant leaves the title as the layout set it and the WebView
        // empty.
        if (mType.equals(FROM_ABOUT)) {
            textTitle.setText(getResources().getText(R.string.agreement_protocol));

            if (isChinese()) {
                wView.loadUrl("file:///android_asset/protocol.html");
            } else {
                wView.loadUrl("file:///android_asset/protocol_english.html");
            }
        } else if (mType.equals(FROM_WELCOME)) {
            textTitle.setText(getResources().getText(R.string.connect_problem_hint_title));

            if (isChinese()) {
                wView.loadUrl("file:///android_asset/connect_hint.html");
            } else {
                wView.loadUrl("file:///android_asset/connect_hint_english.html");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_agreement_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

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
        finish();
    }

    /**
     * 是否是中文语言
     *
     * @return true 中文
     */
    private boolean isChinese() {
        // Reads the configuration locale's language code, so zh-CN and zh-TW both count as
        // Chinese; every other language gets the English page.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.endsWith("zh")) {
            return true;
        } else {
            return false;
        }
    }
}
