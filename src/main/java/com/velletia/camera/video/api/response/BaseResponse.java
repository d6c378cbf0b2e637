/*
 * Wraps a raw JSON reply and exposes its top level data object, error_code, error_message and
 * meta. Empty text, or text that fails to parse, leaves the parsed object null. The getters then
 * pass that null to JsonUtil with defaults of -1 for the code and "" for the strings.
 */
package com.velletia.camera.video.api.response;

import android.text.TextUtils;

import com.velletia.camera.video.util.JsonUtil;
import com.velletia.camera.api.util.Logger;

import org.json.JSONObject;

public class BaseResponse {
    private static final String DATA = "data";
    private static final String ERROR_CODE = "error_code";
    private static final String ERROR_MESSAGE = "error_message";
    private static final String META = "meta";
    private JSONObject jsonObject;

    /**
     * A parse failure is caught and printed rather than thrown, so subclasses still finish
     * construction on bad text.
     */
    public BaseResponse(String data){
        if(!TextUtils.isEmpty(data)){
            try {
                Logger.log("数据："+data);
                jsonObject = new JSONObject(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getData(){
        return JsonUtil.getJsonObject(jsonObject, DATA);
    }

    public int getErrorCode(){
        // Gives -1 when error_code is absent.
        return JsonUtil.getInt(jsonObject, ERROR_CODE, -1);
    }

    public String getErrorMessage(){
        return JsonUtil.getString(jsonObject, ERROR_MESSAGE, "");
    }

    public String getMeta(){
        return JsonUtil.getString(jsonObject, META, "");
    }
}
