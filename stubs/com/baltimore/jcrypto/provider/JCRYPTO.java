// Stand-in for Baltimore's JCRYPTO provider (commercial toolkit, served by no
// registry): only the provider named "JCRYPTO" that libor registers, no services.
package com.baltimore.jcrypto.provider;

import java.security.Provider;

public final class JCRYPTO extends Provider {

	public JCRYPTO(){
		super("JCRYPTO", 1.0, "Stand-in for Baltimore JCRYPTO provider");
	}

}
