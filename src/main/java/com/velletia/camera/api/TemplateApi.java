/*
 * Static facade that forwards every call to TemplateService. init wires up the service, and must
 * run before any other call here. The title, list, detail and group queries return template data
 * directly. The age and cutout calls report their result through an ImageCallback.
 */
package com.velletia.camera.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.velletia.camera.api.service.TemplateService;
import com.velletia.camera.core.data.template.SubTitleInfo;
import com.velletia.camera.core.data.template.TemplateDetailInfo;
import com.velletia.camera.core.data.template.TemplateInfo;
import com.velletia.camera.core.data.template.TitleInfo;

import java.util.ArrayList;

public class TemplateApi {
    /**
     * These two values are passed on as the request id and come back as the type argument of the
     * callback, so one shared callback can tell grab results from age results.
     */
    public static int grabType = 2; //抠图
    public static int ageType = 1; //年龄转换

    public static class TemplateGroup {
        public ArrayList<SubTitleInfo> subTitleList = new ArrayList<>();
        public ArrayList<TemplateInfo> subTemplateList = new ArrayList<>();
    }

    /**
     * onSuccess may carry a non-zero errCode: age results pass the server's code through there,
     * while grab results reach onSuccess only with 0.
     */
    public static abstract class ImageCallback {
        public abstract void onSuccess(int type, int errCode, Bitmap bitmap);

        public abstract void onFailure(int type, Throwable throwable);
    }

    /**
     * 选择头像的年龄
     */
    public static void recognizeAge(String imagePath, int age, ImageCallback callback) {
        TemplateService.recognizeAge(ageType, imagePath, age, callback);
    }


    /**
     * 初始化api，尽早调用
     */
    public static void init(Context context) {
        TemplateService.init(context);
    }


    /**
     * 图片抠图
     */
    public static void grabImage(String imagePath, ImageCallback callback) {
        TemplateService.grabImage(grabType, imagePath, callback);
    }

    /**
     * 获取模板数据
     */
    public static ArrayList<TemplateInfo> getTemplateList(TitleInfo titleInfo, int pageNum, boolean isAll) {
        return TemplateService.getTemplateList(titleInfo, pageNum, isAll);
    }

    /**
     * 获取模板
     */
    public static TemplateDetailInfo getTemplateDetail(TemplateInfo templateInfo) {
        return TemplateService.getTemplateDetail(templateInfo);
    }

    public static ArrayList<TitleInfo> getTitleList() {
        return TemplateService.getTitleList();
    }

    public static TemplateGroup getTemplateGroup(TemplateInfo templateInfo, int templateCountPerLevel) {
        return TemplateService.getTemplateGroup(templateInfo, templateCountPerLevel);
    }

    /**
     * Returns the age values that recognizeAge accepts; unlike the other members it needs an
     * instance.
     */
    public ArrayList<Integer> getAgeList(){
        return TemplateService.getAgeList();
    }
}
