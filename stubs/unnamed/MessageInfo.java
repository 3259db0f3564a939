package unnamed;

/** Stand-in for the shaded protobuf-lite message info (same content as RawMessageInfo). */
public final class MessageInfo extends RawMessageInfo {
    public MessageInfo(MessageBase<?, ?> defaultInstance, String info, Object[] objects) {
        super(defaultInstance, info, objects);
    }
}
