package libor;

import com.baltimore.jcrypto.provider.JCRYPTO;

import cz.i.rep.client.ssl.ProviderSupport;

import java.io.File;
import java.io.FileInputStream;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Vylepseni standardniho nacitace aplikace - podpora pro SSL klienty.
 */
public abstract class SSLStarter {

   // zda je nastaven mechanismus pro trust
   private static boolean tmL;
   // zda je nastaven mechanismus pro key
   private static boolean ksL;

   static {
      // vypnout persistentni spojeni
      System.setProperty("http.keepAlive", "false");
      // zaregistrovat JCRYPTO provider na zacatek seznamu
      Security.insertProviderAt(new JCRYPTO(), 1);
      // nastavit properties
      if (System.getProperty("sun.ssl.trustmanager.type") == null){
         // neni definovano...
         System.setProperty("sun.ssl.trustmanager.type","LIHO");
      }
      String keyStoreType;
      String trustStoreType;
      // This block runs once, when the class is loaded. Missing either store path, or either type
      // already set to the custom value, forces both types to KLIHO and CLIHO. The assignments
      // inside the condition happen only while the earlier tests are false.
      if (System.getProperty("javax.net.ssl.keyStore") == null ||
            System.getProperty("javax.net.ssl.trustStore") == null ||
            ((keyStoreType = System.getProperty("javax.net.ssl.keyStoreType")) != null 
               && keyStoreType.equalsIgnoreCase("KLIHO")) ||
            ((trustStoreType = System.getProperty("javax.net.ssl.trustStoreType")) != null 
               && trustStoreType.equalsIgnoreCase("CLIHO")) 
      ){
         // chybejici definice nebo vlastni typy uloziste
         System.setProperty("javax.net.ssl.keyStoreType","KLIHO");
         System.setProperty("javax.net.ssl.trustStoreType","CLIHO");
         ksL = true;
      }
      // The property cannot be null here because it was defaulted above. The match is exact and
      // case sensitive.
      tmL = System.getProperty("sun.ssl.trustmanager.type").equals("TMLIHO");
      if (tmL || ksL){
         // zaregistrovat nektere storage-support providery
         Security.addProvider(new libor.StoreProvider());
      }
      // prepnuti identity
      if (System.getProperty("identity.switch") != null &&
          System.getProperty("identity.switch").equalsIgnoreCase("true")){
         // bude zmenena
         String fileName = System.getProperty("identity.file");
         // This password is used only with the default file. When identity.file is given,
         // identity.password is passed as read, even if null.
         String pwd = "CHANGE_ME";
         if (fileName == null){
            // zrejme neni zadan file name, pouzit "default"
            fileName = "data" + File.separator + "idSybase.p12";
         }
         else{
            // file name je dan, najit i heslo
            pwd = System.getProperty("identity.password");
         }
         Store.switchIdentity(fileName, pwd);
      }

      // po dobu ladeni
      libor.Store.setDebug(System.getProperty("javax.net.debug") != null);
      // vypsat nastavene providery
      Provider[] prov = Security.getProviders();
      for (int i = 0; prov != null && i < prov.length; i++){
         System.err.println(
            "Nalezen " + prov[i].getName() + " security provider");
      }
   }

   /**
    * EP
    */
   public static void main(String[] args) throws Exception {
      // s parametrem (FQN tridy s EP, seznamem parametru, ...
      if (args != null && args.length > 0){
         // je zadana trida, zapustit
         Class appli = Class.forName(args[0]);
         // invoke expects an Object array with one element per parameter, so the String array must
         // be wrapped. For example, args "a.B x y" calls a.B.main with the array [x, y].
         Object[] appArgs = new Object[1];
         String[] subArgs = new String[0];
         if (args.length > 1){
            // s parametry
            subArgs = new String[args.length - 1];
            for (int i = 1; i < args.length; i++){
               // predat parametry
               subArgs[i - 1] = args[i];
            }
         }
         // v konecnem dusledku se jedna o jeden parametr pro prenos dalsich
         // pres String[] args
         appArgs[0] = subArgs;
         Class[] paramType = new Class[1];
         paramType[0] = subArgs.getClass();
         // Invoking on a null instance only works if the target main is static.
         appli.getMethod("main", paramType).invoke(null, appArgs);
      }
   }

   /**
    * Inicializuje SSLContext a vraci socket factory podle potreby. Potreba
    * je dana vlastnimi typy uloziste nebo property "sun.ssl.trustmanager.type"
    * nastavenou na hodnotu "TMLIHO".<br>
    * Vraci <code>javax.net.ssl.SSLSocketFactory</code>, jinak null.
    */
   public static Object initSSLContext()
      throws Exception {

      SSLSocketFactory sslFactory = null;
      if (tmL || ksL){
         // jcrypto musi byt nazacatku
         ProviderSupport.add();
         // uloziste klicu a duveryhodnych certifikatu
         java.security.KeyStore tks =
            java.security.KeyStore.getInstance(
               System.getProperty("javax.net.ssl.keyStoreType", "JKS"));
         java.security.KeyStore cks =
            java.security.KeyStore.getInstance(
               System.getProperty("javax.net.ssl.trustStoreType", "JKS"));
         // In ksL mode the password stays null, so the key manager is initialised with a null
         // password.
         char[] pwd = null;
         if (ksL){
            // nezacitat nic neexistujiciho
            tks.load(null, null);
            cks.load(null, null);
         }
         else{
            FileInputStream tksFis = null;
            String tksPwd = System.getProperty("javax.net.ssl.keyStorePassword");
            if (tksPwd != null) pwd = tksPwd.toCharArray();
            String keyStoreFile;
            if ((keyStoreFile = System.getProperty("javax.net.ssl.keyStore")) != null &&
                keyStoreFile.trim().length() > 0){
               // je nastaven
               tksFis = new FileInputStream(keyStoreFile);
            }
            // When no file is set, the stream is null and the key store starts empty.
            tks.load(tksFis, pwd);
            if (tksFis != null) tksFis.close();
            FileInputStream cksFis = null;
            String trustStoreFile;
            if ((trustStoreFile = System.getProperty("javax.net.ssl.trustStore")) != null &&
                trustStoreFile.trim().length() > 0){
               // je nastaven
               cksFis = new FileInputStream(trustStoreFile);
            }
            // Without a password, a JKS trust store is read without an integrity check.
            cks.load(cksFis, null); // s timto bude jen porovnava
            if (cksFis != null) cksFis.close();
            cksFis = null;
         }
         KeyManagerFactory kmf =
            KeyManagerFactory.getInstance("SunX509", "SunJSSE");
         kmf.init(tks, pwd);

         TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(
            tmL ? "TMLIHO" : "SunX509", tmL ? "LIHO" : "SunJSSE");
         tmf.init(cks);

         SSLContext sslContext =
            SSLContext.getInstance("SSL", "SunJSSE");
         // A null SecureRandom makes the context use the default source.
         sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
         sslFactory = sslContext.getSocketFactory();
         // navratit provider zpet po dobu svobodneho behu
         ProviderSupport.remove();
      }
      // The result is null unless tmL or ksL was set when the class was loaded.
      return sslFactory;
   }

}
