package daltetro.com.adas_android.view;

import android.support.v4.app.Fragment;

/**
 * Help Activity: hosts HelpFragment as MyAdasActivity hosts MyAdasFragment
 */
public class HelpActivity extends MyAdasActivity {

    @Override
    protected Fragment createFragment() {
        // Only the hosted fragment differs. Everything else comes from MyAdasActivity.
        return new HelpFragment();
    }
}
