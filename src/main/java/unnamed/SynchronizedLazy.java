/*
 * Computes a value once, on the first getValue call, and returns it on every later call. A shared
 * sentinel marks the not-yet-computed state, and a lock around a second check keeps the
 * initializer from running twice when threads race. After success the initializer reference is
 * dropped.
 */
package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy<T> implements Serializable, Lazy<T> {
  private ResultProvider<? extends T> initializer;

  /**
   * Volatile so a thread reading outside the lock sees a fully stored result.
   */
  private volatile Object value;

  private final Object lock;

  private SynchronizedLazy(ResultProvider<? extends T> initializer) {
    IntrinsicsKt.checkNotNullParameter(initializer, "initializer");
    this.initializer = initializer;
    this.value = UninitializedValue.UNINITIALIZED;
    // Locks on the instance itself.
    this.lock = this;
  }

  // The byte parameter is unused; it only distinguishes this public constructor.
  public SynchronizedLazy(ResultProvider initializer, byte marker) {
    this(initializer);
  }

  public final T getValue() {
    Object origValue = this.value;
    if (origValue != UninitializedValue.UNINITIALIZED) {
      return (T)origValue;
    } else {
      // Rechecks under the lock, since another thread may have stored the value after the first
      // check.
      synchronized(this.lock) {
        Object newValue = this.value;
        if ((newValue != UninitializedValue.UNINITIALIZED)) {
          return (T)newValue;
        } else {
          ResultProvider initializer = this.initializer;
          if (initializer == null) {
            IntrinsicsKt.throwNpe();
          }

          // If invoke throws, value stays UNINITIALIZED and the initializer is kept, so the next
          // call tries again.
          newValue = initializer.invoke();
          this.value = newValue;
          // Releases the initializer once it is no longer needed.
          this.initializer = null;
          return (T)newValue;
        }
      }
    }
  }

  public final String toString() {
    // Reports the state without forcing the value to be computed.
    if (this.value != UninitializedValue.UNINITIALIZED) {
      return String.valueOf(this.getValue());
    } else {
      return "Lazy value not initialized yet.";
    }
  }
}
