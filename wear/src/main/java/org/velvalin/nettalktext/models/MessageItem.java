/*
 * Serializable message model carried between screens in Bundles: contact name and address, text, a
 * MESSAGE_TYPE, coordinates and a folder name. The type crosses as an int through getId and
 * setType(int), so the getter returns that int rather than the enum.
 */
package org.velvalin.nettalktext.models;

import java.io.Serializable;

public class MessageItem implements Serializable{
    /**
     * A fixed version id keeps serialized instances readable across rebuilds of this class while
     * its fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum MESSAGE_TYPE{
        TYPE_INCOMING_TEXT, TYPE_OUTOING_TEXT,
        TYPE_INCOMING_MEDIA_LOCATION, TYPE_OUTGOING_MEDIA_LOCATION,
        TYPE_INCOMING_MEDIA_PHOTO, TYPE_OUTGOING_MEDIA_PHOTO;

        /**
         * Ids do not follow declaration order: outgoing text is 0 and incoming text is 1, so
         * ordinal() cannot stand in for getId.
         */
        public int getId(){
            int id = 0;
            switch (this){
                case TYPE_INCOMING_TEXT:            id = 1; break;
                case TYPE_OUTOING_TEXT:             id = 0; break;
                case TYPE_INCOMING_MEDIA_LOCATION:  id = 2; break;
                case TYPE_OUTGOING_MEDIA_LOCATION:  id = 3; break;
                case TYPE_INCOMING_MEDIA_PHOTO:     id = 4; break;
                case TYPE_OUTGOING_MEDIA_PHOTO:     id = 5; break;
            }

            return id;
        }
    }

    private String mName;
    private String mAddress;
    private String mMessageText;
    private MESSAGE_TYPE mType;

    /**
     * Both coordinates stay 0.0 unless their setters are called; no constructor takes them.
     */
    private double mLatitude;
    private double mLongitude;

    private String mFolderName;

    public MessageItem() {

    }

    public MessageItem(MESSAGE_TYPE type){
        this();
        mType = type;
    }

    public MessageItem(String message){
        this();
        mMessageText = message;
    }

    public void setName(String name){
        mName = name;
    }

    public void setAddress(String address){
        mAddress = address;
    }

    public void setMessageText(String text){
        mMessageText = text;
    }

    public void setType(MESSAGE_TYPE type){
        mType = type;
    }

    /**
     * Inverse of MESSAGE_TYPE.getId. A value outside 0 to 7 leaves mType as it was, possibly null.
     */
    public void setType(int type){
        // Example: setType(7) stores TYPE_OUTOING_TEXT, so getType() then returns 0, not 7; only 0
        // to 5 survive a round trip unchanged.
        switch (type){
            case 0: this.mType = MESSAGE_TYPE.TYPE_OUTOING_TEXT; break;
            case 1: this.mType = MESSAGE_TYPE.TYPE_INCOMING_TEXT; break;
            case 2: this.mType = MESSAGE_TYPE.TYPE_INCOMING_MEDIA_LOCATION; break;
            case 3: this.mType = MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_LOCATION; break;
            case 4: this.mType = MESSAGE_TYPE.TYPE_INCOMING_MEDIA_PHOTO; break;
            case 5: this.mType = MESSAGE_TYPE.TYPE_OUTGOING_MEDIA_PHOTO; break;
            // the phone's contact (vCard) messages, 6 in and 7 out, show as text rows
            case 6: this.mType = MESSAGE_TYPE.TYPE_INCOMING_TEXT; break;
            case 7: this.mType = MESSAGE_TYPE.TYPE_OUTOING_TEXT; break;
        }
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setFolderName(String folderName) {
        this.mFolderName = folderName;
    }

    public String getName(){
        return mName;
    }
    public String getAddress(){
        return mAddress;
    }
    public String getMessageText(){
        return mMessageText;
    }
    /**
     * Fails with a NullPointerException when no type was set, as after the no-argument or String
     * constructor, so callers must set a type first.
     */
    public int getType(){
        return mType.getId();
    }
    public double getLatitude(){
        return mLatitude;
    }
    public double getLongitude(){
        return mLongitude;
    }
    public String getFolderName() {
        return mFolderName;
    }

    /**
     * Prints the enum name of mType, or null, rather than its int id.
     */
    public String toString(){
        return "Message Address (" + mAddress + ") and with message (" + mMessageText + ") and type ("+mType+")";
    }
 }
