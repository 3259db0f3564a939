package unnamed;

/** Stand-in for the shaded protobuf-lite builder base: builds on a new mutable instance of its message. */
public abstract class MessageBuilderBase<M extends MessageBase<M, B>, B extends MessageBuilderBase<M, B>> {
    public final M instance;

    @SuppressWarnings("unchecked")
    protected MessageBuilderBase(M defaultInstance) {
        instance = (M) defaultInstance.dynamicMethod(4, null, null);
    }
}
