package cz.i.crypto;

import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.security.cert.Certificate;

import libor.LoadPkcs12;

/**
 * Nacteni privatniho klice a retezce certifikatu z PKCS#12 objektu.
 */
public final class PKCS12 {

   /**
    * Vraci pole {privatni klic, JCRYPTO_X509Certificate[] retezec}.
    * @param pkcs12 pole bytu s PKCS#12 objektem
    * @param pwd heslo
    */
   public static Object[] getPrivateKeyAndCertArray(byte[] pkcs12, String pwd)
      throws Exception {

      LoadPkcs12 p12 = new LoadPkcs12(pkcs12, pwd);
      Certificate[] certs = p12.getCertificates();
      JCRYPTO_X509Certificate[] chain = null;
      // With no certificates the chain stays null, so the result is {key, null}.
      if (certs != null){
         chain = new JCRYPTO_X509Certificate[certs.length];
         for (int i = 0; i < certs.length; i++){
            // Each certificate is re-parsed from its DER encoding, in the order LoadPkcs12
            // returns.
            chain[i] = new JCRYPTO_X509Certificate(certs[i].getEncoded());
         }
      }
      return new Object[]{p12.getPrivateKey(), chain};
   }
}
