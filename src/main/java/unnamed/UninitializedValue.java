/*
 * Single sentinel instance, compared by identity, marking a value not yet computed.
 */
package unnamed;

public final class UninitializedValue {
  public static final UninitializedValue UNINITIALIZED = new UninitializedValue();

  private UninitializedValue() {
  }
}
