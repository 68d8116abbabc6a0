/*
 * Most tests use launch, which starts a loopback TLS server that demands a client certificate and
 * then runs SSLStarter with example.SSLClient in a child JVM with extra -D options. launch folds
 * the child's output, its exit code and the client subject seen by the server into one string, and
 * assertConnected checks it. The remaining tests call SSLStarter in this JVM to check argument
 * passing, the missing-material error and the key and trust stores built from ProviderSupport's
 * context.
 */
package libor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.i.rep.client.ssl.ProviderSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSLStarter si rezim vybere pri nahrani tridy: rezimy se zkouseji v novem
 * JVM (SSLStarter + example.SSLClient), chyby a uloziste v tomto JVM
 * (bez properties, tj. KLIHO/CLIHO).
 */
public class SSLStarterTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Turns a classpath resource into a file path, because the child JVM and SSLClient read these
    * files by path.
    */
   private static String res(String name) throws Exception {
      return new File(SSLStarterTest.class.getResource("/" + name).toURI()).getPath();
   }

   /**
    * Every PKCS#12 file loaded through this helper is opened with the same password, heslo.
    */
   private static java.security.KeyStore p12(String name) throws Exception {
      java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
      ks.load(new FileInputStream(res(name)), "heslo".toCharArray());
      return ks;
   }

   private static X509Certificate caCert() throws Exception {
      return (X509Certificate)CertificateFactory.getInstance("X.509")
         .generateCertificate(new FileInputStream(res("ca.der")));
   }

   /**
    * An in-memory JKS store holding only the test CA. It serves as the server's trust store and,
    * in standardStoreFiles, is written to disk for the client.
    */
   private static java.security.KeyStore caStore() throws Exception {
      java.security.KeyStore ts = java.security.KeyStore.getInstance("JKS");
      // load(null, null) initialises an empty store. Adding an entry before this call would throw
      // KeyStoreException.
      ts.load(null, null);
      ts.setCertificateEntry("ca", caCert());
      return ts;
   }

   /**
    * Spusti TLS server s identitou <code>serverP12</code>, ktery chce
    * klientsky certifikat od CA, a proti nemu SSLStarter s example.SSLClient.
    * Vraci vystup, navratovy kod a subjekt klienta, jak ho videl server.
    */
   private String launch(String serverP12, String... flags) throws Exception {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(p12(serverP12), "heslo".toCharArray());
      javax.net.ssl.TrustManagerFactory tmf =
         javax.net.ssl.TrustManagerFactory.getInstance("SunX509");
      tmf.init(caStore());
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      // Port 0 lets the system pick a free port, and the server binds to loopback with a backlog
      // of 1.
      SSLServerSocket server = (SSLServerSocket)ctx.getServerSocketFactory()
         .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
      // With client authentication required, the handshake fails unless the client presents a
      // certificate that chains to the test CA.
      server.setNeedClientAuth(true);
      // A one-element array lets the lambda write a result. It is set on the server thread and
      // read after join.
      String[] seen = new String[1];
      Thread t = new Thread(() -> {
         try (SSLSocket s = (SSLSocket)server.accept()){
            s.startHandshake();
            seen[0] = ((X509Certificate)s.getSession().getPeerCertificates()[0])
               .getSubjectX500Principal().getName();
            // Blocks until the client closes its socket, so the server holds the connection while
            // SSLClient prints and exits.
            s.getInputStream().read();
         }catch (Exception e){
            // On failure the exception text replaces the subject, so it appears in the assertion
            // message.
            seen[0] = e.toString();
         }
      });
      t.start();
      List<String> cmd = new ArrayList<>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java", "-cp",
         System.getProperty("java.class.path")));
      // The flags come before the main class, so the child treats them as JVM system properties,
      // not program arguments.
      Collections.addAll(cmd, flags);
      // SSLStarter gets the application class name followed by SSLClient's five arguments:
      // identity, password, CA, host and port.
      Collections.addAll(cmd, "libor.SSLStarter", "example.SSLClient",
         res("client.p12"), "heslo", res("ca.der"), "127.0.0.1",
         String.valueOf(server.getLocalPort()));
      // The working directory is the temporary folder, so relative paths such as data/idSybase.p12
      // resolve inside it.
      Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
      // All output is read before waitFor, so the child cannot stall on a full pipe.
      String out = new String(p.getInputStream().readAllBytes());
      int rc = p.waitFor();
      // The 10-second timeout keeps a stuck server thread from hanging the test.
      t.join(10000);
      server.close();
      // For example "...CN=server\n\nexit=0\nserver saw CN=client", which assertConnected matches
      // at the end.
      return out + "\nexit=" + rc + "\nserver saw " + seen[0];
   }

   private void assertConnected(String out, String client) {
      assertTrue(out, out.contains("\nCN=server\n"));
      assertTrue(out, out.endsWith("exit=0\nserver saw CN=" + client));
   }

   @Test
   public void launchesApplicationWithCustomStores() throws Exception {
      String out = launch("server.p12");
      assertConnected(out, "client");
      // startsWith requires the JCRYPTO provider message to be the child's very first output.
      assertTrue(out, out.startsWith("Nalezen JCRYPTO security provider"));
      assertTrue(out, out.contains("Nalezen LIHO security provider"));
   }

   @Test
   public void tmlihoRefusesServerOfUnknownCa() throws Exception {
      assertConnected(launch("server.p12",
         "-Dsun.ssl.trustmanager.type=TMLIHO"), "client");
      // The server now presents the rogue identity, so the TMLIHO trust manager must abort the
      // handshake and the child must exit non-zero.
      String out = launch("rogue.p12",
         "-Dsun.ssl.trustmanager.type=TMLIHO");
      assertTrue(out, out.contains("SSLHandshakeException"));
      assertFalse(out, out.contains("exit=0"));
   }

   @Test
   public void standardStoreFiles() throws Exception {
      // The CA store is saved as a JKS file with password changeit and passed through
      // javax.net.ssl.trustStore.
      File trust = tmp.newFile("trust.jks");
      try (FileOutputStream fos = new FileOutputStream(trust)){
         caStore().store(fos, "changeit".toCharArray());
      }
      assertConnected(launch("server.p12",
         "-Dsun.ssl.trustmanager.type=TMLIHO",
         "-Djavax.net.ssl.keyStore=" + res("client.p12"),
         "-Djavax.net.ssl.keyStorePassword=heslo",
         "-Djavax.net.ssl.trustStore=" + trust), "client");
   }

   @Test
   public void identitySwitch() throws Exception {
      // With identity.switch and identity.file, the client authenticates as id2 instead of client,
      // and the server sees CN=id2.
      assertConnected(launch("server.p12",
         "-Didentity.switch=true", "-Didentity.file=" + res("id2.p12"),
         "-Didentity.password=CHANGE_ME"), "id2");
      // bez identity.file: data/idSybase.p12 s heslem CHANGE_ME
      Files.copy(new File(res("id2.p12")).toPath(),
         tmp.newFolder("data").toPath().resolve("idSybase.p12"));
      // The copy goes into the temporary folder because launch runs the child there.
      assertConnected(launch("server.p12",
         "-Didentity.switch=true"), "id2");
   }

   @Test
   public void debugTracesStoresAndTrustManager() throws Exception {
      // javax.net.debug=ssl makes the libor store and trust manager classes print their method
      // names, which the assertions below look for.
      String out = launch("server.p12",
         "-Djavax.net.debug=ssl", "-Dsun.ssl.trustmanager.type=TMLIHO");
      assertConnected(out, "client");
      assertTrue(out, out.contains("libor.KeyStore.engineLoad()"));
      assertTrue(out, out.contains("libor.TrustManagerFactory.engineInit()"));
      assertTrue(out, out.contains("libor.TrustManager.checkServerTrusted()"));
   }

   /** Aplikace, ktera si zapamatuje sve parametry. */
   public static class App {
      /**
       * A static field, so the test can read what SSLStarter passed to main after the call
       * returns.
       */
      static String[] args;

      public static void main(String[] args) {
         App.args = args;
      }
   }

   @Test
   public void applicationWithoutArgumentsGetsEmptyArray() throws Exception {
      // Only the class name is given, so the application must receive an empty array, not null.
      SSLStarter.main(new String[]{App.class.getName()});
      assertEquals(0, App.args.length);
   }

   @Test
   public void noMaterialIsFatal() throws Exception {
      // All three parts of the context are null, so initSSLContext must reject it with this exact
      // message.
      ProviderSupport.setContext(null, null, null);
      try{
         SSLStarter.initSSLContext();
         fail();
      }catch (CertificateException e){
         assertEquals("Fatalni chyba - SSL bez prislusneho materialu neni umozneno",
            e.getMessage());
      }
   }

   @Test
   public void storesHoldIdentityAndCaCertificates() throws Exception {
      // serverovy certifikat neni CA: varovani, ale nahraje se
      java.security.KeyStore serverP12 = p12("server.p12");
      Certificate server = serverP12.getCertificate(serverP12.aliases().nextElement());
      // The CA array holds the real CA first and the server's leaf certificate second.
      ProviderSupport.setContext(Files.readAllBytes(new File(res("client.p12")).toPath()),
         "heslo", new Object[]{caCert().getEncoded(), server.getEncoded()});
      assertNotNull(SSLStarter.initSSLContext());

      // The store type is read from the system property set while initSSLContext ran in this JVM.
      java.security.KeyStore ks = java.security.KeyStore.getInstance(
         System.getProperty("javax.net.ssl.keyStoreType"));
      ks.load(null, null);
      assertEquals(Arrays.asList("pk"), Collections.list(ks.aliases()));
      // The alias is stored as pk, so looking up PK shows that alias lookup ignores case.
      assertTrue(ks.getKey("PK", null) instanceof PrivateKey);
      Certificate[] chain = ks.getCertificateChain("pk");
      assertEquals(2, chain.length);
      assertEquals(caCert(), chain[1]);
      assertEquals("pk", ks.getCertificateAlias(chain[0]));

      // Standard output is captured because loading the trust store prints a warning. The finally
      // block restores it even if load throws.
      PrintStream stdout = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      System.setOut(new PrintStream(buf));
      java.security.KeyStore cs = java.security.KeyStore.getInstance(
         System.getProperty("javax.net.ssl.trustStoreType"));
      try{
         cs.load(null, null);
      }finally{
         System.setOut(stdout);
      }
      assertEquals("Warning: Certificate is not a valid CA certificate.",
         buf.toString().trim());
      assertEquals(2, cs.size());
      // Trust-store aliases follow the certificate's position in the CA array: ca0.0, ca1.0.
      assertTrue(cs.isCertificateEntry("ca0.0"));
      assertEquals("ca1.0", cs.getCertificateAlias(server));
      // Deleting by CA1.0 removes ca1.0, so deletion also ignores case.
      cs.deleteEntry("CA1.0");
      assertFalse(cs.containsAlias("ca1.0"));
      assertEquals(1, cs.size());
   }
}
