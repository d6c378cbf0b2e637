// Stand-in for the cp network SDK (com.cp.sdk.common.network): the reply callback. onResponse/onExction run on the
// thread that made the request, then the *InUI callbacks run on the main thread.
package com.cp.sdk.common.network;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

public class HttpResponse {
    public void onResponse(String response) { }

    public void onExction(int code, String msg) { }

    public void onResponseInUI(String response) { }

    public void onResponseStreamInUI(byte[] bytes) { }

    public void onExctionInUI(int code, String msg) { }

    void success(final byte[] body) {
        final String text = new String(body, StandardCharsets.UTF_8);
        onResponse(text);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onResponseInUI(text);
                onResponseStreamInUI(body);
            }
        });
    }

    /** Reports an error: onExction here, then onExctionInUI on the main thread. */
    public void fail(final int code, final String msg) {
        onExction(code, msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onExctionInUI(code, msg);
            }
        });
    }
}
