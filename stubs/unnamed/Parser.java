package unnamed;

/** Stand-in for protobuf-lite's message parser type (nothing here parses: the messages' info strings are hidden). */
public interface Parser<T> {
}
