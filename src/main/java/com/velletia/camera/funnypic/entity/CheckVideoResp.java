/*
 * Reads the result of a job query. The constructor passes the raw text to BaseResponse and pulls
 * out the "Response" object once. Each getter reads from that object with a fixed fallback, and
 * the video getters look up the nested "VideoFaceFusionOutput" object again on each call.
 */
package com.velletia.camera.funnypic.entity;

import com.velletia.camera.video.api.response.BaseResponse;
import com.velletia.camera.video.util.JsonUtil;

import org.json.JSONObject;

public class CheckVideoResp extends BaseResponse {
    protected JSONObject responseJson;
    private static final String RESPONSE = "Response";
    private static final String REQUESTID = "RequestId";
    private static final String JOBSTATUS = "JobStatus";
    private static final String VideoMD5 = "VideoMD5";
    private static final String JOBERRORMSG = "JobErrorMsg";
    private static final String JOBERRORCODE = "JobErrorCode";
    private static final String JOBSTATUSCODE = "JobStatusCode";
    private static final String FPS = "FPS";
    private static final String VIDEOFACEFUSIONOUTPUT = "VideoFaceFusionOutput";
    private static final String Width = "Width";
    private static final String Height = "Height";
    private static final String Frame = "Frame";
    private static final String DurationInSec = "DurationInSec";
    private static final String VideoUrl = "VideoUrl";


    public CheckVideoResp(String data) {
        super(data);
        // Must run after super(data) so that getData() already holds the text to parse.
        initResponseData();
    }

    private void initResponseData() {
        responseJson = JsonUtil.getJsonObject(getData(), RESPONSE);
    }

    public Integer getJobStatusCode() {
        return   JsonUtil.getInt(responseJson, JOBSTATUSCODE, 0);
    }

    public String getJoberrormsg() {
        return  JsonUtil.getString(responseJson, JOBERRORMSG, "");
    }

    /**
     * The fallback is -1, which no real height can equal, so callers can tell a missing size from
     * a real one; getVideoWidth works the same way.
     */
    public int getVideoHeight(){
        JSONObject outputJson = JsonUtil.getJsonObject(responseJson, VIDEOFACEFUSIONOUTPUT);
        return  JsonUtil.getInt(outputJson, "Height", -1);
    }

    public int getVideoWidth(){
        JSONObject outputJson = JsonUtil.getJsonObject(responseJson, VIDEOFACEFUSIONOUTPUT);
        return  JsonUtil.getInt(outputJson, "Width", -1);
    }

    /**
     * The fallback is an empty string, not null, so test for empty rather than for null.
     */
    public String getVideoUrl(){
        JSONObject outputJson = JsonUtil.getJsonObject(responseJson, VIDEOFACEFUSIONOUTPUT);
        return  JsonUtil.getString(outputJson, "VideoUrl", "");
    }


}
