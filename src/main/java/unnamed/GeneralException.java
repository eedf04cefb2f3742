/*
 * Exception under BaseException that carries no message.
 */
package unnamed;

public final class GeneralException extends BaseException {
  public GeneralException() {
    super();
  }
}
