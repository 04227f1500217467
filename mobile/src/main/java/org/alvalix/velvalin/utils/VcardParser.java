/*
 * Loads a vCard from a content URI or raw text with the ez-vcard library and exposes its name,
 * photo, phone numbers and emails. Only the first card in the text is kept, in mVcard, which every
 * getter reads; until a card is parsed the getters return null, or "Unknown" for the name.
 * parseToString reads the URI text without parsing it.
 */
package org.alvalix.velvalin.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.alvalix.nettalkcommon.utils.Logger;

public class VcardParser {
	private VCard mVcard;
	private Uri mUri;
	private Context mContext;

	public VcardParser(Context context){
		mContext = context;
	}
	
	/**
	 * Always returns this, even when nothing was read; empty text leaves any earlier card in
	 * place, so check the getters.
	 */
	public VcardParser parse(Uri uri) {
		handleParsing(uri);
		return this;
	}

    /**
     * Returns null rather than this for null or empty input or text without a card, so chained
     * calls must check.
     */
    public VcardParser parse(String vCard) {
		if(Validator.isNullOrEmpty(vCard)){
			return null;
		} else {
			mVcard = Ezvcard.parse(vCard).first();
			return mVcard != null ? this : null;
		}
	}
	
	public String parseToString(Uri uri){
		return extractStringFromUri(uri);
	}

	public byte[] getAvatar(){
		if(mVcard != null){
			List<Photo> photos = mVcard.getPhotos();
			if(photos != null && photos.size() > 0) {
				// Get the first one
				Photo photo = photos.get(0);
				return photo.getData();
			}
		}
		return null;
	}

    public String getFormattedName() {
        return mVcard != null && mVcard.getFormattedName() != null ? mVcard.getFormattedName().getValue() : "Unknown"; // TODO: Temp string
    }

	public List<Telephone> getPhoneNumbers() {
		// Null, not an empty list, when no card is loaded.
		return mVcard != null ? mVcard.getTelephoneNumbers() : null;
	}
	
	public List<Email> getEmails() {
		return mVcard != null ? mVcard.getEmails() : null;
	}
	
	private void handleParsing(Uri uri){
		String vCard = extractStringFromUri(uri);
		if(!Validator.isNullOrEmpty(vCard)){
			mVcard = Ezvcard.parse(vCard).first();
		}
	}
	
	/**
	 * Returns null when opening or reading the URI throws. The stream is read to its end, as the
	 * declared length may be unknown.
	 */
	private String extractStringFromUri(Uri uri){
		ContentResolver contentResolver = mContext.getContentResolver();
		FileInputStream fis = null;
		AssetFileDescriptor assetFileDescriptor = null;
		String s = null;
		try {
			assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
			fis = assetFileDescriptor.createInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte []b = new byte [4096];
			// read returns -1 at end of stream; each chunk of up to 4096 bytes is copied by its
			// actual count n.
			for (int n; (n = fis.read(b)) != -1; ) {
				out.write(b, 0, n);
			}
			// Bytes are decoded with the platform default charset.
			s = new String(out.toByteArray());
		}
		catch (Exception e) {
			Logger.d("", "##### Unable to parse the Uri to string: " + e.getMessage());
		}
		finally {
			try {
				// A failed close is only logged and does not discard the text already read.
				if (assetFileDescriptor != null) {
					assetFileDescriptor.close();
				}
			} catch (IOException e) {
				Logger.d("", "##### Unable to close the Uri: " + e.getMessage());
			}
		}
		return s;
	}
	
	@Override
	public String toString() {
		return "";
	}
}
