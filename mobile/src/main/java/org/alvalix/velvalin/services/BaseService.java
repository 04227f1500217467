/*
 * Base type that stores an Android context for subclasses to use.
 */
package org.alvalix.velvalin.services;

import android.content.Context;

public class BaseService
{
    protected Context mContext;

    public BaseService(Context context)
    {
        mContext = context;
    }
}
