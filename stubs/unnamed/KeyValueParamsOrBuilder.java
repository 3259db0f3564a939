package unnamed;

/** Stand-in for the message-or-builder interface of KeyValueParams. */
public interface KeyValueParamsOrBuilder {
}
