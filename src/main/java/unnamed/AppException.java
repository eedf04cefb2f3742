/*
 * Unchecked exception with an optional message, needing no throws clause.
 */
package unnamed;

public final class AppException extends RuntimeException {
  public AppException() {
    super();
  }

  public AppException(@org.jetbrains.annotations.NotNull String s) {
    super(s);
  }
}
