package org.alvalix.velvalin.utils.provider;

import android.content.Context;

import org.alvalix.velvalin.utils.delegates.OnHttpRequestListener;

/**
 * Base class for social networks.
 */

public abstract class SocialNetworks extends Provider {

	/**
	 * Initialize base data.
	 */

	protected SocialNetworks(PROVIDER_TYPE providerType, Context context) {
		// Subclasses supply requestAuthToken and inherit every other request from Provider.
		super(providerType, context);
	}

	/**
	 * Authenticate a user.
	 */

	public abstract void requestAuthToken(OnHttpRequestListener listener);

}
