/*
 * Static wrappers that forward activity, fragment, page and event callbacks to the MobclickAgent
 * analytics API.
 */
package daltetro.com.adas_android.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * isTurnUmeng gates only the resume/pause, fragment page and openActivityDurationTrack wrappers;
 * onKillProcess, the event methods and the activity page methods always forward, and sync does
 * nothing.
 */
public class UmengUtils {
    //友盟统计开关
    private static final boolean isTurnUmeng = true;

    /**
     * activity.onResume调用
     */
    public static void onResumeActivity(Context activity){
        if (isTurnUmeng){
            MobclickAgent.onResume(activity);
        }
    }

    /**
     * activity.onPause调用
     */
    public static void onPauseActivity(Context activity){
        if (isTurnUmeng){
            MobclickAgent.onPause(activity);
        }
    }

    /**
     * FragmentActivity.onResume调用
     */
    public static void onResumeFragmentActivity(Context activity){
        if (isTurnUmeng){
            // Same call as onResumeActivity; both forward to MobclickAgent.onResume.
            MobclickAgent.onResume(activity);
        }
    }

    /**
     * FragmentActivity.onPause调用
     */
    public static void onPauseFragmentActivity(Context activity){
        if (isTurnUmeng){
            MobclickAgent.onPause(activity);
        }
    }

    /**
     * Fragment.onResume调用
     */
    public static void onResumeFragment(String pageName){
        if (isTurnUmeng){
            // Pairs with onPauseFragment; pass the same pageName to both so start and end refer to
            // one page.
            MobclickAgent.onPageStart(pageName);
        }
    }

    /**
     * Fragment.onPause调用
     */
    public static void onPauseFragment(String pageName){
        if (isTurnUmeng){
            MobclickAgent.onPageEnd(pageName);
        }
    }

    /**
     * openActivityDurationTrack
     */
    public static void openActivityDurationTrack(boolean isOpen){
        if (isTurnUmeng){
            MobclickAgent.openActivityDurationTrack(isOpen);
        }
    }

    /**
     * onKillProcess
     * @param context
     */
    public static void onKillProcess(Context context){
        MobclickAgent.onKillProcess(context);
    }

    /**
     * onEventValue
     * @param context
     * @param eventName
     * @param mapValue
     * @param duration
     */
    public static void onEventValue(Context context,String eventName,Map<String,String> mapValue,int duration){
        // The map and duration go to MobclickAgent unchanged as a single event.
        MobclickAgent.onEventValue(context, eventName, mapValue, duration);
    }

    /**
     * onEvent
     * @param context
     * @param eventName
     */
    public static void onEvent(Context context,String eventName){
            MobclickAgent.onEvent(context,eventName);
    }
    /**
     * @param context
     * @param eventName
     * @param map
     */
    public static void onEventCarryparameter(Context context,String eventName, HashMap<String,String> map ){
        MobclickAgent.onEvent(context,eventName,map);
    }

    /**
     * sync
     * @param context
     */
    public static void sync(Context context){
    }

    /**
     * onActivityPageStart
     * @param activityName
     */
    public static void onActivityPageStart(String activityName){
        // Same MobclickAgent call as onResumeFragment, but not gated by isTurnUmeng.
        MobclickAgent.onPageStart(activityName);
    }

    /**
     * onActivityPageEnd
     * @param activityName
     */
    public static void onActivityPageEnd(String activityName) {
        MobclickAgent.onPageEnd(activityName);
    }

}
