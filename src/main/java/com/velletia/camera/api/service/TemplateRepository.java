/*
 * Serves template titles, lists, details and groups from one parsed home-page response held in
 * memory. The single instance is built on the first getInstance call. Construction asks
 * VideoApiClient for a fresh home page and, separately, builds templateData from the copy saved in
 * LocalStorage, or from a bundled asset if none is saved. Every query reads templateData, logs any
 * exception and returns a fallback value. getTemplateList also tracks per-title paging offsets in
 * pageCounts.
 */
package com.velletia.camera.api.service;

import android.content.Context;
import android.text.TextUtils;

import com.cp.sdk.common.network.HttpResponse;
import com.velletia.camera.api.TemplateApi;
import com.velletia.camera.video.api.VideoApiClient;
import com.velletia.camera.video.api.response.BaseResponse;
import com.velletia.camera.video.api.response.TemplateResponse;
import com.velletia.camera.api.util.AssetReader;
import com.velletia.camera.api.util.LocalStorage;
import com.velletia.camera.api.util.Logger;
import com.velletia.camera.core.data.template.TemplateDetailInfo;
import com.velletia.camera.core.data.template.TemplateInfo;
import com.velletia.camera.core.data.template.TitleInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class TemplateRepository {
    private static final String HOME_FILE_NAME = "homePgae.txt";

    private static TemplateRepository instance;

    private Context context;
    private LocalStorage storage;
    /**
     * Parsed home data that every query reads; loadHomeData sets it once and nothing shown
     * replaces it afterwards.
     */
    private TemplateResponse templateData;
    // 各个栏目已加载的条数
    private HashMap<String, Integer> pageCounts = new HashMap<>();

    private TemplateRepository(Context context) {
        this.context = context;
        storage = LocalStorage.getInstance(context);
        loadHomeData();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed on
     * later calls is ignored.
     */
    public synchronized static TemplateRepository getInstance(Context context) {
        if (instance == null) {
            instance = new TemplateRepository(context);
        }
        return instance;
    }

    private void loadHomeData() {
        VideoApiClient mApiClient = new VideoApiClient();
        mApiClient.fetchHomePage(new HttpResponse() {
            @Override
            public void onExction(int i, String s) {
                Logger.log("请求异常："+i+" "+s);
            }

            @Override
            public void onResponse(String s) {
                if (!TextUtils.isEmpty(s)) {
                    Logger.log("主数据请求成功：" + s);
                    BaseResponse baseResponse = new TemplateResponse(s);
                    if (baseResponse.getData() != null && baseResponse.getData().length() > 0) {
                        storage.saveHomeData(s);
                    } else {
                        Logger.log("数据校验失败：" + baseResponse.getErrorCode() + " " + baseResponse.getErrorMessage());
                    }
                }
            }
        });

        // templateData is built from whatever storage holds when this read runs, so a body saved
        // by the fetch above is used here only if it was saved before this point.
        String string = storage.getHomeData();
        if (TextUtils.isEmpty(string)) {
            string = AssetReader.readAsset(context, HOME_FILE_NAME, "UTF-8");
        }
        templateData = new TemplateResponse(string);
    }

    public ArrayList<TemplateInfo> getTemplateList(TitleInfo titleInfo, int pageNum, boolean isAll) {
        ArrayList<TemplateInfo> templateList = new ArrayList<>();
        try {
            // pickTemplates also receives pageNum, and the code below uses pageNum as the page
            // size for slicing.
            templateList = templateData.pickTemplates(titleInfo, pageNum);
            // Paging applies only when there is a title and pageNum is not 1. Example with 25
            // templates and pageNum 10: the first call returns items 0–9 and stores 10, the next
            // returns 10–19 and stores 20, then 20–24 and stores 25, and the call after that
            // returns null. With isAll set, or with no stored offset, the first pageNum items are
            // returned and the offset resets to that count.
            if (titleInfo != null && pageNum != 1) {
                int page = 0;
                if (pageCounts != null && pageCounts.containsKey(titleInfo.getTitle()) && !isAll) {
                    page = pageCounts.get(titleInfo.getTitle());
                    if (page >= templateList.size()) {
                        return null;
                    }

                    int end = page + pageNum;
                    if (templateList.size() < end) {
                        end = templateList.size();
                    }
                    templateList = new ArrayList<>(templateList.subList(page, end));
                    page = end;
                } else {
                    if (templateList.size() > pageNum) {
                        page = pageNum;
                    } else {
                        page = templateList.size();
                    }
                    templateList = new ArrayList<>(templateList.subList(0, page));
                }
                pageCounts.put(titleInfo.getTitle(), page);
            }
            Logger.log("loadMainDataWhitPageSize size：" + templateList.size());
        } catch (Throwable e) {
            Logger.error(e);
        }

        // A pageNum of 1 trims any non-empty result to its first template, whether or not a title
        // was given.
        if (pageNum == 1 && templateList != null && !templateList.isEmpty()) {
            templateList = new ArrayList<>(templateList.subList(0, 1));
        }
        return templateList;
    }

    /**
     * Returns null when getDetail throws or yields null, because logging a null result throws and
     * is caught.
     */
    public TemplateDetailInfo getTemplateDetail(TemplateInfo info) {
        TemplateDetailInfo templateDetailInfo = null;
        try {
            templateDetailInfo = templateData.getDetail(info);
            Logger.log("templateDetailInfo:" + templateDetailInfo.toString());
        } catch (Throwable e) {
            Logger.error(e);
        }
        return templateDetailInfo;
    }

    /**
     * If buildSelection throws, the empty group created above is returned.
     */
    public TemplateApi.TemplateGroup getTemplateGroup(TemplateInfo info, int templateCountPerLevel) {
        TemplateApi.TemplateGroup templateGroup = new TemplateApi.TemplateGroup();
        try {
            templateGroup = templateData.buildSelection(info, templateCountPerLevel);
            Logger.log("subTitleList size：" + templateGroup.subTitleList.size() + " subTemplateList size:" + templateGroup.subTemplateList.size());
        } catch (Throwable e) {
            Logger.error(e);
        }
        return templateGroup;
    }


    public ArrayList<TitleInfo> getTitleList() {
        ArrayList<TitleInfo> titleList = new ArrayList<>();
        try {
            titleList = templateData.getTitles();
            Logger.log("loadTitleList size：" + titleList.size());
        } catch (Throwable e) {
            Logger.error(e);
        }
        return titleList;
    }
}
