package unnamed;

import java.io.Serializable;

/**
 * Immutable pair of two nullable values, comparing, hashing and printing by both components.
 */
public final class Pair<A, B> implements Serializable {
  public final A first;

  public final B second;

  public Pair(@org.jetbrains.annotations.Nullable A first, @org.jetbrains.annotations.Nullable B second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Two pairs are equal when both components match in order, so (a, b) differs from (b, a).
   */
  public final boolean equals(@org.jetbrains.annotations.Nullable Object other) {
    if (this == other) {
      return true;
    } else if (other instanceof Pair &&
        IntrinsicsKt.areEqual(this.first, ((Pair)other).first) && IntrinsicsKt.areEqual(this.second, ((Pair)other).second)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // Hash is hash(first) * 31 + hash(second), with null counted as 0; first hash 2 and second
    // hash 5 give 2 * 31 + 5 = 67, and (null, null) gives 0.
    int secondHash = 0;
    Object temp =  this.first;
    int result = (temp != null ? temp.hashCode() : 0) * 31;
    temp =  this.second;
    if (temp != null) {
      secondHash = temp.hashCode();
    }

    return result + secondHash;
  }

  /**
   * Formats as "(first, second)", with null shown as text; a pair of 1 and null prints "(1,
   * null)".
   */
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("(");
    builder.append(this.first);
    builder.append(", ");
    builder.append(this.second);
    builder.append(")");
    return builder.toString();
  }
}
