/*
 * Sends the app's camera requests to endpoints under TemplateService.baseUrl: age change, portrait
 * segmentation, a home page fetch, and submitting and polling a video face fusion job. Each public
 * method builds its JSON body on the caller's thread, then hands the network call to
 * JavaThreadPool. Results arrive only through the supplied HttpResponse. JSON posts go through
 * postJson, which attaches headers signed over the exact body string. The home page call goes
 * through postRaw with unsigned headers and no body, and every request uses 10 second connect and
 * read timeouts.
 */
package com.velletia.camera.video.api;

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

public class VideoApiClient {
    private final static String changeAgeUrl = TemplateService.baseUrl + "/video/camera/ChangeAgePic";
    private final static String segmentPortraitUrl = TemplateService.baseUrl + "/video/camera/SegmentPortraitPic";
    private final static String homePageUrl = TemplateService.baseUrl + "/video/camera/GetHomePage";
    private final static String submitFusionUrl = TemplateService.baseUrl + "/video/camera/SubmitVideoFaceFusionJob";
    private final static String queryFusionUrl = TemplateService.baseUrl + "/video/camera/QueryVideoFaceFusionJob";

    /**
     * Posts params as the JSON body. The headers are built from the same string that is sent,
     * because the sign covers it exactly. If building the headers or starting the post throws, the
     * error is reported to the callback, when one is given, as fail with code 0 and the exception
     * message.
     */
    private void postJson(final String requestUrl, final String params, final HttpResponse responseCallback){
        try {
            NetworkHelper.NetworkTimeOut timeOut = new NetworkHelper.NetworkTimeOut();
            // 10 * 1000 = 10000 milliseconds, so each timeout is 10 seconds.
            timeOut.connectionTimeout = 10 * 1000;
            timeOut.readTimout = 10 * 1000;

            ArrayList<KVPair<String>> header = buildSignedHeaders(params);
            Logger.log("requestUrl:"+requestUrl+" params:"+params);

            NetworkHelper helper = new NetworkHelper();
            helper.jsonPost(requestUrl, params.getBytes(), header, timeOut, responseCallback);
            return;
        }catch (Throwable e) {
            e.printStackTrace();
            if(responseCallback!=null) {
                responseCallback.fail(0, e.getMessage());
            }
        }
    }

    /**
     * Posts to requestUrl with the base headers and a null body, using the same 10 second timeouts
     * as postJson.
     */
    private void postRaw(final String requestUrl, final HttpResponse responseCallback){
        NetworkHelper.NetworkTimeOut timeOut = new NetworkHelper.NetworkTimeOut();
        timeOut.connectionTimeout = 10 * 1000;
        timeOut.readTimout = 10 * 1000;

        ArrayList<KVPair<String>> header = buildBaseHeaders();
        try {
            Logger.log("requestDataUrl:"+requestUrl);
            NetworkHelper helper = new NetworkHelper();
            helper.rawPost(requestUrl, header, null, responseCallback, timeOut);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Headers for the unsigned call: JSON content type, the app id, and the current token that
     * TokenHelper returns for the application context.
     */
    private static ArrayList<KVPair<String>> buildBaseHeaders(){
        long timeStamp = System.currentTimeMillis();
        String strTimeStamp = String.valueOf(timeStamp);

        ArrayList<KVPair<String>> header = new ArrayList<KVPair<String>>();
        header.add(new KVPair<>("Content-Type", "application/json"));
        header.add(new KVPair<>("app-id", "YOUR_APP_ID"));
        header.add(new KVPair<>("Authorization", TokenHelper.INSTANCE.getToken(BaseApplication.Companion.getApp())));
        return header;
    }

    /**
     * Same headers as buildBaseHeaders, plus a millisecond timestamp and a sign that mixes the
     * secret, the body and that timestamp.
     */
    private static ArrayList<KVPair<String>> buildSignedHeaders(String params){
        // The clock is read once, so the timestamp header and the timestamp inside the sign are
        // the same string; reading it twice could make them differ.
        long timeStamp = System.currentTimeMillis();
        String strTimeStamp = String.valueOf(timeStamp);

        ArrayList<KVPair<String>> header = new ArrayList<KVPair<String>>();
        header.add(new KVPair<>("Content-Type", "application/json"));
        header.add(new KVPair<>("Authorization", TokenHelper.INSTANCE.getToken(BaseApplication.Companion.getApp())));
        header.add(new KVPair<>("app-id", "YOUR_APP_ID"));
        header.add(new KVPair<>("timestamp", strTimeStamp));
        // sign = hash(hash(secret + body + timestamp) + timestamp)
        String strSign = HashUtil.hash(HashUtil.hash("YOUR_SIGN_SECRET" + params + strTimeStamp)+strTimeStamp);
        header.add(new KVPair<>("sign", strSign));
        return header;
    }

    /**
     * Fetches the home page on a pool thread; no parameters are sent.
     */
    public void fetchHomePage(final HttpResponse responseCallback){
        JavaThreadPool.doIt(new Runnable() {
            @Override
            public void run() {
                postRaw(homePageUrl, responseCallback);
            }
        });
    }

    /**
     * Sends the target age, the base64 image and the device udi. The body is filled here on the
     * caller's thread. If filling it throws, the error is only logged, no request is made and the
     * callback is never called. toString runs inside the runnable, on the pool thread.
     */
    public void changeAge(final int age, final String base64Image, final HttpResponse responseCallback){
        final JSONObject json = new JSONObject();
        try {
            json.put("age", age);
            json.put("base64_img", base64Image);
            json.put("udi", DeviceHelper.udi());

            JavaThreadPool.doIt(new Runnable() {
                @Override
                public void run() {
                    postJson(changeAgeUrl, json.toString(), responseCallback);
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Same flow as changeAge, without the age field.
     */
    public void segmentPortrait(final String base64Image, final HttpResponse responseCallback){
        final JSONObject json = new JSONObject();
        try {
            json.put("base64_img", base64Image);
            json.put("udi", DeviceHelper.udi());

            JavaThreadPool.doIt(new Runnable() {
                @Override
                public void run() {
                    postJson(segmentPortraitUrl, json.toString(), responseCallback);
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Starts a face fusion job for a video id and an image. Unlike the picture calls, no device
     * udi is sent.
     */
    public void submitFusionJob(final int videoId, final String base64Image, final HttpResponse responseCallback){
        final JSONObject json = new JSONObject();
        try {
            json.put("video_id", videoId);
            json.put("base64_img", base64Image);

            JavaThreadPool.doIt(new Runnable() {
                @Override
                public void run() {
                    postJson(submitFusionUrl, json.toString(), responseCallback);
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Polls a fusion job by its job id, with the same error handling as the other JSON calls.
     */
    public void queryFusionJob(final String jobId, final HttpResponse responseCallback){
        final JSONObject json = new JSONObject();
        try {
            json.put("job_id", jobId);

            JavaThreadPool.doIt(new Runnable() {
                @Override
                public void run() {
                    postJson(queryFusionUrl, json.toString(), responseCallback);
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
