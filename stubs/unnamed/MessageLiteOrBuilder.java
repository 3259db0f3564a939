package unnamed;

/** Stand-in for the shaded protobuf-lite message-or-builder interface. */
public interface MessageLiteOrBuilder {
}
