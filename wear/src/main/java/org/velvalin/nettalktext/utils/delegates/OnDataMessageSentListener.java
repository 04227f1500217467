package org.velvalin.nettalktext.utils.delegates;

public interface OnDataMessageSentListener {

    /**
     * The data argument is an untyped Object, so receivers must cast it themselves.
     */
    public void onDataMessageSent(boolean status, boolean isMessage,  Object data, String path);
}
