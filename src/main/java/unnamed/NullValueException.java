/*
 * NullPointerException subtype that carries no message.
 */
package unnamed;

public final class NullValueException extends NullPointerException {
  public NullValueException() {
    super();
  }
}
