/*
 * Turns the template catalogue in the reply's data into lookup tables. Level one categories act as
 * titles and level two categories as sub titles, linked to their parent by pid. Templates are
 * linked to a category by cid, and detail groups add background and foreground pictures to a
 * template. The constructor fills every table once through parseAll, whose steps must run in
 * order. After that, the public methods only read the tables to list titles, pick templates,
 * assemble a selection around one template, or find a template's detail.
 */
package com.velletia.camera.video.api.response;

import com.velletia.camera.core.data.template.SubTitleInfo;
import com.velletia.camera.core.data.template.TemplateDetailInfo;
import com.velletia.camera.core.data.template.TemplateInfo;
import com.velletia.camera.core.data.template.TitleInfo;
import com.velletia.camera.api.TemplateApi;
import com.velletia.camera.video.util.JsonUtil;
import com.velletia.camera.api.util.Logger;
import com.velletia.camera.video.util.RandomUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateResponse extends BaseResponse {
    private static final String levelOneCategoryKey = "level_one_category";
    private static final String levelTwoCategoryKey = "level_two_category";
    private static final String imageTemplateKey = "image_template";
    private static final String imageTemplateDetailKey = "image_template_detail";

    private static final String idKey = "id";
    private static final String pidKey = "pid";
    private static final String cidKey = "cid";
    private static final String nameKey = "name";
    private static final String positionKey = "position";
    private static final String picKey = "pic";

    /**
     * Raw arrays that parseAll reads from the data object before the parse steps walk them.
     */
    private JSONArray levelOneArray;
    private JSONArray levelTwoArray;
    private JSONArray templateArray;
    private JSONArray templateDetailArray;

    private ArrayList<String> levelOneNames;
    private ArrayList<String> levelTwoNames;
    /**
     * Level one id to name, in first insertion order. A repeated id keeps its first position but
     * takes the later name.
     */
    private LinkedHashMap<Integer, String> levelOneNameById;
    /**
     * Level one id to the ids of its level two categories, in the order they appear.
     */
    private LinkedHashMap<Integer, ArrayList<Integer>> levelTwoIdsByParent;
    private LinkedHashMap<Integer, ArrayList<Integer>> templateIdsByCategory;
    private LinkedHashMap<Integer, String> levelTwoNameById;
    /**
     * Level one name to its templates. The key is null for templates whose level one id has no
     * stored name.
     */
    private LinkedHashMap<String, ArrayList<TemplateInfo>> templatesByTitle;
    /**
     * Template name to detail; groups naming the same template overwrite each other.
     */
    private LinkedHashMap<String, TemplateDetailInfo> detailByTemplateName;
    /**
     * Every parsed template in reply order, including those whose ids repeat.
     */
    private ArrayList<TemplateInfo> allTemplates;
    /**
     * Template id to template; parseDetails uses it to copy a template's fields.
     */
    private LinkedHashMap<Integer, TemplateInfo> templateById;

    private JSONObject dataRoot;

    /**
     * Every table is created before parseAll runs, so the public methods see empty tables, not
     * null, when data is missing or parsing stops early.
     */
    public TemplateResponse(String data) {
        super(data);
        levelOneNames = new ArrayList<>();
        levelTwoNames = new ArrayList<>();
        levelOneNameById = new LinkedHashMap<>();
        levelTwoIdsByParent = new LinkedHashMap<>();
        templateIdsByCategory = new LinkedHashMap<>();
        levelTwoNameById = new LinkedHashMap<>();
        templatesByTitle = new LinkedHashMap<>();
        detailByTemplateName = new LinkedHashMap<>();
        allTemplates = new ArrayList<>();
        templateById = new LinkedHashMap<>();

        dataRoot = getData();
        parseAll();
    }

    /**
     * Linear search in which the first parent whose child list holds the id wins. With {1: [10,
     * 11], 2: [20]}, 20 gives 2 and 99 gives -1. contains compares the boxed Integer by value.
     */
    private int findLevelOneId(int levelTwoCategoryId){
        for(int levelOneId : levelTwoIdsByParent.keySet()){
            ArrayList<Integer> subCategoryIds = levelTwoIdsByParent.get(levelOneId);
            if(subCategoryIds.contains(levelTwoCategoryId)){
                return levelOneId;
            }
        }

        return -1;
    }

    /**
     * One catch covers all four steps, so a failure aborts the remaining steps but keeps whatever
     * earlier steps stored.
     */
    private void parseAll(){
        try {
            long time = System.currentTimeMillis();
            levelOneArray = JsonUtil.getJsonArray(dataRoot, levelOneCategoryKey);
            levelTwoArray = JsonUtil.getJsonArray(dataRoot, levelTwoCategoryKey);
            templateArray = JsonUtil.getJsonArray(dataRoot, imageTemplateKey);
            templateDetailArray = JsonUtil.getJsonArray(dataRoot, imageTemplateDetailKey);

            // Order matters: parseTemplates reads the names and parents that the first two steps
            // store, and parseDetails reads templateById.
            parseLevelOne();
            parseLevelTwo();
            parseTemplates();
            parseDetails();
            Logger.log("解析数据耗时："+(System.currentTimeMillis() - time));
        } catch (Throwable e) {
            Logger.log("解析数据异常："+e.getMessage());
            Logger.error(e);
        }
    }

    private void parseLevelOne(){
        if(levelOneArray!=null&&levelOneArray.length()>0){
            for(int i=0; i<levelOneArray.length(); i++){
                try {
                    JSONObject levelOneObj = levelOneArray.getJSONObject(i);
                    // A missing id becomes -1, so several entries without an id share key -1 and
                    // only the last name stays in the map.
                    int levelOneId = JsonUtil.getInt(levelOneObj, idKey, -1);
                    String levelOneName = JsonUtil.getString(levelOneObj, nameKey, "");
                    levelOneNames.add(levelOneName);
                    levelOneNameById.put(levelOneId, levelOneName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseLevelTwo(){
        if(levelTwoArray!=null&&levelTwoArray.length()>0){
            for(int i=0; i<levelTwoArray.length(); i++){
                try {
                    JSONObject levelTwoObj = levelTwoArray.getJSONObject(i);
                    int levelOneId = JsonUtil.getInt(levelTwoObj, pidKey, -1);
                    int levelTwoId = JsonUtil.getInt(levelTwoObj, idKey, -1);
                    String levelTwoName = JsonUtil.getString(levelTwoObj, nameKey, "");
                    levelTwoNames.add(levelTwoName);
                    levelTwoNameById.put(levelTwoId, levelTwoName);

                    // Get or create the parent's child list; putting it back is harmless when it
                    // already existed.
                    ArrayList<Integer> subCategoryIds = new ArrayList<>();
                    if(levelTwoIdsByParent.containsKey(levelOneId)){
                        subCategoryIds = levelTwoIdsByParent.get(levelOneId);
                    }

                    subCategoryIds.add(levelTwoId);
                    levelTwoIdsByParent.put(levelOneId, subCategoryIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseTemplates(){
        if(templateArray!=null&&templateArray.length()>0){
            for(int i=0; i< templateArray.length(); i++){
                try {
                    JSONObject templateObj = templateArray.getJSONObject(i);
                    int categoryId = JsonUtil.getInt(templateObj, cidKey, -1);
                    int templateId = JsonUtil.getInt(templateObj, idKey, -1);
                    String templateName = JsonUtil.getString(templateObj, nameKey, "");
                    String templatePic = JsonUtil.getString(templateObj, picKey, "");

                    ArrayList<Integer> templateIds = new ArrayList<>();
                    if(templateIdsByCategory.containsKey(categoryId)){
                        templateIds = templateIdsByCategory.get(categoryId);
                    }

                    templateIds.add(templateId);
                    templateIdsByCategory.put(categoryId, templateIds);

                    // An unknown category gives level one id -1, and its title and sub title then
                    // come out null unless names were stored under those ids.
                    int levelOneId = findLevelOneId(categoryId);
                    String title = levelOneNameById.get(levelOneId);
                    ArrayList<TemplateInfo> subTemplates = new ArrayList<>();
                    TemplateInfo detailInfo = new TemplateInfo();
                    detailInfo.setFirstLevelId(levelOneId);
                    detailInfo.setSecondLevelId(categoryId);
                    // The third level id holds the template's own id.
                    detailInfo.setThridLevelId(templateId);
                    detailInfo.setTitle(title);
                    detailInfo.setSubTitle(levelTwoNameById.get(categoryId));
                    detailInfo.setTemplateName(templateName);
                    detailInfo.setResultUrl(templatePic);

                    allTemplates.add(detailInfo);
                    // A repeated template id replaces the earlier entry here, but both entries
                    // stay in allTemplates and templatesByTitle.
                    templateById.put(templateId, detailInfo);

                    if(templatesByTitle.containsKey(title)){
                        subTemplates = templatesByTitle.get(title);
                    }

                    subTemplates.add(detailInfo);
                    templatesByTitle.put(title, subTemplates);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each element of templateDetailArray is itself an array describing one template, and each
     * entry's pid names a template id. The first entry supplies the template's fields, and each
     * entry's position places its pic: 2 is background, 3 is foreground, and any other position is
     * ignored. For [{pid 5, position 2, pic a}, {pid 5, position 3, pic b}], the detail copies
     * template 5 and gets bgUrl a and fgUrl b. An error inside one group skips only that group.
     */
    private void parseDetails(){
        if(templateDetailArray!=null&&templateDetailArray.length()>0){
            for(int i=0; i<templateDetailArray.length(); i++){
                try {
                    JSONArray detailObjs = templateDetailArray.getJSONArray(i);
                    TemplateDetailInfo detailInfo = new TemplateDetailInfo();
                    if(detailObjs!=null&&detailObjs.length()>0){
                        for(int j=0; j<detailObjs.length(); j++){
                            JSONObject detailObj = detailObjs.getJSONObject(j);
                            // pid defaults to 0 here, unlike the -1 default used for ids
                            // elsewhere.
                            int templateId = JsonUtil.getInt(detailObj, pidKey, 0);
                            TemplateInfo templateInfo = templateById.get(templateId);
                            if(j==0){
                                detailInfo.setFirstLevelId(templateInfo.getFirstLevelId());
                                detailInfo.setSecondLevelId(templateInfo.getSecondLevelId());
                                detailInfo.setThridLevelId(templateInfo.getThridLevelId());
                                detailInfo.setTitle(templateInfo.getTitle());
                                detailInfo.setSubTitle(templateInfo.getSubTitle());
                                detailInfo.setTemplateName(templateInfo.getTemplateName());
                                detailInfo.setResultUrl(templateInfo.getResultUrl());
                            }

                            String templatePic = JsonUtil.getString(detailObj, picKey, "");
                            int position = JsonUtil.getInt(detailObj, positionKey, 0);
                            if(position==2){
                                detailInfo.setBgUrl(templatePic);
                            }else if(position==3){
                                detailInfo.setFgUrl(templatePic);
                            }
                        }
                    }

                    // Keyed by template name, so getDetail finds it from any TemplateInfo with
                    // that name.
                    detailByTemplateName.put(detailInfo.getTemplateName(), detailInfo);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One TitleInfo per level one id, in map order; the list is empty when no categories were
     * parsed.
     */
    public ArrayList<TitleInfo> getTitles(){
        ArrayList<TitleInfo> titles = new ArrayList<>();
        if(levelOneNameById!=null&&levelOneNameById.size()>0){
            for(int id : levelOneNameById.keySet()){
                TitleInfo info = new TitleInfo();
                info.setFirstLevelId(id);
                info.setTitle(levelOneNameById.get(id));
                titles.add(info);
            }
        }

        return titles;
    }

    /**
     * With a title, returns the stored list for that title's name itself, not a copy, or null if
     * the name is unknown. With a null title, it shuffles a copy of all templates and returns the
     * first qty; subList throws if qty exceeds the template count. Returns null when no templates
     * were grouped.
     */
    public ArrayList<TemplateInfo> pickTemplates(TitleInfo title, int qty){
        if(templatesByTitle!=null&&templatesByTitle.size()>0){
            if(title!=null){
                return templatesByTitle.get(title.getTitle());
            }else{
                if(allTemplates!=null&&allTemplates.size()>0){
                    ArrayList<TemplateInfo> tmpTemplates = new ArrayList<>(allTemplates);
                    Collections.shuffle(tmpTemplates);
                    ArrayList<TemplateInfo> selectedTemplates = new ArrayList<>(tmpTemplates.subList(0, qty));
                    return selectedTemplates;
                }
            }
        }

        return null;
    }

    public TemplateApi.TemplateGroup buildSelection(TemplateInfo template, int templateCountPerLevel){
        TemplateApi.TemplateGroup group = null;
        if(template==null){
            // A null template is replaced by one drawn through RandomUtil, which needs at least
            // one template.
            template = allTemplates.get(RandomUtil.randomInt(0, allTemplates.size()-1));
        }

        group = new TemplateApi.TemplateGroup();
        ArrayList<String> secondLevelNames = new ArrayList<>();
        ArrayList<TemplateInfo> choseTemplates = new ArrayList<>();
        ArrayList<SubTitleInfo> secondLevelTitles = new ArrayList<>();
        // Shuffles a copy of the ids so the draw is random, while the map keeps its own order for
        // the loop below.
        ArrayList<Integer> secondLevelIds = new ArrayList<>(levelTwoNameById.keySet());
        Collections.shuffle(secondLevelIds);

        // Draws templateCountPerLevel random sub categories. If the template's own category is
        // among them, one more is drawn so that many others remain. Both subList calls throw when
        // there are too few level two categories.
        ArrayList<Integer> randomSecondLevelIds = new ArrayList<>(secondLevelIds.subList(0, templateCountPerLevel));
        if(randomSecondLevelIds.contains(template.getSecondLevelId())){
            randomSecondLevelIds = new ArrayList<>(secondLevelIds.subList(0, templateCountPerLevel + 1));
        }

        if(levelTwoNameById!=null&&levelTwoNameById.size()>0){
            // once the template's own sub title is reached, every following one is taken until enough are collected
            boolean isFound = false;
            for(int secondLevelId : levelTwoNameById.keySet()){
                SubTitleInfo titleInfo = new SubTitleInfo();
                titleInfo.setFirstLevelId(findLevelOneId(secondLevelId));
                titleInfo.setSecondLevelId(secondLevelId);
                titleInfo.setSubTitle(levelTwoNameById.get(secondLevelId));

                // Matching is by sub title name, so another category with the same name also
                // counts as found and is put first.
                if(levelTwoNameById.get(secondLevelId).equals(template.getSubTitle())){
                    isFound = true;
                }

                // Before the template's sub title is reached, a category is taken only if it was
                // drawn and fewer than templateCountPerLevel - 1 are held, which leaves room for
                // the template's own.
                if(isFound||(!isFound&&secondLevelTitles.size()<(templateCountPerLevel-1)&&randomSecondLevelIds.contains(secondLevelId))){
                    secondLevelNames.add(levelTwoNameById.get(secondLevelId));

                    if(levelTwoNameById.get(secondLevelId).equals(template.getSubTitle())){
                        secondLevelTitles.add(0, titleInfo);
                    }else{
                        secondLevelTitles.add(titleInfo);
                    }
                }

                // With sub categories A to E in order, the template in C, a count of 3 and draws
                // {D, E, A}: A is taken, B skipped, C found and put first, and D taken. That gives
                // C, A, D, and then the loop stops.
                if(isFound&&secondLevelTitles.size()>=templateCountPerLevel){
                    break;
                }
            }
        }

        // The template itself goes to index 0. Others with its sub title are inserted right behind
        // it (at the front while it is not yet placed), so they end up latest first behind it.
        // Templates of the other chosen categories follow in allTemplates order.
        for(TemplateInfo templateInfo : allTemplates){
            if(secondLevelNames.contains(templateInfo.getSubTitle())){
                if(templateInfo.getTemplateName().equals(template.getTemplateName())){
                    choseTemplates.add(0, templateInfo);
                }else if(templateInfo.getSubTitle().equals(template.getSubTitle())){
                    if(choseTemplates.size()<=0||!choseTemplates.get(0).getTemplateName().equals(template.getTemplateName())){
                        choseTemplates.add(0, templateInfo);
                    }else{
                        choseTemplates.add(1, templateInfo);
                    }
                }else{
                    choseTemplates.add(templateInfo);
                }
            }
        }

        group.subTitleList = secondLevelTitles;
        group.subTemplateList = choseTemplates;

        // Each sub title gets the index of its first template in the final list. For [C1, C2, A1,
        // D1], the start indexes are C 0, A 2 and D 3, and a sub title with no templates is
        // dropped.
        ArrayList<SubTitleInfo> subTitles = new ArrayList<>();
        for(SubTitleInfo titleInfo : group.subTitleList){
            int index = 0;
            for(TemplateInfo templateInfo : group.subTemplateList){
                if(templateInfo.getSubTitle().equals(titleInfo.getSubTitle())){
                    titleInfo.setStartIndex(index);
                    subTitles.add(titleInfo);
                    break;
                }

                index++;
            }
        }

        group.subTitleList = subTitles;
        return group;
    }

    /**
     * Looks up by template name; returns null for a null info, when no details were parsed, or for
     * an unknown name.
     */
    public TemplateDetailInfo getDetail(TemplateInfo info){
        if(info!=null&&detailByTemplateName!=null&&detailByTemplateName.size()>0){
            return detailByTemplateName.get(info.getTemplateName());
        }

        return null;
    }
}
