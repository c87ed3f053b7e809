/*
 * Serializable pair of a numeric tag id and a tag name, with one setter and one getter per field
 * and no validation.
 */
package com.telmebex.apihelper.bean;

import java.io.Serializable;

public class TagEntity implements Serializable {
    private int tagid;
    private String tagname;


    public void setTagid(int tagid) {
        this.tagid = tagid;
    }


    public void setTagname(String tagname) {
        this.tagname = tagname;
    }


    public int getTagid() {
        return tagid;
    }

    public String getTagname() {
        return tagname;
    }


}
