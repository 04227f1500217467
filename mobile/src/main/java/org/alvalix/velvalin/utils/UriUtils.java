/*
 * Splits a hierarchical URI's encoded query into a read-only map of decoded names to values.
 */
package org.alvalix.velvalin.utils;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.alvalix.nettalkcommon.utils.Logger;

public class UriUtils {

    private static final String TAG = UriUtils.class.getCanonicalName();

    public static Map<String, String> getQueryParameters(Uri uri) {
        Map<String, String> result = null;

        // An opaque URI has no query to split, so it returns an empty map.
        if (uri.isOpaque()) {
            Logger.d(TAG, "URI is not hierarchical." + " There are no query parameters to parse.");

            return Collections.emptyMap();
        }

        String query = uri.getEncodedQuery();
        if (null == query) {
            result = Collections.emptyMap();
        } else {

            result = new HashMap<String, String>();
            int start = 0;
            int totalLength = query.length();

            // Each pass reads one '&'-delimited pair; e.g. a=1&b&c=x%20y gives a→1, b→empty, c→x
            // y, and empty segments from && are skipped by the next > start check.
            do {
                int next = query.indexOf('&', start);
                if (-1 == next) {
                    next = totalLength;
                }

                int separator = query.indexOf('=', start);
                if (separator > next || -1 == separator) {
                    separator = next;
                }
                if (next > start) {
                    String name = query.substring(start, separator);
                    // A name without '=' maps to an empty value.
                    String value = separator < next ? query.substring(separator + 1, next) : "";
                    // A repeated name keeps its last value, since put overwrites.
                    result.put(Uri.decode(name), Uri.decode(value));
                }
                start = next + 1;
            } while (start < totalLength);

            // Wrapping stops callers from changing the returned map.
            result = Collections.unmodifiableMap(result);
        }

        return result;
    }
    
}
