/*
 * Static entry point that holds the single TemplateRepository and ImageRecognizer and routes calls
 * to them. init must run first, because both fields stay null until then. Template queries pass
 * straight to the repository. Image requests must first pass checkInput, and age requests also an
 * age whitelist, before they reach the recognizer. Any rejection is reported through the
 * callback's onFailure.
 */
package com.velletia.camera.api.service;

import android.content.Context;
import android.text.TextUtils;

import com.wao.common.BaseApplication;
import com.velletia.camera.api.TemplateApi;
import com.velletia.camera.api.util.Logger;
import com.velletia.camera.core.data.template.TemplateDetailInfo;
import com.velletia.camera.core.data.template.TemplateInfo;
import com.velletia.camera.core.data.template.TitleInfo;

import configs.TokenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class TemplateService {
    /**
     * The static block below strips one trailing slash from this value when the class loads.
     */
    public static String baseUrl = "https://api.example/";
    private static TemplateRepository repository;
    private static ImageRecognizer recognizer;

    private static final String IMAGE_PATH_MESSAGE = "image path is null or file not exists";

    private static final String AGE_INVALID_MESSAGE = "age is invaild";
    private static final int AGE_CODE_10 = 10;
    private static final int AGE_CODE_20 = 20;
    private static final int AGE_CODE_30 = 30;
    private static final int AGE_CODE_40 = 40;
    private static final int AGE_CODE_50 = 50;
    private static final int AGE_CODE_60 = 60;
    private static final int AGE_CODE_70 = 70;
    private static final int AGE_CODE_80 = 80;

    /**
     * Only these eight values pass the check in recognizeAge; for example, 35 is rejected with the
     * age-invalid message and the age appended.
     */
    private static ArrayList<Integer> ageList = new ArrayList<>(Arrays.asList(
            AGE_CODE_10,
            AGE_CODE_20,
            AGE_CODE_30,
            AGE_CODE_40,
            AGE_CODE_50,
            AGE_CODE_60,
            AGE_CODE_70,
            AGE_CODE_80));

    private static final String TOKEN_NULL_MESSAGE = "token is null";

    static {
        // Runs once when the class loads, so Logger is set up with the application from
        // BaseApplication rather than with the context given to init.
        Logger.init(BaseApplication.Companion.getApp());
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
    }

    /**
     * Calling init again replaces the recognizer, but the repository stays the first instance,
     * because getInstance returns the cached one.
     */
    public static void init(Context context) {
        repository = TemplateRepository.getInstance(context);
        recognizer = new ImageRecognizer(context);
    }

    public static ArrayList<TemplateInfo> getTemplateList(TitleInfo titleInfo, int pageNum, boolean isAll) {
        return repository.getTemplateList(titleInfo, pageNum, isAll);
    }

    public static TemplateDetailInfo getTemplateDetail(TemplateInfo info) {
        return repository.getTemplateDetail(info);
    }

    public static TemplateApi.TemplateGroup getTemplateGroup(TemplateInfo info, int templateCountPerLevel) {
        return repository.getTemplateGroup(info, templateCountPerLevel);
    }

    public static ArrayList<TitleInfo> getTitleList() {
        return repository.getTitleList();
    }

    public static void recognizeAge(int id, String imagePath, int age, TemplateApi.ImageCallback callback) {
        if (!checkInput(id, imagePath, callback)) return;
        if (!ageList.contains(age)) {
            callback.onFailure(id, createError(AGE_INVALID_MESSAGE + " age:" + age));
            return;
        }

        recognizer.recognizeAge(id, imagePath,age, callback);
    }

    public static void grabImage(int id, String imagePath, TemplateApi.ImageCallback callback) {
        if (!checkInput(id, imagePath, callback)) return;

        recognizer.grabImage(id, imagePath, callback);
    }

    public static Throwable createError(String errorMessage) {
        return new Throwable(errorMessage);
    }

    private static boolean checkInput(int id, String imagePath, TemplateApi.ImageCallback callback) {
        // A missing callback cannot be told about the failure, so the failure is only printed to
        // standard error.
        if (callback == null) {
            System.err.println(id + " AgeImageCallback is null");
            return false;
        }

        // The checks run in the order callback, token, image path, and stop at the first failure,
        // which reports a single onFailure.
        String token = TokenHelper.INSTANCE.getToken(BaseApplication.Companion.getApp());
        if (TextUtils.isEmpty(token)) {
            callback.onFailure(id, createError(TOKEN_NULL_MESSAGE));
            return false;
        }

        // 检查原始图片
        if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
            callback.onFailure(id, createError(IMAGE_PATH_MESSAGE + " imagePath:" + imagePath));
            return false;
        }

        return true;
    }

    /**
     * Returns the same list that recognizeAge checks against, so a caller that changes it changes
     * which ages are accepted.
     */
    public static ArrayList<Integer> getAgeList(){
        return ageList;
    }
}
