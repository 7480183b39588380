/*
 * Builds a left-side SlidingMenu for the given activity from layout_app_setting, showing the
 * installed version and two rows: one opens AboutActivity, the other runs an update check.
 * initSlidingMenu must be called before any click, since loadView finds the rows inside the menu
 * it creates. A check uses a fresh UpdateVersion with hints on and shows its dialog only when a
 * newer version is found and the activity is still running.
 */
package daltetro.com.adas_android.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.model.AppUpdateInfo;
import daltetro.com.adas_android.utils.UpdateVersion;

public class DrawerView implements View.OnClickListener {
    private SlidingMenu mSlidingMenu;
    private Activity mActivity;

    private UpdateVersion mUpdateVersion;

    public DrawerView(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public SlidingMenu initSlidingMenu() {
        mSlidingMenu = new SlidingMenu(mActivity);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        // TOUCHMODE_MARGIN lets the menu be dragged open only from the screen edge, not from
        // anywhere on the content.
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);     // 触摸模式
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);   // 侧滑菜单阴影区宽度
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);      // 设置滑动菜单阴影的图像资源
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);    // SlidingMenu划出时主页面显示的剩余宽度
        mSlidingMenu.setFadeDegree(0.35F);      // SlidingMenu滑动时的渐变程度
        /**
         * SLIDING_WINDOW 以窗口方式附着到activity
         * SLIDING_CONTENT 以内容方式附着到activity
         */
        mSlidingMenu.attachToActivity(mActivity, SlidingMenu.SLIDING_CONTENT);
        mSlidingMenu.setMenu(R.layout.layout_app_setting);
        mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
            }
        });

        loadView();

        return mSlidingMenu;
    }

    private void loadView() {
        // Views are found through mSlidingMenu because these rows live in the menu layout, not in
        // the activity's own content.
        RelativeLayout layoutAbout = (RelativeLayout) mSlidingMenu
                .findViewById(R.id.layout_app_setting_about);
        RelativeLayout layoutUpdate = (RelativeLayout) mSlidingMenu
                .findViewById(R.id.layout_app_setting_update);
        TextView textViewVersion = (TextView) mSlidingMenu
                .findViewById(R.id.tv_version_id);

        textViewVersion.setText(getVersion());

        layoutAbout.setOnClickListener(this);
        layoutUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_app_setting_about:
                startActivity(AboutActivity.class);
                break;
            case R.id.layout_app_setting_update:
                updateVersion();
                break;
            default:
                break;
        }
    }

    private void updateVersion() {
        // Each tap creates a new UpdateVersion, with its own dialog and update info.
        mUpdateVersion = new UpdateVersion(mActivity);

        mUpdateVersion.setNeedHint(true);                                                             //显示“已是最新”

        mUpdateVersion.setCheckedCompletedListener(new UpdateVersion.OnCheckedCompletedListener() {
            @Override
            public void checkedCompleted(boolean isHaveUpdate, AppUpdateInfo updateInfo) {          //回调函数据

                // The check replies asynchronously, so the activity may have closed meanwhile and
                // the dialog is then skipped; with no update, UpdateVersion only shows its
                // the_latest toast.
                if (isHaveUpdate && (!mActivity.isFinishing())) {
                    mUpdateVersion.showUpdateDialog();                                              //在更新调用
                }
            }
        });

        mUpdateVersion.checkUpdateApp();

    }

    // 此处获取应用版本
    public String getVersion() {
        // The setting_version label plus versionName, as in AboutActivity.getVersion, or an empty
        // string when the lookup fails.
        try {
            PackageManager manager = mActivity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            String version = info.versionName;
            return mActivity.getString(R.string.setting_version) + version;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void startActivity(Class<?> c) {
        Intent intent = new Intent();
        // The activity is the starting context, so no NEW_TASK flag is needed.
        intent.setClass(mActivity, c);
        mActivity.startActivity(intent);
    }


}
