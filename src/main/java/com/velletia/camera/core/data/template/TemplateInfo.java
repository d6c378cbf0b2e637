/*
 * A plain mutable bean whose every field is private and reached through a matching getter and
 * setter, so it can be filled by deserialization or by hand. Serializable lets it be stored in a
 * Bundle. HomeListFragment keeps the tapped one and hands it to the cut-out route.
 */
package com.velletia.camera.core.data.template;

import java.io.Serializable;

/** A photo-frame template of the home catalogue: its two category levels, name and picture. */
public class TemplateInfo implements Serializable {
    private int firstLevelId;
    private int secondLevelId;
    /**
     * A third category level, beside the two the class comment names; like every int here it is 0
     * until set, and the strings start null.
     */
    private int thridLevelId;
    private String title;
    private String subTitle;
    private String templateName;
    private String resultUrl;

    public int getFirstLevelId() { return firstLevelId; }
    public void setFirstLevelId(int firstLevelId) { this.firstLevelId = firstLevelId; }
    public int getSecondLevelId() { return secondLevelId; }
    public void setSecondLevelId(int secondLevelId) { this.secondLevelId = secondLevelId; }
    public int getThridLevelId() { return thridLevelId; }
    public void setThridLevelId(int thridLevelId) { this.thridLevelId = thridLevelId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }
    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }
    public String getResultUrl() { return resultUrl; }
    public void setResultUrl(String resultUrl) { this.resultUrl = resultUrl; }
}
