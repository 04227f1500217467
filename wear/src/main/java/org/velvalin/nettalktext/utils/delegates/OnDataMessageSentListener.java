package org.velvalin.nettalktext.utils.delegates;

public interface OnDataMessageSentListener {

    /**
     * The context argument is an untyped Object, so receivers must cast it themselves.
     */
    public void onDataMessageSent(boolean isSingleMessage, boolean isOkay,  Object context, String message);
}
