/*
 * Part of the xUtils 2 HTTP replacement: the request methods.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    /**
     * Only GET is defined here, while xUtils 2 also offers POST, PUT, DELETE and other methods.
     */
    public enum HttpMethod {
        GET
    }
}
