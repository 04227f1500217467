/*
 * Holds one replay option for the chats replay list: a display name, an int resource, a
 * REPLAY_TYPE and a text value. ScreenChatsReplay reads the type on click, starting speech
 * recognition for TYPE_VOICE and otherwise sending getValue() as the reply text.
 */
package org.velvalin.nettalktext.models;

public class ChatsReplayItem {
    private String mName;
    private int mResource;
    private REPLAY_TYPE mType;
    private String mValue;

    public enum REPLAY_TYPE{
        TYPE_VOICE, TYPE_TEXT
    }

    public ChatsReplayItem(String name, int resource, REPLAY_TYPE type, String value){
        mName = name;
        mResource = resource;
        mType  = type;
        mValue = value;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setResource(int resource) {
        this.mResource = resource;
    }

    public void setType(REPLAY_TYPE type) {
        this.mType = type;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public String getName() {
        return mName;
    }

    public int getResource() {
        return mResource;
    }

    public REPLAY_TYPE getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
