/*
 * Reads a portrait segmentation reply the same way as the age reply. The constructor caches the
 * Response object inside data once, and each getter reads one field of it. Strings default to ""
 * and HasForeground defaults to false. Both inline results (image and mask) and their URL forms
 * are exposed, along with the request id, and toGrabInfo copies all six values into a GrabInfo.
 */
package com.velletia.camera.video.api.response;

import com.velletia.camera.core.data.GrabInfo;
import com.velletia.camera.video.util.JsonUtil;

import org.json.JSONObject;

public class GrabResponse extends BaseResponse {
    private static final String responseKey = "Response";
    private static final String resultImageKey = "ResultImage";
    private static final String resultMaskKey = "ResultMask";
    private static final String hasForegroundKey = "HasForeground";
    private static final String resultImageUrlKey = "ResultImageUrl";
    private static final String resultMaskUrlKey = "ResultMaskUrl";
    private static final String requestIdKey = "RequestId";

    protected JSONObject response;

    public GrabResponse(String data) {
        super(data);
        initResponseData();
    }

    private void initResponseData(){
        // Cached once after super has parsed the text, so every getter reads the same object.
        response = JsonUtil.getJsonObject(getData(), responseKey);
    }

    public String getResultImage(){
        return JsonUtil.getString(response, resultImageKey, "");
    }

    public String getResultImageUrl(){
        return JsonUtil.getString(response, resultImageUrlKey, "");
    }

    public String getResultMask(){
        return JsonUtil.getString(response, resultMaskKey, "");
    }

    public String getResultMaskUrl(){
        return JsonUtil.getString(response, resultMaskUrlKey, "");
    }

    /**
     * Gives false when HasForeground is missing.
     */
    public boolean hasForeground(){
        return JsonUtil.getBoolean(response, hasForegroundKey, false);
    }

    public String getRequestId(){
        return JsonUtil.getString(response, requestIdKey, "");
    }

    /**
     * Each getter is called once here, so a missing field arrives in the GrabInfo as "" or false.
     */
    public GrabInfo toGrabInfo(){
        GrabInfo info = new GrabInfo();
        info.setResultImage(this.getResultImage());
        info.setResultMask(this.getResultMask());
        info.setHasForeground(this.hasForeground());
        info.setResultImageUrl(this.getResultImageUrl());
        info.setResultMaskUrl(this.getResultMaskUrl());
        info.setRequestId(this.getRequestId());
        return info;
    }
}
