package unnamed;

/** Stand-in for protobuf-lite's parser made from a message's default instance. */
public class DefaultInstanceBasedParser<T> implements Parser<T> {
    public final T defaultInstance;

    public DefaultInstanceBasedParser(T defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}
