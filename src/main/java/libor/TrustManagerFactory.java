/*
 * Provides the TMLIHO trust manager factory. engineInit builds one TrustManager over the supplied
 * key store, and engineGetTrustManagers returns it in a one-element array.
 */
package libor;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManagerFactorySpi;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;

public final class TrustManagerFactory extends TrustManagerFactorySpi {
	private static boolean dbg = false;
	private javax.net.ssl.TrustManager tm;
	
	protected javax.net.ssl.TrustManager[] engineGetTrustManagers(){
		if(dbg)System.out.println(this.getClass().getName() + ".engineGetTrustManagers()");
		// A new array is returned on each call, but it always holds the same instance; before
		// engineInit, that element is null.
		return new javax.net.ssl.TrustManager[]{tm};
	}

	protected void engineInit(java.security.KeyStore ks) throws KeyStoreException{
		if(dbg)System.out.println(this.getClass().getName() + ".engineInit()");
		try {
			this.tm = new TrustManager(ks);
		} catch (Exception e) {
			// Any failure from the SunJSSE lookup or its init is rethrown as a KeyStoreException
			// carrying only its text.
			throw new KeyStoreException(e.toString());
		}
	}

	protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException{
		// Only initialization from a key store is supported; parameter-based init always fails.
		throw new InvalidAlgorithmParameterException("TMLIHO se inicializuje z KeyStore");
	}

	public static void setDebug(boolean debug){
		dbg = debug;
		TrustManager.setDebug(debug);
	}
	
}
