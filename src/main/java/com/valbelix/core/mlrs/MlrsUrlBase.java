/*
 * Serializable data holder for one URL mapping record: an internal URL, its external form, a
 * discriminant, current and sitemap flags, a frequence string, a float priority, a tmp string and
 * creation and modification dates. It has no logic beyond constructors and plain getters and
 * setters. Every field is a wrapper or reference type, so any of them can stay null until it is
 * set, and callers must allow for that.
 */
package com.valbelix.core.mlrs;

import java.io.Serializable;
import java.util.Date;

public class MlrsUrlBase  implements Serializable {


     /**
      * No constructor assigns id, so it stays null until setId is called.
      */
     private Integer id;
     private String urlInternal;
     private String urlExternal;
     private String discriminant;
     /**
      * Boxed Boolean, so besides true and false it can be null when never set.
      */
     private Boolean isCurrenturl;
     private Boolean isSitemap;
     private String frequence;
     private Float priority;
     private String tmp;
     private Date modifiedon;
     private Date createdon;


    /**
     * Leaves every field null.
     */
    public MlrsUrlBase() {
    }

	
    /**
     * Sets only the discriminant; every other field, including both URLs, stays null.
     */
    public MlrsUrlBase(String discriminant) {
        this.discriminant = discriminant;
    }
    /**
     * Fills every field except id, so an object built here still has a null id until setId runs.
     */
    public MlrsUrlBase(String urlInternal, String urlExternal, String discriminant, Boolean isCurrenturl, Boolean isSitemap, String frequence, Float priority, String tmp, Date modifiedon, Date createdon) {
       this.urlInternal = urlInternal;
       this.urlExternal = urlExternal;
       this.discriminant = discriminant;
       this.isCurrenturl = isCurrenturl;
       this.isSitemap = isSitemap;
       this.frequence = frequence;
       this.priority = priority;
       this.tmp = tmp;
       this.modifiedon = modifiedon;
       this.createdon = createdon;
    }
   
    public Integer getId() {
        return this.id;
    }
    
    public void setId(Integer id) {
        this.id = id;
    }
    public String getUrlInternal() {
        return this.urlInternal;
    }
    
    public void setUrlInternal(String urlInternal) {
        this.urlInternal = urlInternal;
    }
    public String getUrlExternal() {
        return this.urlExternal;
    }
    
    public void setUrlExternal(String urlExternal) {
        this.urlExternal = urlExternal;
    }
    public String getDiscriminant() {
        return this.discriminant;
    }
    
    public void setDiscriminant(String discriminant) {
        this.discriminant = discriminant;
    }
    public Boolean getIsCurrenturl() {
        return this.isCurrenturl;
    }
    
    public void setIsCurrenturl(Boolean isCurrenturl) {
        this.isCurrenturl = isCurrenturl;
    }
    public Boolean getIsSitemap() {
        return this.isSitemap;
    }
    
    public void setIsSitemap(Boolean isSitemap) {
        this.isSitemap = isSitemap;
    }
    public String getFrequence() {
        return this.frequence;
    }
    
    public void setFrequence(String frequence) {
        this.frequence = frequence;
    }
    public Float getPriority() {
        return this.priority;
    }
    
    public void setPriority(Float priority) {
        this.priority = priority;
    }
    public String getTmp() {
        return this.tmp;
    }
    
    public void setTmp(String tmp) {
        this.tmp = tmp;
    }
    public Date getModifiedon() {
        return this.modifiedon;
    }
    
    public void setModifiedon(Date modifiedon) {
        this.modifiedon = modifiedon;
    }
    public Date getCreatedon() {
        return this.createdon;
    }
    
    public void setCreatedon(Date createdon) {
        this.createdon = createdon;
    }




}
