package unnamed;

/**
 * Single-method interface that turns a value of type T into a string.
 */
public interface StringFormatter<T> {

    String format(final T value);
}
