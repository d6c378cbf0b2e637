/*
 * Holds the values returned when a face-fusion job is submitted: job id, estimated process time,
 * queue length and request id. fromJson builds one from a flat JSON string, and toJson writes the
 * same shape back, so a bean can round-trip through text.
 */
package com.velletia.camera.funnypic.entity;

import android.text.TextUtils;

import com.velletia.camera.video.util.JsonUtil;
import com.velletia.camera.api.util.Logger;

import org.json.JSONObject;

public class SubmitBean {

    //                  "JobId": "xxx"
    private String JobId = "";
    //          "EstimatedProcessTime": 0
    int EstimatedProcessTime = 0;
    //                 "JobQueueLength": 0
    int JobQueueLength = 0;
    //                  "RequestId": "xxx"
    String RequestId;

    /**
     * Returns null for a null or empty string and, after logging, for text that is not a JSON
     * object; absent keys take the fallbacks "" and 0. Example: {"JobId":"a"} gives JobId "a",
     * both counts 0 and RequestId "".
     */
    public static SubmitBean fromJson(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                SubmitBean resp = new SubmitBean();
                JSONObject json = new JSONObject(data);
                resp.setJobId(JsonUtil.getString(json, "JobId", ""));
                resp.setEstimatedProcessTime(JsonUtil.getInt(json, "EstimatedProcessTime", 0));
                resp.setJobQueueLength(JsonUtil.getInt(json, "JobQueueLength", 0));
                resp.setRequestId(JsonUtil.getString(json, "RequestId", ""));
                return resp;
            } catch (Throwable t) {
                Logger.error(t);
            }
        }
        return null;
    }

    public int getEstimatedProcessTime() {
        return EstimatedProcessTime;
    }

    public String getJobId() {
        return JobId;
    }

    public int getJobQueueLength() {
        return JobQueueLength;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setEstimatedProcessTime(int estimatedProcessTime) {
        EstimatedProcessTime = estimatedProcessTime;
    }

    public void setJobId(String jobId) {
        JobId = jobId;
    }

    public void setJobQueueLength(int jobQueueLength) {
        JobQueueLength = jobQueueLength;
    }

    public void setRequestId(String requestId) {
        RequestId = requestId;
    }

    /**
     * Writes the same flat shape that fromJson reads. A RequestId still null, as on a new
     * bean, is left out, because org.json drops keys put with null.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("JobId", getJobId());
            json.put("EstimatedProcessTime", getEstimatedProcessTime());
            json.put("JobQueueLength", getJobQueueLength());
            json.put("RequestId", getRequestId());
        } catch (Throwable t) {
            Logger.error(t);
        }
        return json.toString();
    }
}
