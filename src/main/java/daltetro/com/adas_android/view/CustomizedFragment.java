/*
 * Fragment base whose resume and onBackPressed hooks do nothing unless overridden, plus an isShow
 * flag that starts true.
 */
package daltetro.com.adas_android.view;

import android.support.v4.app.Fragment;

public class CustomizedFragment extends Fragment {
    private boolean isShow =true;
    public void resume(){}

    public void onBackPressed(){}

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        this.isShow = show;
    }
}
