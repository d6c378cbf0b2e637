/*
 * Reads an age change reply. BaseResponse parses the raw text, the constructor then caches the
 * Response object inside data, and the getters read the result image, result URL and request id
 * from it with "" as the default. toAgeInfo copies those three values into an AgeInfo.
 */
package com.velletia.camera.video.api.response;

import com.velletia.camera.core.data.AgeInfo;
import com.velletia.camera.video.util.JsonUtil;

import org.json.JSONObject;

public class AgeResponse extends BaseResponse {
    private static final String responseKey = "Response";
    private static final String resultImageKey = "ResultImage";
    private static final String resultUrlKey = "ResultUrl";
    private static final String requestIdKey = "RequestId";

    protected JSONObject response;

    public AgeResponse(String data) {
        super(data);
        initResponseData();
    }

    private void initResponseData(){
        // Runs once, after super has parsed the text, so every getter reads the same cached
        // object.
        response = JsonUtil.getJsonObject(getData(), responseKey);
    }

    public String getResultImage(){
        return JsonUtil.getString(response, resultImageKey, "");
    }

    public String getResultUrl(){
        return JsonUtil.getString(response, resultUrlKey, "");
    }

    public String getRequestId(){
        return JsonUtil.getString(response, requestIdKey, "");
    }

    public AgeInfo toAgeInfo(){
        AgeInfo info = new AgeInfo();
        info.setResultImage(this.getResultImage());
        info.setResultUrl(this.getResultUrl());
        info.setRequestId(this.getRequestId());
        return info;
    }
}
