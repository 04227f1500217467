/*
 * Fixed string keys for XMPP message values such as nickname, attachment, coordinates, contact
 * vCard and timestamp; the string values are what the messages carry.
 */
package org.alvalix.velvalin.application;

/**
 * KEYS used for xmpp message preferences
 */
public class ApplicationXMPPKeys {

	public static final String NICKNAME = "nickname";
	public static final String ATTACHMENT = "attachment";
	public static final String GEO_LAT = "geolat";
	public static final String GEO_LON = "geolon";
	public static final String CONTACT_VCARD = "contact_vcard";
	public static final String TIMESTAMP = "messagetimestamp";
}
