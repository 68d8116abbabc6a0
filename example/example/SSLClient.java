/*
 * Connects to a TLS server as a client application started through SSLStarter. It first hands the
 * PKCS#12 identity, its password and a single DER CA certificate to ProviderSupport, so the
 * material is in place before initSSLContext runs. It then opens a socket to the given host and
 * port, completes the handshake and prints the subject of the server's own certificate.
 */
package example;

import cz.i.rep.client.ssl.ProviderSupport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import libor.SSLStarter;

/**
 * Ukazka aplikace spoustene pres libor.SSLStarter.<br>
 * args = (0) identita PKCS#12, (1) heslo, (2) CA certifikat v DER, (3) host,
 * (4) port
 */
public class SSLClient {

   public static void main(String[] args) throws Exception {
      // predat material pro SSL
      ProviderSupport.setContext(Files.readAllBytes(Paths.get(args[0])), args[1],
         new Object[]{Files.readAllBytes(Paths.get(args[2]))});
      SSLSocketFactory factory = (SSLSocketFactory)SSLStarter.initSSLContext();
      // If initSSLContext returns null, the JVM's default SSL socket factory is used instead.
      if (factory == null) factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
      SSLSocket socket =
         (SSLSocket)factory.createSocket(args[3], Integer.parseInt(args[4]));
      // The handshake is forced here so that a failure surfaces before the session is read.
      socket.startHandshake();
      // Element 0 of the peer chain is the server's own certificate. The tests look for the name
      // on its own line, such as CN=server.
      System.out.println(((X509Certificate)socket.getSession()
         .getPeerCertificates()[0]).getSubjectX500Principal().getName());
      socket.close();
   }
}
