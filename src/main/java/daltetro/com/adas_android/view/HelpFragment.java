/*
 * Shows a help page with a back control and a service-phone row, both wired by loadView to the
 * shared onClick. Tapping the phone row goes through startCallPhone, which either asks for the
 * CALL_PHONE permission or, once it is held, calls callPhone to dial the number stored in
 * resources. onResume and onPause call UmengUtils under the same TAG, and both back paths finish
 * the hosting activity.
 */
package daltetro.com.adas_android.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.utils.UmengUtils;

public class HelpFragment extends CustomizedFragment implements View.OnClickListener {

    private final String TAG = "HelpFragment";
    private View view;
    private Activity mActivity;
    /**
     * Request code sent with the CALL_PHONE permission request, so the result can be matched to
     * this request.
     */
    private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 1;   // 拨打电话请求码

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_help, container, false);
        // Kept because onClick and onBackPressed later call finish on it.
        mActivity = getActivity();
        loadView();
        return view;
    }

    private void loadView() {
        ImageView imageBack = (ImageView) view.findViewById(R.id.iv_service_back);
        imageBack.setOnClickListener(this);
        view.findViewById(R.id.layout_service_phone).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_service_back:
                mActivity.finish();
                break;
            case R.id.layout_service_phone:
                startCallPhone();

                break;
        }
    }

    private void startCallPhone() {
        // When the permission is missing, this tap only asks for it and places no call. The result
        // goes to mActivity because the request is made through it.
        if (ContextCompat.checkSelfPermission(mActivity.getApplication(),
                android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) { // 无拨打电话权限，申请拨打电话权限
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{android.Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST_CALL_PHONE);
        } else {  // 有拨打电话权限，直接拨打

            callPhone();
        }
    }

    private void callPhone() {
        // ACTION_CALL places the call without a dialer confirmation step, so this is reached only
        // after the permission check in startCallPhone.
        Intent intent = new Intent(Intent.ACTION_CALL);
        String callNumber = getResources().getString(R.string.service_phone_number);
        Uri uri = Uri.parse("tel:" + callNumber);
        intent.setData(uri);
        startActivity(intent);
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

    @Override
    public void onBackPressed() {
        mActivity.finish();
    }
}
