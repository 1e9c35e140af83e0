package app.function;

/**
 * Zero-argument producer of a T, with one abstract method, so lambdas can implement it.
 */
public interface ValueSupplier<T> {
    T get();
}
