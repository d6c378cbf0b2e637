/*
 * Produces age-changed and portrait-cutout images for a local file and caches the results in
 * LocalStorage, keyed by HashUtil's hash of the file. Each request looks in the cache first, and
 * on a hit it calls back at once with errCode 0. On a miss it reads the image, compresses it,
 * Base64-encodes it and sends it through VideoApiClient. It then parses the reply, stores
 * successful results and reports through the ImageCallback. TemplateService checks the callback,
 * token, path and, for age, the age value before any request reaches here.
 */
package com.velletia.camera.api.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.cp.sdk.common.network.HttpResponse;
import com.velletia.camera.api.TemplateApi;
import com.velletia.camera.video.api.VideoApiClient;
import com.velletia.camera.video.api.response.AgeResponse;
import com.velletia.camera.video.api.response.GrabResponse;
import com.velletia.camera.api.util.BitmapDecoder;
import com.velletia.camera.api.util.BitmapHelper;
import com.velletia.camera.api.util.HashUtil;
import com.velletia.camera.api.util.LocalStorage;
import com.velletia.camera.api.util.Logger;
import com.velletia.camera.core.data.AgeInfo;
import com.velletia.camera.core.data.GrabInfo;

import java.io.File;

public class ImageRecognizer {
    private Context context;
    private boolean busy = false;
    /**
     * LocalStorage instance obtained through getInstance, holding the cached age and cutout
     * results that both request methods read and write.
     */
    private LocalStorage storage;

    public ImageRecognizer(Context context){
        this.context = context;
        storage = LocalStorage.getInstance(context);
    }

    public void recognizeAge(int id, String imagePath, int age, TemplateApi.ImageCallback callback) {
        // The cache key pairs this file hash with the target age, so the same photo at 30 and at
        // 60 is stored as two separate entries.
        String originImageHash = HashUtil.hashFile(new File(imagePath));
        AgeInfo ageInfo = storage.getAgeInfo(originImageHash, age);
        if (ageInfo != null) {
            callback.onSuccess(id, 0, BitmapHelper.toBitmap(ageInfo.getResultImage()));
        } else {
            // Failures while reading, compressing or encoding the image, or while starting the
            // request, land in the outer catch and are reported as onFailure.
            try {
                Bitmap bitmap = BitmapHelper.readBitmap(imagePath);
                bitmap = BitmapDecoder.compress(bitmap);
                String base64OriginImage = BitmapHelper.toBase64(bitmap);

                new VideoApiClient().changeAge(age, base64OriginImage, new HttpResponse() {
                    @Override
                    public void onResponseStreamInUI(byte[] bytes) {
                        Logger.log("年龄返回：" + new String(bytes));
                        try {
                            AgeResponse response = new AgeResponse(new String(bytes));
                            // The reply becomes an AgeInfo even when the server reports an error,
                            // and the requested age is stamped on it before any caching.
                            AgeInfo ageInfo = response.toAgeInfo();
                            ageInfo.setAge(age);

                            // Only a successful result is cached; the server code is passed
                            // through as errCode.
                            if (response.getErrorCode() == 0) storage.saveAgeInfo(originImageHash, ageInfo);
                            callback.onSuccess(id,response.getErrorCode(), BitmapHelper.toBitmap(ageInfo.getResultImage()));
                        } catch (Throwable e) {
                            Logger.error(e);
                            callback.onFailure(id, e);
                        }
                    }
                    @Override
                    public void onExctionInUI(int errCode, String errMsg) {
                        callback.onFailure(id, TemplateService.createError("errCode:" + errCode+" errMsg:"+errMsg));
                    }
                });
            } catch (Throwable e) {
                Logger.error(e);
                callback.onFailure(id, e);
            }
        }
    }

    public void grabImage(int id, String imagePath, TemplateApi.ImageCallback callback) {
        // Cutout results are cached by file hash alone, since this request has no other parameter.
        String originImageHash = HashUtil.hashFile(new File(imagePath));
        GrabInfo grabInfo = storage.getGrabInfo(originImageHash);
        if (grabInfo != null) {
            callback.onSuccess(id, 0, BitmapHelper.toBitmap(grabInfo.getResultImage()));
        } else {
            try {
                Bitmap bitmap = BitmapHelper.readBitmap(imagePath);
                bitmap = BitmapDecoder.compress(bitmap);
                String base64OriginImage = BitmapHelper.toBase64(bitmap);

                new VideoApiClient().segmentPortrait(base64OriginImage, new HttpResponse() {
                    @Override
                    public void onResponseStreamInUI(byte[] bytes) {
                        try {
                            Logger.log("抠图返回："+new String(bytes));
                            GrabResponse response = new GrabResponse(new String(bytes));
                            // Unlike age requests, a non-zero server code here is reported as
                            // onFailure, and nothing is cached.
                            if (response.getErrorCode() == 0) {
                                GrabInfo grabInfo = response.toGrabInfo();
                                storage.saveGrabInfo(originImageHash, grabInfo);
                                callback.onSuccess(id,response.getErrorCode(), BitmapHelper.toBitmap(grabInfo.getResultImage()));
                            } else {
                                callback.onFailure(id, TemplateService.createError("errCode:" + response.getErrorCode()+" errMsg:"+response.getErrorMessage()));
                            }
                        } catch (Throwable e) {
                            Logger.error(e);
                            callback.onFailure(id, e);
                        }
                    }

                    @Override
                    public void onExctionInUI(int errCode, String errMsg) {
                        callback.onFailure(id, TemplateService.createError("errCode:" + errCode+" errMsg:"+errMsg));
                    }
                });
            } catch (Throwable e) {
                Logger.error(e);
                callback.onFailure(id, e);
            }
        }
    }
}
