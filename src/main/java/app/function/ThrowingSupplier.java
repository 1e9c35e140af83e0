/*
 * Generic interface whose one method returns a T, parameterized also by a Throwable subtype E.
 */
package app.function;

public interface ThrowingSupplier<T, E extends Throwable> {
    T get();
}
