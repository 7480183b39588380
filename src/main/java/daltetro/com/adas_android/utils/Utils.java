/*
 * Static helpers shared by the app: the private preferences file, network state from
 * ConnectivityManager, version comparison, toasts, and upkeep of the log folder under the app's
 * files directory. Both log methods go through getLogFiles, which creates the folder when it is
 * missing, so space is counted and files removed against the same top-level listing.
 */
package daltetro.com.adas_android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import daltetro.com.adas_android.model.Model;

/**
 * 工具类
 */
public class Utils {

    /** 私有配置文件名 */
    private static final String PRIVATE_CONFIG_SP = "adas config";

    /**
     * 获取私有配置文件
     */
    public static SharedPreferences getPrivateConfigSP(Context context) {
        return context.getSharedPreferences(PRIVATE_CONFIG_SP, Context.MODE_PRIVATE);
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkStatusOK(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * 当前网络是否已连接
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 当前网络是否为WIFI
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * 远程版本号是否比本地版本号高，按点分隔逐段比较数字
     */
    public static boolean isHasNewVersion(String localVersion, String remoteVersion) {
        String[] locals = localVersion.split("\\.");
        String[] remotes = remoteVersion.split("\\.");
        // Walks the longer of the two lists, reads a missing segment as 0, and returns at the
        // first segment that differs. So 1.2 against 1.2.1 reaches 0 vs 1 and gives true, while
        // 1.10 against 1.9 gives false because 9 < 10. Equal versions fall through to false. A
        // segment that isn't a whole number, an empty one included, makes parseInt throw.
        for (int i = 0; i < Math.max(locals.length, remotes.length); i++) {
            int local = i < locals.length ? Integer.parseInt(locals[i].trim()) : 0;
            int remote = i < remotes.length ? Integer.parseInt(remotes[i].trim()) : 0;
            if (remote != local) {
                return remote > local;
            }
        }
        return false;
    }

    /**
     * 获取应用版本名
     */
    public static String getAPPversion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 提示
     *
     * @param isLong true 长时间显示
     */
    public static void ToastHint(Context context, int stringId, boolean isLong) {
        Toast.makeText(context, context.getString(stringId), isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * 删除文件或文件夹及其内容
     */
    public static void delete(File file) {
        // Children are removed first because File.delete fails on a directory that still holds
        // entries; for a plain file listFiles returns null and only the file itself is deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * log文件夹剩余的可用空间
     */
    public static long availableSpaceSize(Context context) {
        long used = 0;
        for (File file : getLogFiles(context)) {
            used += file.length();
        }
        // Only top-level files are summed, and the result goes negative once they exceed the
        // folder's limit.
        return Model.LOG_FOLDER_MAX_SIZE - used;
    }

    /**
     * 从最旧的log文件开始删除，直到腾出need个字节
     *
     * @return 腾出的空间减去need，全部删除仍不够时为负数
     */
    public static long deleteFile(long need, Context context) {
        File[] files = getLogFiles(context);
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        long freed = 0;
        // Files are taken oldest first, and the loop stops once freed reaches need; a file whose
        // delete fails adds nothing. With need 10 and files of 4 and 8 bytes, both go and the
        // result is 12 - 10 = 2.
        for (int i = 0; i < files.length && freed < need; i++) {
            long length = files[i].length();
            if (files[i].delete()) {
                freed += length;
            }
        }
        return freed - need;
    }

    private static File[] getLogFiles(Context context) {
        // The folder constant is joined by plain string concatenation, so it has to carry its own
        // leading separator.
        File logFolder = new File(context.getFilesDir() + Model.LOG_FILE_SAVE_FOLDER);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        File[] files = logFolder.listFiles();
        return files != null ? files : new File[0];
    }
}
