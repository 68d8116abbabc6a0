// Stand-in for Baltimore's JCRYPTO_X509Certificate (commercial toolkit, served by
// no registry): one X.509 certificate held from its DER bytes, parsed by the JDK.
package com.baltimore.jpkiplus.x509;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class JCRYPTO_X509Certificate {
	private X509Certificate cert;

	public JCRYPTO_X509Certificate(byte[] der) throws CertificateException{
		this.cert = (X509Certificate)CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(der));
	}

	public Principal getSubjectDN(){
		return cert.getSubjectX500Principal();
	}

	public byte[] toDER() throws CertificateException{
		return cert.getEncoded();
	}

}
