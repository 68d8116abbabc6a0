package libor;

import com.sun.net.ssl.X509TrustManager;

import java.security.cert.X509Certificate;

public final class TrustManager implements X509TrustManager {
	private static boolean dbg = false;
	private X509TrustManager defaultTm = null; 

	public static void setDebug(boolean debug){
		dbg = debug;
	}
	
	public boolean isClientTrusted(X509Certificate[] cert){
		if(dbg)System.out.println(this.getClass().getName() + ".isClientTrusted()");
		return defaultTm.isClientTrusted(cert);
	}

	public boolean isServerTrusted(X509Certificate[] cert){
		if(dbg)System.out.println(this.getClass().getName() + ".isServerTrusted()");
		return defaultTm.isServerTrusted(cert);
	}

	public X509Certificate[] getAcceptedIssuers(){
		if(dbg)System.out.println(this.getClass().getName() + ".getAcceptedIssuers()");
		return defaultTm.getAcceptedIssuers();
	}
	
	public TrustManager(java.security.KeyStore trustStore) throws Exception{
		if(dbg)System.out.println(this.getClass().getName() + ".TrustManager()");
		com.sun.net.ssl.TrustManagerFactory tf = com.sun.net.ssl.TrustManagerFactory.getInstance("SunX509", "SunJSSE");
		tf.init(trustStore);
		defaultTm = (X509TrustManager)tf.getTrustManagers()[0];
	}
	
}
