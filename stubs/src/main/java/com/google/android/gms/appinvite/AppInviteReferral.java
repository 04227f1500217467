// Stand-in for Google Play services' AppInviteReferral (the Play Store install referrer path is
// not rebuilt): copies an invitation's referral out of a Play Store INSTALL_REFERRER broadcast
// into another Intent. The broadcast's "referrer" extra is a URL-encoded query string; its
// "invitation_id" and "deep_link" parameters become EXTRA_INVITATION_ID, EXTRA_DEEP_LINK and the
// target's data Uri.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class AppInviteReferral {

    public static final String EXTRA_REFERRER = "referrer";
    public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";

    private AppInviteReferral() {
    }

    public static Intent addPlayStoreReferrerToIntent(Intent referrerIntent, Intent target) {
        String referrer = referrerIntent == null ? null : referrerIntent.getStringExtra(EXTRA_REFERRER);
        if (referrer == null || target == null) {
            return target;
        }
        // The whole string may arrive encoded once more, as the Play Store sends it.
        if (referrer.indexOf('=') < 0) {
            referrer = decode(referrer);
        }
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = decode(pair.substring(0, eq));
            String value = decode(pair.substring(eq + 1));
            if ("invitation_id".equals(name)) {
                target.putExtra(EXTRA_INVITATION_ID, value);
            } else if ("deep_link".equals(name)) {
                target.putExtra(EXTRA_DEEP_LINK, value);
                target.setData(Uri.parse(value));
            }
        }
        return target;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
