/*
 * Hosts one fragment, made by createFragment, in R.id.container. It forwards the back key to
 * whichever CustomizedFragment reports itself shown. It also registers app start with PushAgent
 * and reports resume and pause to UmengUtils.
 */
package daltetro.com.adas_android.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.umeng.message.PushAgent;

import java.util.List;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.utils.UmengUtils;

/**
 * MyAdas Activity
 */
public class MyAdasActivity extends FragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myadas);
        PushAgent.getInstance(getApplicationContext()).onAppStart();
        // After recreation the fragment manager restores the fragment on its own, so adding only
        // on a fresh start keeps a single instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, createFragment())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Subclasses can override this to host another fragment; the default is MyAdasFragment.
     */
    protected Fragment createFragment() {
        return new MyAdasFragment();
    }

    /**
     * 在父容器的手机返回键触发事件中调用子容器的回退处理事件，防止自定义的容器返回键事件不执行
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so if no CustomizedFragment is shown the back key
        // does nothing. Only the first shown one handles it, because the loop breaks after it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments(); // 获得所有的Fragment对象
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment instanceof CustomizedFragment && ((CustomizedFragment) fragment).isShow()) {
                ((CustomizedFragment) fragment).onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengUtils.onResumeFragmentActivity(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengUtils.onPauseFragmentActivity(this);
    }
}
