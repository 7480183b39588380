package daltetro.com.adas_android.model;

import android.os.Environment;

/**
 * 该类存储固定不变的信息
 */

public class Model {

    /**
     * WIFI名称
     */
    public static final String SP_WIFI_NAME = "wifi name";
    /**
     * WIFI密码
     */
    public static final String SP_WIFI_PASSWORD = "wifi password";
    /**
     * 行程里程数
     */
    public static final String SP_TRIP_MILEAGE = "use km";
    /**
     * 应用版本号
     */
    public static final String SP_ADAS_FILE_VERSION_CODE = "adas_file_version";
    /**
     * 程序升级文件版本号
     */
    public static final String SP_UPGRADE_FILE_VERSION_CODE = "upgrade_file_version";
    /**
     * 处理器IP地址
     */
    public static final String SP_IP_ADDRESS = "ip adress";
    /**
     * 处理器端口
     */
    public static final String SP_PORT = "port";
    /**
     * 碰撞警告
     */
    public static final String SP_SETTING_CRASH_ALARM = "crash alarm";
    /**
     * 碰撞警告音量
     */
    public static final String SP_SETTING_CRASH_ALARM_SOUND_VALUE = "crash alarm sound value";
    /**
     * 车道偏离警告
     */
    public static final String SP_SETTING_LANE_ALARM = "lane alarm";

    /**行程里程数*/
    public static final String TRIP_MILEAGE = "tripMileage";
    /**警告音量*/
    public static final String ALARM_VOLUME = "AlarmVolume";
    /**碰撞警告音量*/
    public static final String COLLISION_ALARM_VOLUME = "AlarmVolume";
    /**获得一帧图片*/
    public static final String LEFT_FRAME_REQ = "LeftFrameReq";
    /**获得碰撞灵敏度*/
    public static final String COLLISION_WARNING_GRANULARITY = "CollisionAlarmGranularity";
    /**获得车道偏离灵敏度*/
    public static final String LANE_WARNING_GRANULARITY = "LaneDepartureAlarmGranularity";
    /**松*/
    public static final int ALARM_LOOSE = 0;
    /**中*/
    public static final int ALARM_NORMAL = 1;
    /**紧*/
    public static final int ALARM_TIGHT = 2;

    /**最大log文件大小30MB*/
    public static final long LOG_FOLDER_MAX_SIZE = 30*1024*1024;
    /**log文件存放目录*/
    public static final String LOG_FILE_SAVE_FOLDER = "/log/";

    //更新文件的URL
    public static final String UPGRADE_FILE_URL = "http://update.example/adas/upgradefileinfo.json";
    //Json文件名
    public static final String UPGRADE_FILE_JSON_NAME = "upgradefileinfo.json";
    //更新文件保存目录
    public static final String UPGRADE_FILE_SAVE_FOLDER = "/upgradefile/";
    //更新信息Json文件目录
    public static final String UPGRADE_FILE_DIR = "/upgradefileDir/";

    /**
     * 更新APP版本的URL
     */
    public static final String APP_UPGRADE_FILE_URL = "http://update.example/adas_app/app_update.json";

    /**
     * APK保存路径
     */
    public static final String APK_SAVED_FILE = Environment.getExternalStorageDirectory() + "/app_download/";
}
