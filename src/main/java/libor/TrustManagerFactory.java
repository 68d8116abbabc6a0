package libor;

import com.sun.net.ssl.TrustManagerFactorySpi;

import java.security.KeyStoreException;

public final class TrustManagerFactory extends TrustManagerFactorySpi {
	private static boolean dbg = false;
	private com.sun.net.ssl.TrustManager tm;
	
	protected com.sun.net.ssl.TrustManager[] engineGetTrustManagers(){
		if(dbg)System.out.println(this.getClass().getName() + ".engineGetTrustManagers()");
		return new com.sun.net.ssl.TrustManager[]{tm};
	}

	protected void engineInit(java.security.KeyStore ks) throws KeyStoreException{
		if(dbg)System.out.println(this.getClass().getName() + ".engineInit()");
		try {
			this.tm = new TrustManager(ks);
		} catch (Exception e) {
			throw new KeyStoreException(e.toString());
		}
	}

	public static void setDebug(boolean debug){
		dbg = debug;
		TrustManager.setDebug(debug);
	}
	
}
