/*
 * Wraps the SunX509 trust manager from the SunJSSE provider, built over a given key store, and
 * forwards every trust check and issuer query to it; the only addition is optional debug output.
 */
package libor;

import javax.net.ssl.X509TrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class TrustManager implements X509TrustManager {
	/**
	 * Static, so one setDebug call affects all instances; TrustManagerFactory.setDebug sets it.
	 */
	private static boolean dbg = false;
	private X509TrustManager defaultTm = null; 

	public static void setDebug(boolean debug){
		dbg = debug;
	}
	
	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException{
		if(dbg)System.out.println(this.getClass().getName() + ".checkClientTrusted()");
		defaultTm.checkClientTrusted(cert, authType);
	}

	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException{
		if(dbg)System.out.println(this.getClass().getName() + ".checkServerTrusted()");
		defaultTm.checkServerTrusted(cert, authType);
	}

	public X509Certificate[] getAcceptedIssuers(){
		if(dbg)System.out.println(this.getClass().getName() + ".getAcceptedIssuers()");
		return defaultTm.getAcceptedIssuers();
	}
	
	/**
	 * Initializes the SunX509 factory with the given store, for example a TrustStore loaded with
	 * CA certificates, and keeps its first trust manager. A failure in the lookup or in init
	 * propagates out of the constructor.
	 */
	public TrustManager(java.security.KeyStore trustStore) throws Exception{
		if(dbg)System.out.println(this.getClass().getName() + ".TrustManager()");
		javax.net.ssl.TrustManagerFactory tf = javax.net.ssl.TrustManagerFactory.getInstance("SunX509", "SunJSSE");
		tf.init(trustStore);
		defaultTm = (X509TrustManager)tf.getTrustManagers()[0];
	}
	
}
