package libor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKPKCS12KeyStore;

/**
 * Trida pro nahrani privatniho klice a retezce certifikatu PKCS#12 souboru
 * do pameti.
 * <br>Implementace je zavisla na provideru
 * "org.bouncycastle.jce.provider.BouncyCastleProvider".
 */
public final class LoadPkcs12 {

   /**
    * Privatni klic z PKCS#12 objektu
    */
   private Key key;

   /**
    * Retezec certifikatu, pokud existuje v PKCS#12 objektu
    */
   private Certificate[] chain;

   /**
    * Alias, pod kterym je objekt v secure storage ulozen
    */
   private String alias;

   /**
    * Vraci privatni klic nacteny z PKCS#12 objektu.
    */
   public Key getPrivateKey() { return key; }

   /**
    * Vraci pole certifikatu, pokud existuji.
    */
   public Certificate[] getCertificates() { return chain; }

   /**
    * Vraci alias, pod kterym jsou objekty v secure storage ulozeny
    */
   public String getAlias() { return alias; }

   ///////////////////////////////////////////////////////////////////////
   // "static"

   /**
    * BouncyCastle provider
    */
   private static Provider provider;

   /**
    * Priznak, zda se ladi
    */
   private static boolean debug;

   /**
    * Tiskne do standardniho vystupu informace o X.509 certifikatu vcetne
    * nastavenych priznaku uziti klice "X509cert.getKeyUsage()".
    * @param X509cert vypisovany certifikat
    */
   public static void printX509CertificateInfo(X509Certificate X509cert)
      throws Exception{
      // zajimava informace
      System.out.println("Certifikat :");
      // The printed fields come straight from the certificate; the date range is printed as-is,
      // and nothing is checked against the current time.
      System.out.println("Verze      " + X509cert.getVersion());
      System.out.println("Vydavatel  " + X509cert.getIssuerDN());
      System.out.println("Vydano pro " + X509cert.getSubjectDN().getName());
      System.out.println("Platnost   " + X509cert.getNotBefore() + " - " +
         X509cert.getNotAfter());
      System.out.println("Seriove c. " + X509cert.getSerialNumber());
      // getKeyUsage returns null when the certificate has no key usage extension, so in that case
      // the list is skipped entirely.
      boolean useCases[] = X509cert.getKeyUsage();
      if (useCases != null && useCases.length > 0){
         // vytisknout all
         System.out.println("Uziti     :");
         for (int i = 0; i < useCases.length; i++){
            if (useCases[i]){
               // je nastaven
               String useName = null;
               // The index is the bit position in the X.509 KeyUsage extension, bits 0 to 8; any
               // higher bit keeps useName null and prints nothing.
               switch (i){
               case 0: useName = "digitalSignature"; break;
               case 1: useName = "nonRepudiation"; break;
               case 2: useName = "keyEncipherment"; break;
               case 3: useName = "dataEncipherment"; break;
               case 4: useName = "keyAgreement"; break;
               case 5: useName = "keyCertSign"; break;
               case 6: useName = "cRLSign"; break;
               case 7: useName = "encipherOnly"; break;
               case 8: useName = "decipherOnly"; break;
               default: break;
               }
               if (useName != null) System.out.println("    " + useName);
            }
         }
      }
   }

   /**
    * Priznak, zda se vpise vysledek
    */
   static void setDebug(boolean b) { debug = b; }

   /**
    * Pro ladeni...<br>
    * args = (0) uplna cesta k PKCS#12 souboru, (1) heslo
    */
   public static void main(String[] args) throws Exception {
      // Both the file path and the password are required; with fewer arguments nothing happens and
      // no message is printed.
      if (args != null && args.length >= 2){
         setDebug(true);
         // The loaded object is not kept; with debug on, the printed chain and key are the only
         // result.
         new LoadPkcs12(new FileInputStream(args[0]), args[1]);
      }
   }

   /**
    * Konstruktor nahraje PKCS#12 objekt z objektu prisluchajiciho streamu
    * <code>is</code> za pouziti hesla <code>pwd</code>
    * @param is vstupni stream, obsahujici predpokladany PKCS#12 objekt
    * @param pwd heslo pro prolomeni ochrany
    * @throws Exception pokud neplatny objektu ze streamu, spatne heslo, ...
    */
   public LoadPkcs12(InputStream is, String pwd)
      throws Exception {

      // zaregistrovat provider
      if (provider == null) provider = new BouncyCastleProvider();
      // The provider instance is static and reused by every construction, and it is registered
      // only for the duration of the load.
      Security.addProvider(provider);
      // Every exit path reaches the finally block, so even a failed load leaves the provider
      // unregistered; removing a provider that is absent has no effect.
      try{
         JDKPKCS12KeyStore store =
            new JDKPKCS12KeyStore(provider.getName());
         // A null password throws NullPointerException here, and a wrong password or damaged data
         // makes the load throw.
         store.engineLoad(is, pwd.toCharArray());
         // The stream is closed only after a successful load.
         is.close();
         // nahrato

         // odregistrovat provider
         Security.removeProvider(provider.getName());
         // nahrat chain a privatni klic
         Enumeration aliases = store.engineAliases();
         // An empty store leaves alias, chain and key all null without any exception; when there
         // are several aliases, only the first one listed is used.
         if (aliases.hasMoreElements()){
            // prvni, ktery najdu
            alias = aliases.nextElement().toString();
            // nahrat retezec
            chain = store.engineGetCertificateChain(alias);
            // The chain is null when the alias has no certificate chain.
            if (chain != null && debug){
               // za ladici ucely vypsat informace o certifikatech
               System.out.println("Retezec certifikatu z PKCS#12 objektu " +
                  alias);
               for (int i = 0; i < chain.length; i++){
                  // Every certificate must be X.509, otherwise the cast throws and aborts the
                  // load.
                  printX509CertificateInfo((X509Certificate)chain[i]);
               }
               System.out.println("Konec retezece certifikatu z PKCS#12 "+
               "objektu " + alias);
            }
            // ulozit privatni klic
            key = store.engineGetKey(alias, pwd.toCharArray());
            // The key stays null when the first alias is not a key entry.
            if (key != null && debug){
               // za ladici ucely vypsat klic z PKCS#12
               System.out.println("Privatni klic z PKCS#12 objektu " +
                  alias + " :\n" + key.toString());
            }
         }
      }
      catch (Exception ex){
         throw ex;
      }
      finally{
         // koncovy hygienicky postup
         Security.removeProvider(provider.getName());
      }
   }

   /**
    * Konstruktor nahraje PKCS#12 objekt z pole bytu <code>pkcs12</code> za
    * pouziti hesla <code>pwd</code>
    * @param pkcs12 pole bytu, obsahujici predpokladany PKCS#12 objekt
    * @param pwd heslo pro prolomeni ochrany
    * @throws Exception pokud neplatny objektu v poli bytu, spatne heslo, ...
    */
   public LoadPkcs12(byte[] pkcs12, String pwd) 
      throws IOException, Exception {

      // A null array throws here, before any provider is registered.
      this(new ByteArrayInputStream(pkcs12), pwd);
   }
}
