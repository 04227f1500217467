/*
 * Serializable row model for a home list, holding a name, a preview string and whether the entry
 * is a plain row or a header.
 */
package org.velvalin.nettalktext.models;

import java.io.Serializable;

public class HomeItem implements Serializable{
    private String mName;
    private String mPreview;
    private HISTORY_TYPE mType;

    public enum HISTORY_TYPE{
        TYPE_ROW, TYPE_HEADER
    }

    /**
     * The two-argument form always yields a TYPE_ROW; the three-argument constructor delegates
     * here and then overwrites the type, so a header needs the longer form.
     */
    public HomeItem(String name, String preview){
        mName = name;
        mPreview = preview;
        mType = HISTORY_TYPE.TYPE_ROW;
    }

    public HomeItem(String name, String preview, HISTORY_TYPE type){
        this(name, preview);
        mType = type;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPreview(String preview) {
        this.mPreview = preview;
    }

    public void setType(HISTORY_TYPE type) {
        this.mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getPreview() {
        return mPreview;
    }

    public HISTORY_TYPE getType() {
        return mType;
    }
}
