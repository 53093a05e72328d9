/*
 * Supplies an X509 trust manager whose server check defers to the JVM's default trust manager,
 * built anew on each call, while the client check is empty and no accepted issuers are listed.
 */
package aten.CC2000Agent;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllCertificates implements X509TrustManager {

	final CC2000Connection itsConnection;

	TrustAllCertificates(CC2000Connection conn) {
		this.itsConnection = conn;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		// The server must be trusted by the JVM's trust store, as on the agent's own connection.
		try {
			// No trust state is kept between calls; each server check looks up and builds its own
			// factory.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory load the JVM's default trust store.
			factory.init((KeyStore) null);
			((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(certs, authType);
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			// Setup failures are wrapped so they stay within the one checked exception this
			// interface method may throw.
			throw new CertificateException(e);
		}
	}
}
