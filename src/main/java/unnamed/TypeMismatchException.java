/*
 * ClassCastException subtype, with or without a message.
 */
package unnamed;

public final class TypeMismatchException extends ClassCastException {
  public TypeMismatchException() {
  }

  public TypeMismatchException(@org.jetbrains.annotations.NotNull String s) {
    super(s);
  }
}
