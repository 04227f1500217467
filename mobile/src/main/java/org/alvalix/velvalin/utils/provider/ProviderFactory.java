/*
 * Maps a provider type to a new instance of its matching Provider subclass, built with the given
 * context.
 */
package org.alvalix.velvalin.utils.provider;

import android.content.Context;

/**
 * Class that constructs a specific provider
 */

public class ProviderFactory {

	public static Provider createProvider(Provider.PROVIDER_TYPE providerType, Context context) {
		Provider provider = null;
		// A null providerType makes this switch throw NullPointerException; each of the three enum
		// constants has its own case.
		switch (providerType) {

		case GOOGLE:
			provider = new Google(context);
			break;

		case FACEBOOK:
			provider = new Facebook(context);
			break;

		case VELVALIN:
			provider = new Velvalin(context);
			break;
		}
		return provider;
	}
}
