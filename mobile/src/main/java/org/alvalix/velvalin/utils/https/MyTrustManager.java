package org.alvalix.velvalin.utils.https;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts: every check is delegated to the X509TrustManager of the
 * default TrustManagerFactory over the system key store. If none can be had, nothing is trusted.
 */
public class MyTrustManager implements X509TrustManager {

	private final X509TrustManager mDefault;

	public MyTrustManager() {
		mDefault = defaultTrustManager();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (mDefault == null) {
			throw new CertificateException("No default trust manager");
		}
		mDefault.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (mDefault == null) {
			throw new CertificateException("No default trust manager");
		}
		mDefault.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mDefault == null ? new X509Certificate[0] : mDefault.getAcceptedIssuers();
	}

	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager each : factory.getTrustManagers()) {
				if (each instanceof X509TrustManager) {
					return (X509TrustManager) each;
				}
			}
		} catch (Exception e) {
			// falls through: nothing is trusted
		}
		return null;
	}
}
