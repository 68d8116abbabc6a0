package cz.i.rep.client.ssl;

import com.baltimore.jcrypto.provider.JCRYPTO;

import java.security.Provider;
import java.security.Security;

/**
 * Material pro SSL predany aplikaci a poradi JCRYPTO provideru.
 */
public final class ProviderSupport {

   /**
    * {PKCS#12 identita (byte[]), jeji heslo, Object[] CA certifikatu v DER}
    */
   private static Object[] context;

   /**
    * Puvodni pozice JCRYPTO provideru (0 = nebyl zaregistrovan)
    */
   private static int position;

   /**
    * Aplikace preda material pro SSL.
    * @param pkcs12 identita ve forme PKCS#12
    * @param pwd heslo k identite
    * @param caCerts pole byte[] s CA certifikaty v DER
    */
   public static void setContext(byte[] pkcs12, String pwd, Object[] caCerts) {
      context = new Object[]{pkcs12, pwd, caCerts};
   }

   /**
    * Vraci material predany aplikaci, nebo null.
    */
   public static Object[] getContext() { return context; }

   /**
    * Presune JCRYPTO provider na zacatek seznamu, pripadne ho zaregistruje.
    */
   public static synchronized void add() {
      Provider[] prov = Security.getProviders();
      Provider jcrypto = new JCRYPTO();
      position = 0;
      for (int i = 0; i < prov.length; i++){
         if (prov[i].getName().equals(jcrypto.getName())){
            jcrypto = prov[i];
            // Stored 1-based as insertProviderAt expects; the installed instance is kept so it is
            // moved, not replaced.
            position = i + 1;
         }
      }
      // insertProviderAt ignores a name already installed, so it must be removed first; removing
      // an absent name does nothing.
      Security.removeProvider(jcrypto.getName());
      Security.insertProviderAt(jcrypto, 1);
   }

   /**
    * Vrati JCRYPTO provider na puvodni misto.
    */
   public static synchronized void remove() {
      Provider jcrypto = Security.getProvider("JCRYPTO");
      if (jcrypto == null) return;
      Security.removeProvider(jcrypto.getName());
      // A provider that add() had to register is removed for good.
      if (position > 0) Security.insertProviderAt(jcrypto, position);
   }
}
