/*
 * Drives WelcomeActivity, HelpActivity and AboutActivity through AndroidHost with clicks, and
 * checks view state, started intents, permission requests, the clipboard and toasts. Each test
 * gets a released MyApplication and a fresh host, and closes the host afterwards. The host builds
 * started activities only while it steps, so a click that opens a screen is followed by a pump
 * before top() shows that screen.
 */
package daltetro.com.adas_android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.host.AndroidHost;
import daltetro.com.adas_android.utils.MyApplication;

/** First launch, help and about: the screens that need no link. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AndroidHost mHost;

    @Before
    public void setUp() {
        MyApplication.getInstance().releaseMyApplication();
        mHost = new AndroidHost();
    }

    @After
    public void tearDown() {
        // Closing destroys the activities and services the host built, so none of them outlives
        // the test.
        mHost.close();
    }

    @Test
    public void firstLaunchTickEnablesNextWhichShowsTheWifiListWhoseLinkOpensTheConnectHint() {
        WelcomeActivity welcome = mHost.launch(WelcomeActivity.class, new Intent(mApp, WelcomeActivity.class));
        View next = welcome.findViewById(R.id.image_next);
        // On first launch the hint shows and Next stays disabled until the tick is set.
        assertTrue(welcome.findViewById(R.id.layout_hint).isShown());
        assertFalse(next.isEnabled());

        welcome.findViewById(R.id.image_tick).performClick();
        assertTrue(next.isEnabled());
        // Clicking the hint text disables Next again, so the tick is clicked a second time before
        // Next is pressed.
        welcome.findViewById(R.id.text_hint).performClick();
        assertFalse(next.isEnabled());
        welcome.findViewById(R.id.image_tick).performClick();

        next.performClick();
        assertTrue(welcome.findViewById(R.id.layout_wifi_lists).isShown());
        assertFalse(welcome.findViewById(R.id.layout_hint).isShown());

        welcome.findViewById(R.id.text_connect_hint_html).performClick();
        // The link only starts an intent; pumping lets the host build AgreementActivity from it
        // and put it on top.
        mHost.pump(50);
        AgreementActivity agreement = (AgreementActivity) mHost.top();
        assertEquals("file:///android_asset/connect_hint_english.html",
                shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl());
        // The back button finishes AgreementActivity. On the next step the host destroys it and,
        // with nothing left resumed, restarts and resumes WelcomeActivity.
        agreement.findViewById(R.id.iv_agreement_back).performClick();
        mHost.pump(50);
        assertEquals(welcome, mHost.top());
    }

    @Test
    public void helpBacksOutAndCallsTheServicePhoneOnlyWithCallPhoneGranted() {
        HelpActivity help = mHost.launch(HelpActivity.class, new Intent(mApp, HelpActivity.class));
        help.findViewById(R.id.layout_service_phone).performClick();
        // Without CALL_PHONE the click requests it. Robolectric records this request as a started
        // REQUEST_PERMISSIONS activity, and no call intent follows.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(help).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(mApp).getNextStartedActivity().getAction());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Once the permission is granted, the same click starts ACTION_CALL with a tel: URI built
        // from the service_phone_number string.
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        help.findViewById(R.id.layout_service_phone).performClick();
        Intent call = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + help.getString(R.string.service_phone_number), call.getDataString());

        help.findViewById(R.id.iv_service_back).performClick();
        // The host is not pumped here, so the finish shows only through isFinishing.
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutCopiesTheWechatNumberAndOpensTheProtocol() {
        AboutActivity about = mHost.launch(AboutActivity.class, new Intent(mApp, AboutActivity.class));
        // The click copies app_setting_about_text_weixin_number to the clipboard and shows
        // concern_weixin_number as a toast.
        about.findViewById(R.id.layout_weixin).performClick();
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(about.getString(R.string.app_setting_about_text_weixin_number), clipboard.getText().toString());
        assertEquals(about.getString(R.string.concern_weixin_number), ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.tv_about_protocol).performClick();
        // Pumping lets the host build the started activity, whose WebView must have loaded the
        // English protocol asset.
        mHost.pump(50);
        WebView webView = mHost.top().findViewById(R.id.webView);
        assertEquals("file:///android_asset/protocol_english.html", shadowOf(webView).getLastLoadedUrl());
    }
}
