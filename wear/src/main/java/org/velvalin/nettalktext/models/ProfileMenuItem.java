/*
 * Describes one entry of a profile menu: a title, image and background ids, an optional Activity
 * class to launch, an event tag from ProfileMenuAdapter and an ITEM_TYPE saying whether it is a
 * divider, an item or an account entry.
 */
package org.velvalin.nettalktext.models;

import android.app.Activity;

import org.velvalin.nettalktext.utils.adapters.ProfileMenuAdapter;

public class ProfileMenuItem {
    public enum ITEM_TYPE{
        SECTION_DEVIDER, SECTION_ITEM, ACCOUNT_ITEM
    }

    private String title;
    private int imageId, backgroundId;

    /**
     * Null when the entry launches nothing, as with the short constructor.
     */
    private Class<? extends Activity> launchClass;

    private ProfileMenuAdapter.MENU_EVENT tag;
    private ITEM_TYPE type;
    public ProfileMenuItem (String title, int imageId, int backgroundId, Class<? extends Activity> launchClass,
                            ProfileMenuAdapter.MENU_EVENT tag, ITEM_TYPE type){
        this.title  = title;
        this.imageId = imageId;
        this.backgroundId = backgroundId;
        this.launchClass = launchClass;
        this.tag  = tag;
        this.type = type;
    }

    /**
     * Short form for title-only entries: no launch class, image id 0, background id left at its
     * default 0, and the tag fixed to EVENT_ACCOUNT whatever the type.
     */
    public ProfileMenuItem(String title, ITEM_TYPE type){
        this.title = title;
        this.type = type;
        this.launchClass = null;
        this.imageId = 0;
        this.tag = ProfileMenuAdapter.MENU_EVENT.EVENT_ACCOUNT;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    public int getImageId(){
        return imageId;
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    public Class<? extends Activity> getLaunchClass(){
        return launchClass;
    }

    public ProfileMenuAdapter.MENU_EVENT getTag() {
        return tag;
    }

    public ITEM_TYPE getType() {
        return type;
    }
}
