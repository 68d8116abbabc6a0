/*
 * A subclass with no members of its own; Store.engineLoad fills it with CA certificates from the
 * context.
 */
package libor;

public class TrustStore extends Store{}
