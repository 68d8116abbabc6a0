/*
 * Registers the provider "LIHO", version 1.1, mapping two KeyStore types and one
 * TrustManagerFactory type to this package's classes.
 */
package libor;

import java.security.Provider;

public final class StoreProvider extends Provider {

	public StoreProvider(){
		super("LIHO", 1.1, "LIHO key/trust store and trust manager factory");
		this.put("KeyStore.KLIHO", "libor.KeyStore");
		this.put("KeyStore.CLIHO", "libor.TrustStore");
		this.put("TrustManagerFactory.TMLIHO", "libor.TrustManagerFactory");
	}
	
}
