/*
 * Checks a remote JSON manifest for a newer app version and, when one exists, shows a dialog that
 * either installs an APK already on storage or starts DownLoadAppService to fetch it.
 * checkUpdateApp must run first: its asynchronous success callback fills mUpdateInfo and reports
 * through OnCheckedCompletedListener, and showUpdateDialog reads mUpdateInfo, so it belongs in
 * that listener or later. showUpdateDialog in turn sets mApkFile and mIsUpdateFileExist, which the
 * OK button's startUpdate and installApk rely on. Toasts for being up to date or for connection
 * trouble appear only after setNeedHint(true).
 */
package daltetro.com.adas_android.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import daltetro.com.adas_android.R;
import daltetro.com.adas_android.filedownloader.DownLoadAppService;
import daltetro.com.adas_android.model.AppUpdateInfo;
import daltetro.com.adas_android.model.Model;

public class UpdateVersion implements View.OnClickListener {
    private OnCheckedCompletedListener mCheckedCompletedListener;
    private boolean isHavingUpdate = false;
    private Dialog mDialog;
    private TextView mTextUpdateContent, mTextVersion;
    private Button imageUpdate, imageCancel;
    private File mApkFile;
    private boolean mIsUpdateFileExist;
    private AppUpdateInfo mUpdateInfo;
    private Context mContext;
    /**
     * When false, every toast in checkUpdateApp is suppressed, so a background check that fails
     * shows nothing at all.
     */
    private boolean mIsNeedHint = false;

    public void setCheckedCompletedListener(OnCheckedCompletedListener checkedCompletedListener) {
        this.mCheckedCompletedListener = checkedCompletedListener;
    }

    public UpdateVersion(Context context) {
        mContext = context;
    }

    public void setNeedHint(boolean isNeedHint) {
        this.mIsNeedHint = isNeedHint;
    }

    /**
     * Sends the request only when Utils.isNetworkStatusOK passes; otherwise it ends at once,
     * toasting connection_timeout if hints are on, and the listener is never called.
     */
    public void checkUpdateApp() {
        if (Utils.isNetworkStatusOK(mContext)) {
            HttpUtils httpUtils = new HttpUtils();
            String url = "http://www.app-updates.example/adas_app/app_update.json";
            // The reply arrives later, so mUpdateInfo and isHavingUpdate are not yet set when this
            // method returns; callers must wait for the listener.
            httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (responseInfo != null) {
                        // A reply that isn't JSON, lacks a field or has a size that isn't a number is
                        // taken as a failed check.
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(responseInfo.result.toString());
                            mUpdateInfo = new AppUpdateInfo();
                            mUpdateInfo.setVersion(jsonObject.getString("version"));
                            // fileSize arrives as a string, e.g. "5242880", and Integer.valueOf
                            // turns it into the number later compared with the APK's length; a
                            // non-numeric value throws NumberFormatException, which the catch
                            // below handles.
                            mUpdateInfo.setFileSize(Integer.valueOf(jsonObject.getString("fileSize")));
                            mUpdateInfo.setDescribe(jsonObject.getString("describe").toString());
                            mUpdateInfo.setUrl(jsonObject.getString("url"));

                            // The installed version name is compared with the manifest's version;
                            // a true result marks an update, anything else is treated as already
                            // current.
                            if (Utils.isHasNewVersion(Utils.getAPPversion(mContext), mUpdateInfo.getVersion())) {
                                isHavingUpdate = true;
                            } else {
                                if (mIsNeedHint) {
                                    toastHint(R.string.the_latest);
                                }
                                isHavingUpdate = false;

                                // The folder is keyed by the manifest version, e.g. APK_SAVED_FILE
                                // + "2.1", so when the app already runs that version its leftover
                                // download folder is cleared.
                                File file = new File(Model.APK_SAVED_FILE + mUpdateInfo.getVersion());
                                Utils.delete(file);                                                      //如果是新版本就把之前下载的的文件夹下删掉
                            }

                            if (mCheckedCompletedListener != null) {
                                // Reached for both outcomes of a parsed reply, but never after a
                                // network failure or a parse error.
                                mCheckedCompletedListener.checkedCompleted(isHavingUpdate, mUpdateInfo);
                            }
                        } catch (RuntimeException e) {
                            // Reuses the failure path with a null HttpException, so a bad reply
                            // shows the same connection_timeout hint as a network error.
                            onFailure(null, e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    if (mIsNeedHint) {
                        toastHint(R.string.connection_timeout);
                    }
                }
            });

        } else {
            if (mIsNeedHint) {
                toastHint(R.string.connection_timeout);
            }
        }

    }

    // 根据Url得到文件名
    private String getUrlFileName(String url) {
        // Keeps everything after the last slash, lower-cased; e.g. ".../Adas_App.apk" gives
        // "adas_app.apk". With no slash, lastIndexOf is -1, so the whole URL is used.
        int first = url.lastIndexOf("/") + 1;

        return url.substring(first, url.length()).toLowerCase();
    }

    /**
     * Requires a finished check, since it reads mUpdateInfo for the file path, version label and
     * description.
     */
    public void showUpdateDialog() {
        View layout = loadView();

        mApkFile = new File(Model.APK_SAVED_FILE + mUpdateInfo.getVersion(), getUrlFileName(mUpdateInfo.getUrl()));
        // The APK counts as downloaded only if its length reaches fileSize, so a partial file with
        // fewer bytes leads to a fresh download instead of an install.
        if (mApkFile.exists() && mApkFile.length() >= mUpdateInfo.getFileSize()) {
            mIsUpdateFileExist = true;
        }

        mTextVersion.setText(mContext.getString(R.string.latest_version) + mUpdateInfo.getVersion());
        mTextUpdateContent.setText(mUpdateInfo.getDescribe());

        mDialog = new Dialog(mContext, R.style.normal_dialog);
        mDialog.setContentView(layout);
        mDialog.show();
        // Touches outside the dialog do not close it; the buttons or cancelUpdateDialog do.
        mDialog.setCanceledOnTouchOutside(false);
    }

    private View loadView() {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_update, null);

        imageUpdate = (Button) layout.findViewById(R.id.update_id_ok);
        imageCancel = (Button) layout.findViewById(R.id.update_id_cancel);
        mTextUpdateContent = (TextView) layout.findViewById(R.id.update_content);
        mTextVersion = (TextView) layout.findViewById(R.id.tv_version);

        // Both buttons route to onClick below, which tells them apart by view id.
        imageUpdate.setOnClickListener(this);
        imageCancel.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_id_ok:
                startUpdate();
                break;
            case R.id.update_id_cancel:
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Installs the found file if showUpdateDialog marked it complete; otherwise it downloads only
     * when a network is connected, warning with update_hint first when that network is not Wi-Fi.
     * The dialog closes in every case.
     */
    private void startUpdate() {
        if (mIsUpdateFileExist) {
            installApk();

        } else {
            if (Utils.isNetworkConnected(mContext)) {
                if (!Utils.isWifiConnected(mContext)) {
                    toastHint(R.string.update_hint);
                }
                startDownLoad();
            }
        }

        mDialog.dismiss();
    }

    private void installApk() {
        if (mApkFile.exists()) {
            // A file found on storage is checked as a downloaded one is before it is installed.
            if (!DownLoadAppService.isSignedLikeThisApp(mContext, mApkFile)) {
                // A file failing the signature comparison is removed and the install is abandoned.
                mApkFile.delete();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + mApkFile.toString()), "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        }
    }

    private void startDownLoad() {
        // Checks the network again before starting the service with the manifest's url and version
        // as extras; without one it only shows no_netWork.
        if (Utils.isNetworkStatusOK(mContext)) {
            Intent intent = new Intent(mContext, DownLoadAppService.class);
            intent.putExtra("url", mUpdateInfo.getUrl());
            intent.putExtra("version", mUpdateInfo.getVersion());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startService(intent);
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_netWork), Toast.LENGTH_SHORT).show();
        }
    }

    private void toastHint(int hintId) {
        Toast.makeText(mContext, mContext.getString(hintId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no dialog has been created yet, e.g. when the owning screen closes before
     * a check finishes.
     */
    public void cancelUpdateDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * isHaveUpdate is true when the manifest names a newer version; updateInfo is the parsed
     * manifest in both cases.
     */
    public interface OnCheckedCompletedListener {
        void checkedCompleted(boolean isHaveUpdate, AppUpdateInfo updateInfo);

    }

}
