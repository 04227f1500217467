package org.alvalix.velvalin.utils.provider;

import android.content.Context;

/**
 * Provider for the app's own accounts. It adds nothing to Provider beyond fixing the type to
 * VELVALIN.
 */
public class Velvalin extends Provider {

    public Velvalin(Context context) {
        super(Provider.PROVIDER_TYPE.VELVALIN, context);
    }

}
