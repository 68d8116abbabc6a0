package libor;

/**
 * Mechanismus pro ulozeni privatniho klice, pokud existuje.
 *
 */
public class KeyStore extends Store {

  /**
   * Konstruktor
   */
  public KeyStore() {
  }

}
