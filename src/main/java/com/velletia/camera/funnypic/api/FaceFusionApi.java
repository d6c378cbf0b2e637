/*
 * Sends face-fusion job requests to the server's camera video endpoints. submitJob and queryJob
 * build a JSON body on the caller's thread, adding the device udi. They then hand postJson to
 * JavaThreadPool, so the network call runs off that thread. postJson signs the exact body string
 * with a timestamped double hash and posts it with ten-second timeouts, and results reach the
 * caller only through the HttpResponse callback.
 */
package com.velletia.camera.funnypic.api;

import com.cp.sdk.common.network.HttpResponse;
import com.cp.sdk.common.network.JavaThreadPool;
import com.cp.sdk.common.network.KVPair;
import com.cp.sdk.common.network.NetworkHelper;
import com.wao.common.BaseApplication;
import com.velletia.camera.api.service.TemplateService;
import com.velletia.camera.api.util.HashUtil;
import com.velletia.camera.api.util.Logger;

import configs.TokenHelper;

import java.util.ArrayList;

import magicx.device.DeviceHelper;

import org.json.JSONObject;

public class FaceFusionApi {


    //用户提交视频并上传脸部照片
    private static final String submitUrl = TemplateService.baseUrl + "/video/camera/SubmitVideoFaceFusionJob";
    //轮询查询视频换脸服务
    private static final String queryUrl = TemplateService.baseUrl + "/video/camera/QueryVideoFaceFusionJob";


    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares this one object.
     */
    private static FaceFusionApi instance = new FaceFusionApi();

    FaceFusionApi() { }

    /**
     * The string passed as body is both the request body and the text that gets signed. Any
     * throwable, including one from building headers, goes to fail(0, message) when a response is
     * given.
     */
    private void postJson(String url, String body, HttpResponse response) {
        try {
            NetworkHelper.NetworkTimeOut timeOut = new NetworkHelper.NetworkTimeOut();
            timeOut.connectionTimeout = 10 * 1000;
            timeOut.readTimout = 10 * 1000;
            // Headers are built from the same body string that is sent next, so the sign covers
            // exactly the body posted; changing body after this line would break that match.
            ArrayList<KVPair<String>> headers = buildSignedHeaders(body);
            new NetworkHelper().jsonPost(url, body.getBytes(), headers, timeOut, response);
        } catch (Throwable t) {
            t.printStackTrace();
            if (response != null) {
                response.fail(0, t.getMessage());
            }
        }
    }

    /**
     * Posts with no body and the unsigned headers; a throwable here is only printed, and this
     * method itself never calls response.fail.
     */
    private void postRaw(String url, HttpResponse response) {
        NetworkHelper.NetworkTimeOut timeOut = new NetworkHelper.NetworkTimeOut();
        timeOut.connectionTimeout = 10 * 1000;
        timeOut.readTimout = 10 * 1000;
        ArrayList<KVPair<String>> headers = buildHeaders();
        try {
            Logger.log("requestDataUrl:" + url);
            new NetworkHelper().rawPost(url, headers, null, response, timeOut);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 普通请求头
     */
    private static ArrayList<KVPair<String>> buildHeaders() {
        String timestamp = String.valueOf(System.currentTimeMillis());
        ArrayList<KVPair<String>> headers = new ArrayList();
        headers.add(new KVPair("Content-Type", "application/json"));
        headers.add(new KVPair("app-id", "YOUR_APP_ID"));
        // The token is fetched on every call rather than kept in this class.
        headers.add(new KVPair("Authorization", TokenHelper.INSTANCE.getToken(BaseApplication.Companion.getApp())));
        return headers;
    }

    /**
     * 需要签名加密的请求头
     */
    private static ArrayList<KVPair<String>> buildSignedHeaders(String body) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        ArrayList<KVPair<String>> headers = new ArrayList();
        headers.add(new KVPair("Content-Type", "application/json"));
        headers.add(new KVPair("Authorization", TokenHelper.INSTANCE.getToken(BaseApplication.Companion.getApp())));
        headers.add(new KVPair("app-id", "YOUR_APP_ID"));
        headers.add(new KVPair("timestamp", timestamp));

        // Hashes twice: for body B and timestamp T the header is hash(hash(secret + B + T) + T),
        // using the same T as the timestamp header, so a change to either B or T changes the sign.
        String sign = HashUtil.hash(HashUtil.hash("YOUR_SIGN_SECRET" + body + timestamp) + timestamp);
        headers.add(new KVPair("sign", sign));

        return headers;
    }


    public static FaceFusionApi getInstance() {
        return instance;
    }


    /**
     * The body is {"job_id", "udi"}; if building it throws, the error is only logged and response
     * is never called.
     */
    public void queryJob(String jobId, HttpResponse response) {

        JSONObject postJson = new JSONObject();
        try {
            postJson.put("job_id", jobId);
            postJson.put("udi", DeviceHelper.udi());
            JavaThreadPool.doIt(new Runnable() {
                @Override
                public void run() {
                    postJson(queryUrl, postJson.toString(), response);
                }
            });

        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * The Base64 image travels inside the JSON body, so its whole text is part of what gets hashed
     * for the sign; a failure while building the body is logged and response is not called.
     */
    public void submitJob(int videoId, String base64Image, HttpResponse response) {

        JSONObject postJson = new JSONObject();
        try {
            postJson.put("video_id", videoId);
            postJson.put("base64_img", base64Image);
            postJson.put("udi", DeviceHelper.udi());
            JavaThreadPool.doIt(new Runnable() {
                @Override
                public void run() {
                    postJson(submitUrl, postJson.toString(), response);
                }
            });

        } catch (Throwable t) {
            Logger.error(t);
        }
    }
}
