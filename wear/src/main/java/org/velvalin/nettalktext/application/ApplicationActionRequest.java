/*
 * Defines one shared int constant, 20001, for use as a request code.
 */
package org.velvalin.nettalktext.application;

public class ApplicationActionRequest {
    public static final int REQUEST_GOOGLE_SPEECH_RECOGNITION   =       20001;
}
