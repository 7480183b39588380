/*
 * Small working replacement for xUtils 2's HTTP part (not served): real HTTP over java.net on a
 * worker thread, with every callback delivered on the main looper.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class HttpUtils {

    /**
     * Sends the request and hands the response body on as a String.
     */
    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return new HttpHandler<T>(method, url, null, false, false, callBack).start();
    }

    /**
     * Downloads url into target, creating its folders. autoResume asks for the rest of a partly
     * downloaded file; autoRename takes the file name the server gives in Content-Disposition.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callBack) {
        return new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, target, autoResume, autoRename, callBack).start();
    }
}
