/*
 * Builds an in-memory key or trust store when it is loaded, using material returned by
 * ProviderSupport.getContext() instead of the stream passed to load. The concrete subclass decides
 * what is loaded. A KeyStore gets one key entry "pk", built from identity bytes and a password
 * taken from the context or from a file set with switchIdentity. A TrustStore gets every
 * certificate found in the context's certificate blobs. Entries map lower-case aliases to either a
 * KeyEntry or a Certificate, and every query method branches on that type. Until engineLoad has
 * run, every lookup finds nothing.
 */
package libor;

import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;

import cz.i.crypto.PKCS12;
import cz.i.rep.client.ssl.ProviderSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Store extends KeyStoreSpi {
	/**
	 * Static flag shared by every Store instance and by KeyEntry; it is set through setDebug.
	 */
	private static boolean dbg = false;
	/**
	 * Static, so a value set by switchIdentity applies to the next load of any KeyStore instance.
	 */
	private static String isFile = null;  //jmeno souboru s klicem identity
	private static String isPwd = null;	//heslo k privatnimu klici identity
	private static Provider jcrypto = null;
	private Provider[] sun = null;

	/**
	 * Shared X.509 factory, created on the first engineLoad and reused by later loads and by every
	 * KeyEntry.
	 */
	private static CertificateFactory cf = null;
	
	/**
	 * Keeps the raw identity bytes and their password, plus the certificate chain that is parsed
	 * once at construction; the private key is extracted from the bytes again each time it is
	 * requested.
	 */
	class KeyEntry
	{
		private byte[] pk = null;
		private String pwd = null;
		private Certificate[] cert = null;
		private CertificateFactory cf = null;
		
		/**
		 * With null pk nothing is parsed, and pwd and cert both stay null, so the entry has no
		 * certificates and no key. Any parse failure is printed and rethrown, which makes
		 * engineLoad fail.
		 */
		public KeyEntry(byte[] pk, String pwd, CertificateFactory cf) throws Exception{
			this.pk = pk;
			if(pk != null){
				this.pwd = pwd;
				addJCRYPTO();
				try {

					Object[] arr = PKCS12.getPrivateKeyAndCertArray(this.pk, pwd);
					// The parser's result is read positionally: slot 0 as the key and slot 1 as
					// the certificate chain.
					JCRYPTO_X509Certificate[] chain = (JCRYPTO_X509Certificate[])arr[1];

					//odstraneni privatniho klice z pameti
					if(arr[0] != null){
						byte[] kb = ((Key)arr[0]).getEncoded();  //TODO: nacteny byte key by asi neslo dost dobre vynulovat...
						arr[0] = null;
						if(kb != null){
							// Only the encoded copy is overwritten here; getPrivateKey extracts
							// the key again when it is needed.
							for(int i = 0; i < kb.length; i++)kb[i] = 0;
							kb = null;
						}
					}

					if(dbg && chain != null && chain.length > 0){
            			System.out.println("Identity name: " + chain[0].getSubjectDN().getName());
					}
					
					byte[][] ec = null;
					if(chain != null && chain.length > 0){
						ec = new byte[chain.length][];
						// Each certificate is turned into DER so the standard factory can rebuild
						// it as a Certificate; a three-element chain gives ec[0..2] in the same
						// order.
						for(int i = 0; i < chain.length; i++)ec[i] = chain[i].toDER();
					}
					removeJCRYPTO();

					if(ec != null && ec.length > 0){
						this.cert = new Certificate[ec.length];

						for(int i = 0; i < ec.length; i++){
	     	      			ByteArrayInputStream bis = new ByteArrayInputStream(ec[i]);
							this.cert[i] = cf.generateCertificate(bis);
							bis.close();
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}finally{
					removeJCRYPTO();
				}
			}
		}
		
		/**
		 * Parses the stored bytes again with the password kept at construction and returns slot 0.
		 * Returns null when there are no bytes or when parsing fails, after the stack trace has
		 * been printed.
		 */
		public Key getPrivateKey(char[] pwd){
			prnDbg(this, "getPrivateKey", null);
			if(this.pk != null){
				addJCRYPTO();
				try {

					Object[] arr = PKCS12.getPrivateKeyAndCertArray(this.pk, this.pwd);
					return (Key)arr[0];

				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					removeJCRYPTO();
				}
			}
			return null;
		}
		
		/**
		 * Returns the stored array itself; engineGetCertificateChain clones it before handing it
		 * out.
		 */
		public Certificate[] getCertificates(){
			prnDbg(this, "getCertificates", null);
			return this.cert;
		}
	}

	/**
	 * Maps lower-case aliases to a KeyEntry (alias "pk") or to a Certificate (aliases
	 * "ca<i>.<j>"); only engineLoad puts entries here.
	 */
	private Hashtable entries = new Hashtable();

	private void addJCRYPTO(){
	}
	
	private void removeJCRYPTO(){
	}
	
	/**
	 * Lower-cases the alias so lookups ignore case; a null alias throws NullPointerException.
	 */
	private Object getEntry(String alias){
		return this.entries.get(alias.toLowerCase());
	}

	/**
	 * With debug on, prints a line such as libor.TrustStore.engineContainsAlias("pk"); a null par
	 * prints empty parentheses.
	 */
	static final void prnDbg(Object obj, String func, String par){
		if(dbg){
			System.out.println(obj.getClass().getName() + "." + func + "(" + (par == null ?  "" : "\"" + par + "\"") + ")");
		}
	}
	private void prnDbg(String func, String par){
		prnDbg(this, func, par);
	}
	
	// Implementations of the abstract methods
	public Enumeration engineAliases(){
		prnDbg("engineAliases", null);
		// Keys are returned as stored; engineLoad writes them only in lower case.
		return this.entries.keys();
	}

	public boolean engineContainsAlias(String alias){
		prnDbg("engineContainsAlias", alias);
		return this.entries.containsKey(alias.toLowerCase());
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException{
		// Deletion and loading hold the table's lock; the read methods rely on Hashtable's own
		// per-call locking.
		synchronized(this.entries){
			this.entries.remove(alias.toLowerCase());
		}
	}

	public Certificate engineGetCertificate(String alias){
		prnDbg("engineGetCertificate", alias);
		Object entry = this.getEntry(alias);
		if(entry != null){
			// A KeyEntry gives the first certificate of its chain, or null if it has no chain.
			if(entry instanceof Certificate)return (Certificate)entry;

			if(((KeyEntry)entry).getCertificates() != null)return ((KeyEntry)entry).getCertificates()[0];
		}
		return null;
	}

	public String engineGetCertificateAlias(Certificate cert){
		prnDbg("engineGetCertificateAlias", cert.toString());
		// Scans entries in the table's enumeration order, so when a certificate appears more than
		// once, whichever alias comes first is returned. For key entries, only the first chain
		// element is compared.
		for (Enumeration et = this.entries.keys(); et.hasMoreElements();) {
			String alias = (String)et.nextElement();
			Object entry = this.entries.get(alias);

			Certificate c = null;
			if(entry instanceof Certificate){
				c = (Certificate)entry;
			}else{
				if(((KeyEntry)entry).getCertificates() == null)continue;
				c = ((KeyEntry)entry).getCertificates()[0];
			}
			if(c.equals(cert))return alias;
		}
		return null;
	}

	public Certificate[] engineGetCertificateChain(String alias){
		prnDbg("engineGetCertificateChain", alias);
		Object entry = this.getEntry(alias);
		// Only key entries have chains; certificate entries return null here.
		if(entry != null && entry instanceof KeyEntry && ((KeyEntry)entry).getCertificates() != null){
			// A shallow copy, so callers can reorder or null slots without changing the stored
			// chain.
			return (Certificate[])((KeyEntry)entry).getCertificates().clone();
		}
		return null;
	}
	
	public Date engineGetCreationDate(String alias){
		prnDbg("engineGetCreationDate", alias);
		// No date is stored; any existing alias reports the time of the call.
		return this.getEntry(alias) != null ? new Date(System.currentTimeMillis()) : null;
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException{
		prnDbg("engineGetKey", alias);
		Object entry = this.getEntry(alias);
		// getPrivateKey decrypts with the password kept at load time.
		return entry != null && entry instanceof KeyEntry ? (((KeyEntry)entry).getPrivateKey(password)) : null; 
	}

	public boolean engineIsCertificateEntry(String alias){
		prnDbg("engineIsCertificateEntry", alias);
		Object entry = this.getEntry(alias);
		return entry != null && entry instanceof Certificate;
	}

	public boolean engineIsKeyEntry(String alias){
		prnDbg("engineIsKeyEntry", alias);
		Object entry = this.getEntry(alias);
		return entry != null && entry instanceof KeyEntry;
	}

	/**
	 * The table is cleared before the context is checked, so a failed load leaves the store empty.
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		prnDbg("engineLoad", null);
		synchronized(this.entries){
			boolean ok = false;
			Object[] array = ProviderSupport.getContext();
			Object[] certs = null;
			this.entries.clear();
			// The context must have at least three slots: identity bytes or null, a password or
			// null, and an array of certificate blobs. Every blob must be a non-null byte[], and
			// an empty blob array also fails.
			if(array != null && array.length >= 3 && (array[0] == null || array[0] instanceof byte[])
					 && (array[1] == null || array[1] instanceof String)
					 && array[2] != null && array instanceof Object[]){
				certs = (Object[])array[2];
				ok = (certs.length > 0);
				for(int i = 0; i < certs.length && ok; i++){
					ok = certs[i] != null && certs[i] instanceof byte[];
				}
			}
			
			// Thrown outside the try below, so it reaches the caller without being wrapped.
			if(!ok)throw new CertificateException("Fatalni chyba - SSL bez prislusneho materialu neni umozneno");
			
			if(cf == null)cf = CertificateFactory.getInstance("X.509");

			try{
				// A KeyStore gets a single key entry; a TrustStore gets the CA certificates.
				if(this instanceof KeyStore){
					// A file set with switchIdentity overrides the identity and password from the
					// context. Its whole content is read as identity bytes, and an empty file
					// gives null bytes, which yields a key entry without certificates or key.
					if(isFile != null){
						byte[] identity = null;
						File file = new File(isFile);
						if(!file.exists() || !file.canRead())throw new IOException("Soubor " + isFile + " s identitou nelze nacist");
						int len = 0;
						if((len = (int)file.length()) > 0){
							FileInputStream fis = new FileInputStream(file);
							identity = new byte[len];
							fis.read(identity);
							fis.close();
						}
						// Writes the file bytes and the stored password into the context array
						// before the entry is built.
						array[0] = identity;
						array[1] = isPwd;
					}
					this.entries.put("pk", new KeyEntry((byte[])array[0], (String)array[1], cf));
				}else if(this instanceof TrustStore){
					if(dbg)System.out.println("CA certificates {");
					for(int i = 0; i < certs.length; i++){
						if(dbg)System.out.println("CA certificate ...");
						ByteArrayInputStream bis = new ByteArrayInputStream((byte[])certs[i]);
						// One blob may hold several certificates; all of them are stored, but only
						// the first is checked.
						Collection c = cf.generateCertificates(bis);
						bis.close();
						if(c != null){
							Object[] arr = c.toArray();
							if(arr != null && arr.length > 0){
								if(dbg)System.out.println("  name: " + ((X509Certificate)arr[0]).getSubjectDN().getName());
								// Validity and CA problems are only printed, and the certificates
								// are stored anyway. A basic-constraints value of -1 marks a
								// certificate that is not a CA.
								try {
									((X509Certificate)arr[0]).checkValidity();
									// key usage bit 5 = keyCertSign
									if(((X509Certificate)arr[0]).getBasicConstraints() == -1 || 
										(((X509Certificate)arr[0]).getKeyUsage() != null && !((X509Certificate)arr[0]).getKeyUsage()[5])
									)System.out.println("Warning: Certificate is not a valid CA certificate.");
								} catch (CertificateExpiredException e) {
									System.out.println(e.getMessage());
								} catch (CertificateNotYetValidException e) {
									System.out.println(e.getMessage());
								}catch (Exception e) {
									System.out.println(e.getMessage());
								}
								// Aliases combine blob index and position, so the third
								// certificate of the second blob becomes "ca1.2".
								for(int j = 0; j < arr.length; j++)
									this.entries.put("ca" + i + "." + j, arr[j]);
							}
						}
					}
					if(dbg)System.out.println("}");
				}else{
					new CertificateException("Neznama Store-trida " + getClass().getName());
				}
			}catch (Exception e) {
				// Any failure inside the try, including I/O or parsing in KeyEntry, reaches the
				// caller as a CertificateException that keeps only the message.
				throw new CertificateException(e.getMessage());
			}
		}
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException{
		prnDbg("engineSetCertificateEntry", alias);
		
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException{
		prnDbg("engineSetKeyEntry", alias);
		
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException{
		prnDbg("engineSetKeyEntry", alias);
		
	}

	public int engineSize(){
		prnDbg("engineSize", null);
		// Counts aliases: 1 after a KeyStore load, and one per certificate after a TrustStore
		// load.
		return entries.size();
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException{
	}

	/**
	 * Static and global: turns output on for all stores and, through TrustManagerFactory, for the
	 * trust manager.
	 */
	public static final void setDebug(boolean debug){
		dbg = debug;
		TrustManagerFactory.setDebug(debug);
	}
	
	/**
	 * Takes effect on the next engineLoad of a KeyStore. A blank or whitespace-only file name is
	 * stored as null, so the context identity is used again. The password is kept as given, even
	 * when the file name is cleared.
	 */
	public static final void switchIdentity(String identityFile, String identityPwd){
		isFile = identityFile;
		if(isFile != null && isFile.trim().length() <= 0)isFile = null;
		isPwd = identityPwd;
	}
	
}
