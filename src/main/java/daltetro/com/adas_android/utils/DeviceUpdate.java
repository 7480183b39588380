/*
 * Checks for a newer upgrade file when an Activity asks, and lets the user download it from a
 * dialog. loadRemoteResources reads the remote JSON on a worker thread and parses version, Url,
 * describe and MD5 into fields. It then switches to the UI thread to compare with the stored
 * version, showing either the dialog or an up-to-date toast. The dialog's button starts
 * downLoadUpgradeFile, which shows progress in the dialog, checks the MD5, and on a match stores
 * the new version and saves the JSON locally. The dialog and download read fields the load sets,
 * so the load must finish first.
 */
package daltetro.com.adas_android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import daltetro.com.adas_android.JsonTool.JsonTools;
import daltetro.com.adas_android.R;
import daltetro.com.adas_android.model.Model;

/**
 * 设备更新类
 */
public class DeviceUpdate {
	private Context mContext;
	private Activity mActivity;
	private JsonTools mJsonTools;
	private File mCacheDir;
	private File mLocalJsonFile;
	private String mRemoteResult;
	private Dialog mDownLoadHintDialog;
	private Button mButtonDownLoad;
	private ProgressBar mProgressBar;
	private TextView mTextDownLoadNumber;
	private String mUrl;
	private String mRemoteVersionCode;
	private String mDescribe;
	private String mMD5;
	private SharedPreferences mPreference;

	public DeviceUpdate(Activity activity) {
		mActivity = activity;
		// The application context serves files, resources and toasts; the Activity itself serves
		// only the UI thread, window manager and dialog.
		mContext = mActivity.getApplicationContext();
		mPreference = Utils.getPrivateConfigSP(mActivity);
		initGradeDir();
	}

	/**
	 * 创建用于存储Json文件的目录
	 */
	private void initGradeDir() {
		mCacheDir = new File(mContext.getFilesDir().toString() + Model.UPGRADE_FILE_DIR);
		if (! mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		mLocalJsonFile = new File(mCacheDir, Model.UPGRADE_FILE_JSON_NAME);
		mJsonTools = new JsonTools();
	}

	/**
	 * 加载远程文件
	 */
	public void loadRemoteResources() {
		new Thread() {
			public void run() {
				// Network read on a worker thread; on a null result nothing at all is shown to the
				// user.
				mRemoteResult = mJsonTools.readRemoteJsonFile(Model.UPGRADE_FILE_URL);
				if (mRemoteResult != null) {
					// A reply that isn't JSON or lacks a field is passed over as a failed read is.
					try {
						JSONObject resObj = JSONObject.parseObject(mRemoteResult);
						mRemoteVersionCode = resObj.get("version").toString();
						mUrl = resObj.get("Url").toString();
						mDescribe = resObj.get("describe").toString();
						mMD5 = resObj.get("MD5").toString();
					} catch (RuntimeException e) {
						return;
					}
					// Read on the worker thread and captured as final for the UI runnable; with
					// nothing stored it counts as 1.0.0.
					final String localVersion = mPreference.getString(Model.SP_UPGRADE_FILE_VERSION_CODE, "1.0.0");
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (Utils.isHasNewVersion(localVersion, mRemoteVersionCode)){
								showDeviceDownLoadDialog();
							}else{
									Utils.ToastHint(mContext, R.string.the_new_version, true);
								}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 处理器下载提示框
	 */
	private void showDeviceDownLoadDialog() {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View layout = inflater.inflate(R.layout.dialog_device_update_download, null);
		mButtonDownLoad = (Button) layout.findViewById(R.id.button_download);
		mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar_download);
		TextView textVersionName = (TextView) layout.findViewById(R.id.text_device_version);
		textVersionName.setText(mContext.getResources().getString(R.string.device_name) + mRemoteVersionCode);
		mTextDownLoadNumber = (TextView) layout.findViewById(R.id.text_download_number);
		TextView textDescribe = (TextView) layout.findViewById(R.id.text_device_download_describe);
		final LinearLayout layoutBottom = (LinearLayout) layout.findViewById(R.id.layout_download_bottom);

		textDescribe.setMovementMethod(ScrollingMovementMethod.getInstance());
		textDescribe.setText(mDescribe);
		mButtonDownLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hidden button takes no more clicks, so one dialog starts one download; the
				// progress area takes its place.
				mButtonDownLoad.setVisibility(View.INVISIBLE);
				layoutBottom.setVisibility(View.VISIBLE);
				// Off Wi-Fi the user only gets a hint; the download still goes ahead.
				if (!Utils.isWifiConnected(mContext)) {
					Utils.ToastHint(mContext, R.string.update_hint, true);
				}
				downLoadUpgradeFile(mUrl, mRemoteVersionCode);
			}
		});
		mDownLoadHintDialog = new Dialog(mActivity, R.style.normal_dialog);
		mDownLoadHintDialog.setContentView(layout);
		mDownLoadHintDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes every key, back included, while the progress area shows
				// and progress is below 100, so the dialog can't be closed mid-download; before
				// the button is pressed keys pass through.
				if (layoutBottom.getVisibility() == View.VISIBLE && mProgressBar.getProgress() != 100) {
					return true;
				}
				return false;
			}
		});
		mDownLoadHintDialog.setCanceledOnTouchOutside(false);
		WindowManager m = mActivity.getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = mDownLoadHintDialog.getWindow().getAttributes();
		// Stretches the dialog to the full display width.
		p.width = d.getWidth();
		mDownLoadHintDialog.getWindow().setAttributes(p);
		mDownLoadHintDialog.show();
	}

	/**
	 * 下载远程升级文件
	 *
	 * @param url
	 * @param version
	 */
	private void downLoadUpgradeFile(String url, final String version) {
		HttpUtils httpUtils = new HttpUtils();
		String filePath = mContext.getFilesDir() + Model.UPGRADE_FILE_SAVE_FOLDER + version + "/"+ FileUtils.getUrlFileName(url);
		final File file = new File(filePath);
		// Any leftover file at this path is removed first, so the download starts from nothing.
		if (file.isFile() && file.exists()) {
			file.delete();
		}
		httpUtils.download(url, filePath, true, true, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// A file whose MD5 differs is deleted and reported as failed; the stored version
				// and local JSON change only on a match.
				if (FileUtils.getFileMD5(file).equals(mMD5)) {
					Utils.ToastHint(mContext, R.string.downLoad_successFul_hint, false);
					mPreference.edit().putString(Model.SP_UPGRADE_FILE_VERSION_CODE, version).commit();
					mJsonTools.saveJsonFileToLocal(mRemoteResult, mLocalJsonFile);
				} else {
					if (file.isFile() && file.exists()) {
						file.delete();
					}
					Utils.ToastHint(mContext, R.string.downLoad_failed, true);
				}
				// The dialog closes after a match, a mismatch or a failure alike.
				mDownLoadHintDialog.dismiss();
			}

			@Override
			public void onFailure(HttpException e, String s) {
				Utils.ToastHint(mContext, R.string.downLoad_failed, true);
				mDownLoadHintDialog.dismiss();
				if (file.isFile() && file.exists()) {
					file.delete();
				}
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				// No percentage while the server gives no length.
				if (total > 0) {
					// Long arithmetic before the cast: 750 of 1000 bytes gives 75, and the label
					// reads the bar back as "75%".
					mProgressBar.setProgress((int) (current * 100 / total));
					mTextDownLoadNumber.setText(mProgressBar.getProgress() + "%");
				}
			}
		});
	}

}
