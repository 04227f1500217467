/*
 * Keeps the Context handed in for subclasses to reach application services.
 */
package org.velvalin.nettalktext.services;

import android.content.Context;

public class BaseService {

    protected Context mContext;

    public BaseService(Context context) {
        mContext = context;
    }
}
