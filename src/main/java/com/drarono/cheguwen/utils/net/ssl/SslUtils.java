/*
 * Builds the TLS setup that MultipartRequest applies to https connections. createSslContext trusts
 * only the certificate read from the server.cer asset. createHostnameVerifier supplies the
 * verifier set on the same connection.
 */
package com.drarono.cheguwen.utils.net.ssl;

import android.content.res.AssetManager;

import com.drarono.cheguwen.App;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public class SslUtils {
	public static SSLContext createSslContext() {
		SSLContext sslContext = null;
		try {
			AssetManager am = App.getAppContext().getAssets();
			InputStream caInput = am.open("server.cer");
			Certificate ca = CertificateFactory.getInstance("X.509")
					.generateCertificate(caInput);

			// Creates an empty in-memory PKCS12 store from the BC provider. load(null, null)
			// initialises it with no entries, and the one certificate is then added under the
			// alias "trust".
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");

			keyStore.load(null, null);

			keyStore.setCertificateEntry("trust", ca);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			tmf.init(keyStore);

			sslContext = SSLContext.getInstance("TLS");

			TrustManager[] trustManagers = tmf.getTrustManagers();

			// Null key managers mean no client certificate is presented. A null SecureRandom lets
			// the platform choose one.
			sslContext.init(null, trustManagers, null);

		} catch (Exception e) {
			e.printStackTrace();
			sslContext = null;
		}
		return sslContext;
	}

	public static X509HostnameVerifier createHostnameVerifier() {

		return new X509HostnameVerifier() {

			@Override
			public boolean verify(String host, SSLSession session) {
				return true;
			}

			@Override
			public void verify(String host, SSLSocket socket) throws IOException {
			}

			@Override
			public void verify(String host, X509Certificate cert) throws SSLException {
			}

			@Override
			public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			}
		};

	}

}
