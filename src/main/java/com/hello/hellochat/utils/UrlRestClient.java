/*
 * Static GET helper sharing one AsyncHttpClient: get() appends the given relative path to
 * BASE_URL, so get("list", ...) requests BASE_URL followed by "list", and the handler receives the
 * response.
 */
package com.hello.hellochat.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class UrlRestClient {
    private static final String BASE_URL = "http://match.example/";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(BASE_URL + url, params, responseHandler);
    }
}
