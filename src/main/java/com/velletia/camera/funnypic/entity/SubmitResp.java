/*
 * Reads the reply to a job submission: the constructor hands the raw text to BaseResponse and
 * extracts the "Response" object. Each getter reads one field from it with a fallback of "" or 0,
 * and toInfo copies those four values into a SubmitBean.
 */
package com.velletia.camera.funnypic.entity;

import com.velletia.camera.video.api.response.BaseResponse;
import com.velletia.camera.video.util.JsonUtil;

import org.json.JSONObject;

public class SubmitResp extends BaseResponse {

    protected JSONObject responseJson;
    private static final String RESPONSE = "Response";
    private static final String JOBID = "JobId";
    private static final String EstimatedProcessTime = "EstimatedProcessTime";
    private static final String JOBQUEUELENGTH = "JobQueueLength";
    private static final String REQUESTID = "RequestId";

    public SubmitResp(String data) {
        super(data);
        initResponseData();
    }

    private void initResponseData() {
        responseJson = JsonUtil.getJsonObject(getData(), RESPONSE);
    }

    public Integer getEstimatedProcessTime() {
        return  JsonUtil.getInt(responseJson, EstimatedProcessTime, 0);
    }

    public  String getJobId() {
        return JsonUtil.getString(responseJson, JOBID, "");
    }

    public  Integer getJobQueueLength() {
        return  JsonUtil.getInt(responseJson, JOBQUEUELENGTH, 0);
    }

    public String getRequestId() {
        return  JsonUtil.getString(responseJson, REQUESTID, "");
    }

    /**
     * Since getRequestId falls back to "" rather than null, the copied bean's toJson writes a
     * RequestId key even when the reply lacked one.
     */
    public SubmitBean toInfo(){
        SubmitBean info = new SubmitBean();
        info.setJobId(getJobId());
        info.setEstimatedProcessTime(getEstimatedProcessTime());
        info.setJobQueueLength(getJobQueueLength());
        info.setRequestId(getRequestId());
        return info;
    }
}
