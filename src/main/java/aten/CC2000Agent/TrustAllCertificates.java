/*
 * Implements the JSSE X509TrustManager interface and keeps the CC2000Connection it was built for.
 */
package aten.CC2000Agent;

import java.security.cert.X509Certificate;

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
	public void checkServerTrusted(X509Certificate[] certs, String authType) {
	}
}
