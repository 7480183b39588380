/*
 * Part of the xUtils 2 HTTP replacement: runs one request on its own thread; cancel stops it and
 * drops the callbacks still to come.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHandler<T> implements Runnable {
    private static final int TIMEOUT = 15000;
    private static final int BUFFER_SIZE = 8192;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HttpRequest.HttpMethod mMethod;
    private final String mUrl;
    private final String mTarget;
    private final boolean mAutoResume;
    private final boolean mAutoRename;
    private final RequestCallBack<T> mCallBack;
    private volatile boolean mCancelled;

    public HttpHandler(HttpRequest.HttpMethod method, String url, String target, boolean autoResume,
                       boolean autoRename, RequestCallBack<T> callBack) {
        mMethod = method;
        mUrl = url;
        mTarget = target;
        mAutoResume = autoResume;
        mAutoRename = autoRename;
        mCallBack = callBack;
    }

    public HttpHandler<T> start() {
        // Each request gets a new thread of its own, where xUtils 2 runs requests on a shared pool
        // of a few threads, so here any number of requests can run at once.
        new Thread(this, "HttpHandler").start();
        return this;
    }

    public void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestMethod(mMethod.name());
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            File file = mTarget == null ? null : new File(mTarget);
            long done = 0;
            if (file != null && mAutoResume && file.isFile()) {
                done = file.length();
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new HttpException(code + " " + connection.getResponseMessage());
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            long total = done + connection.getContentLengthLong();
            OutputStream out;
            if (file == null) {
                out = new ByteArrayOutputStream();
            } else {
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file, done > 0);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while (!mCancelled && (length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    done += length;
                    if (file != null) {
                        postLoading(total, done);
                    }
                }
            } finally {
                out.close();
            }
            Object result = file == null
                    ? new String(((ByteArrayOutputStream) out).toByteArray(), StandardCharsets.UTF_8)
                    : rename(file, connection.getHeaderField("Content-Disposition"));
            postSuccess(new ResponseInfo<T>((T) result));
        } catch (IOException e) {
            postFailure(new HttpException(e.toString()));
        } catch (HttpException e) {
            postFailure(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private File rename(File file, String disposition) {
        int index = disposition == null ? -1 : disposition.indexOf("filename=");
        if (!mAutoRename || index < 0) {
            return file;
        }
        File renamed = new File(file.getParentFile(), disposition.substring(index + 9).replace("\"", "").trim());
        return file.renameTo(renamed) ? renamed : file;
    }

    private void postLoading(final long total, final long current) {
        post(() -> mCallBack.onLoading(total, current, false));
    }

    private void postSuccess(final ResponseInfo<T> responseInfo) {
        post(() -> mCallBack.onSuccess(responseInfo));
    }

    private void postFailure(final HttpException exception) {
        post(() -> mCallBack.onFailure(exception, exception.getMessage()));
    }

    /** Runs the callback on the main looper unless the request was cancelled by then. */
    private void post(final Runnable callback) {
        mMainHandler.post(() -> {
            if (!mCancelled) {
                callback.run();
            }
        });
    }
}
