/*
 * Checks that LoadPkcs12 reads the client.p12 resource: a two-certificate chain ordered leaf then
 * CA, a private key that pairs with the leaf, and a non-null alias. It also checks that a wrong
 * password makes the constructor fail with IOException.
 */
package libor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class LoadPkcs12Test {

   @Test
   public void loadsKeyChainAndAlias() throws Exception {
      LoadPkcs12 p12 = new LoadPkcs12(
         getClass().getResourceAsStream("/client.p12"), "heslo");
      Certificate[] chain = p12.getCertificates();
      assertEquals(2, chain.length);
      assertEquals("CN=client",
         ((X509Certificate)chain[0]).getSubjectX500Principal().getName());
      assertEquals("CN=Test CA",
         ((X509Certificate)chain[1]).getSubjectX500Principal().getName());
      assertTrue(p12.getPrivateKey() instanceof PrivateKey);
      // Equal RSA moduli show that the private key belongs to the public key of chain[0], not to
      // the CA certificate.
      assertEquals(((RSAPublicKey)chain[0].getPublicKey()).getModulus(),
         ((RSAPrivateKey)p12.getPrivateKey()).getModulus());
      assertNotNull(p12.getAlias());
   }

   @Test(expected = IOException.class)
   public void wrongPasswordThrows() throws Exception {
      // The parsing happens inside the constructor, so the wrong password has to throw here,
      // before any getter is called.
      new LoadPkcs12(getClass().getResourceAsStream("/client.p12"), "spatne");
   }
}
