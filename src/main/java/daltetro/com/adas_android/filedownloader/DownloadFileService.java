/*
 * Watches connectivity in the background and, when the network is up while MyApplication marks no
 * socket connection, fetches the upgrade JSON, compares its version with the one stored in
 * preferences, and downloads a newer file. The file is kept only if its MD5 matches the JSON's MD5
 * field; then the new version is stored and the JSON saved locally. mIsLoading lets only one check
 * run at a time; it is cleared only after a failed download, so the next connectivity broadcast
 * retries, while every other outcome stops the service.
 */
package daltetro.com.adas_android.filedownloader;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import daltetro.com.adas_android.JsonTool.JsonTools;
import daltetro.com.adas_android.model.Model;
import daltetro.com.adas_android.utils.FileUtils;
import daltetro.com.adas_android.utils.MyApplication;
import daltetro.com.adas_android.utils.Utils;

/**
 * 在后台下载升级文件
 */
public class DownloadFileService extends Service {
	private JsonTools mJsonTools;
	private File mCacheDir;
	private File mLocalJsonFile;
	private String mRemoteResult;
	private String mMD5;
	private HttpHandler mHandler;
	private SharedPreferences mPreference;
	private boolean mIsLoading;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Preferences and the cache dir are set up before the receiver is registered, because the
		// receiver's work reads both.
		mPreference = Utils.getPrivateConfigSP(getApplicationContext());
		initGradeDir();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(stateReceiver, filter);
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * 创建用于存储Json文件的目录
	 */
	private void initGradeDir() {
		// Resolves to the app's files dir plus UPGRADE_FILE_DIR; mkdirs creates any missing parent
		// folders too.
		mCacheDir = new File(getApplication().getFilesDir().toString() + Model.UPGRADE_FILE_DIR);
		if (! mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		mLocalJsonFile = new File(mCacheDir, Model.UPGRADE_FILE_JSON_NAME);
		mJsonTools = new JsonTools();
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
					&& Utils.isNetworkStatusOK(getApplicationContext())
					&& !MyApplication.getInstance().isbIsSocketConnected() && !mIsLoading) {
				// One check and download at a time, however many broadcasts arrive.
				mIsLoading = true;
				loadRemoteResources();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(stateReceiver);
		if (mHandler != null) {
			mHandler.cancel();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 加载远程检查版本号
	 */
	private void loadRemoteResources() {
		new Thread() {
			public void run() {
				// Runs off the main thread because the read is a network call; a null result
				// stands for a failed read.
				mRemoteResult = mJsonTools.readRemoteJsonFile(Model.UPGRADE_FILE_URL);
				// A reply that isn't JSON or lacks a field ends the check as a failed read does.
				try {
					if (mRemoteResult != null) {
						JSONObject resObj = JSONObject.parseObject(mRemoteResult);
						String remoteVersionCode = resObj.get("version").toString();
						String url = resObj.get("Url").toString();
						// With no stored version the local version counts as 1.0.0.
						String localVersion = mPreference.getString(Model.SP_UPGRADE_FILE_VERSION_CODE, "1.0.0");
						// Kept in a field so the download callback can check the file against it.
						mMD5 = resObj.get("MD5").toString();
						if (Utils.isHasNewVersion(localVersion, remoteVersionCode)) {
							downLoadUpgradeFile(url, remoteVersionCode);
						}else{
							stopSelf();
						}
					}else{
						stopSelf();
					}
				} catch (RuntimeException e) {
					stopSelf();
				}
			}
		}.start();
	}

	/**
	 *  下载远程升级文件
	 * @param url 远程更新文件的url地址
	 * @param version 远程更新文件的版本号
	 */
	private void downLoadUpgradeFile(String url, final String version) {
		HttpUtils httpUtils = new HttpUtils();
		// Each version gets its own folder: files dir + UPGRADE_FILE_SAVE_FOLDER + version + "/" +
		// the URL's file name.
		String filePath = getApplicationContext().getFilesDir() + Model.UPGRADE_FILE_SAVE_FOLDER + version + "/"+ FileUtils.getUrlFileName(url);
		final File file = new File(filePath);
		// The handle is kept so onDestroy can cancel a download still running.
		mHandler = httpUtils.download(url, filePath, true, true, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				if (FileUtils.getFileMD5(file).equals(mMD5)) {
					// The version is stored only after the MD5 matches, so a mismatched file never
					// advances the stored version.
					mPreference.edit().putString(Model.SP_UPGRADE_FILE_VERSION_CODE, version).commit();
					mJsonTools.saveJsonFileToLocal(mRemoteResult, mLocalJsonFile);
				} else {
					if (file.isFile() && file.exists()) {
						file.delete();
					}
				}
				stopSelf();

			}

			@Override
			public void onFailure(HttpException e, String s) {
				if (file.isFile() && file.exists()) {
					file.delete();
				}
				mIsLoading = false;
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
			}
		});
	}

}
