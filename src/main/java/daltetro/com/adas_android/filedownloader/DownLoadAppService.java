/*
 * Downloads an APK from the URL in the start intent, shows its progress in an ongoing
 * notification, and hands the finished file to the system installer only if it has this app's
 * package name and signatures. onStartCommand reads the url and version extras, builds the
 * notification, then starts the download. The download callbacks update the notification, cancel
 * it on success, install, and stop the service. The notification id 0 used for progress is the
 * same id cancelled on success and in onDestroy.
 */
package daltetro.com.adas_android.filedownloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Arrays;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.model.Model;

/**
 * 下载服务
 */
public class DownLoadAppService extends Service {

	private String mAppName;
	private String mApkPath;
	private String mApkUrl;
	private String mVersion;
	private Notification mNotification;
	private NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		mApkUrl = intent.getStringExtra("url");
		mVersion = intent.getStringExtra("version");
		mAppName = getResources().getString(R.string.app_name);
		setNotification();
		downLoadApkFile();
		// With START_REDELIVER_INTENT the intent comes back after the process is killed, so the
		// url and version extras are read again on that restart.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 设置Notification
	 */
	private void setNotification() {
		// The notification is only built here; it first appears when onLoading calls notify with a
		// known total, starting from 0 of 100.
		mNotification = new Notification();
		mNotification.icon = R.mipmap.ic_launcher;
		mNotification.tickerText =getResources().getString(R.string.app_name);
		mNotification.when = System.currentTimeMillis();
		// Ongoing and no-clear flags stop the user from swiping the progress notification away; it
		// goes only through cancel(0).
		mNotification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		RemoteViews contentView = new RemoteViews(this.getPackageName(),
				R.layout.notification_download);
		contentView.setImageViewResource(R.id.n_icon, R.mipmap.ic_launcher);
		contentView.setTextViewText(R.id.n_title, getResources().getString(R.string.download_init));
		contentView.setTextViewText(R.id.n_text, getResources().getString(R.string.download_current_pro) + "0% ");
		contentView.setProgressBar(R.id.n_progress, 100, 0, false);
		mNotification.contentView = contentView;
	}

	private void downLoadApkFile() {
		HttpUtils httpUtils = new HttpUtils();
		String fileName = getUrlFileName(mApkUrl);
		// Version 2.1 and URL ".../Adas.APK" give APK_SAVED_FILE + "2.1/adas.apk"; mVersion and
		// mApkUrl must be set before this runs.
		mApkPath = Model.APK_SAVED_FILE + mVersion + "/" + fileName;
		Toast.makeText(getApplication(), getResources().getString(R.string.download_start), Toast.LENGTH_SHORT).show();
		httpUtils.download(mApkUrl, mApkPath, true, true,
				new RequestCallBack<File>() {

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						Toast.makeText(getApplication(), getResources().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
						// The notification is removed before the installer opens; the service
						// stops itself on success and on failure alike.
						mNotificationManager.cancel(0);
						installApk();
										DownLoadAppService.this.stopSelf();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(getApplication(), getResources().getString(R.string.download_exception), Toast.LENGTH_SHORT).show();
										DownLoadAppService.this.stopSelf();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// No percentage while the server gives no length.
						if (total > 0) {
							// Computed in long before the cast, so large byte counts don't
							// overflow: 500 of 2000 bytes gives 500*100/2000 = 25.
							int percent = (int) (current * 100 / total);
							displayNotificationMessage(mNotification, percent, 0);
						}
					}
				});
	}

	/**
	 * 更新Notification
	 *
	 * @param notification
	 * @param value
	 * @param flag
	 */
	private void displayNotificationMessage(Notification notification,
			int value, int flag) {
		RemoteViews contentView = notification.contentView;
		contentView.setTextViewText(R.id.n_title, mAppName);
		contentView.setTextViewText(R.id.n_text,getResources().getString(R.string.download_current_pro) + value + "% ");
		contentView.setProgressBar(R.id.n_progress, 100, value, false);
		notification.contentView = contentView;
		mNotificationManager.notify(flag, notification);
	}

	/**
	 * 安装新版本
	 */
	private void installApk() {
		// A file that is missing or fails the package and signature check is never offered to the
		// installer, and a failing one is deleted.
		File apkfile = new File(mApkPath);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(this, apkfile)) {
			apkfile.delete();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A Service has no activity task of its own, so NEW_TASK is needed to start the installer
		// from it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
	}

	/**
	 * 判断apk是否为本应用的包且签名与本应用一致
	 */
	public static boolean isSignedLikeThisApp(Context context, File apkfile) {
		// True only if the archive parses, has at least one signature, declares this app's package
		// name, and its signature array equals the installed one element by element;
		// NameNotFoundException yields false.
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 根据url获取apk文件名
	 *
	 * @param url
	 * @return
	 */
	private String getUrlFileName(String url) {
		int index = url.lastIndexOf("/") + 1;
		return url.substring(index, url.length()).toLowerCase();
	}

	/**
	 * 销毁
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the progress notification however the service ends.
		mNotificationManager.cancel(0);
	}
}
