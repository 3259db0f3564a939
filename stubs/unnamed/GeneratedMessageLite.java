package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the protobuf-lite message base (the unshaded one): default instances by class, and a builder. */
public abstract class GeneratedMessageLite<M extends GeneratedMessageLite<M, B>, B extends GeneratedMessageLite.Builder<M, B>> {
    public static final Map<Class<?>, GeneratedMessageLite<?, ?>> defaultInstanceMap = new ConcurrentHashMap<>();

    protected abstract Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1);

    /** Builds on a new mutable instance of its message. */
    public abstract static class Builder<M extends GeneratedMessageLite<M, B>, B extends Builder<M, B>> {
        public final M instance;

        @SuppressWarnings("unchecked")
        protected Builder(M defaultInstance) {
            instance = (M) defaultInstance.dynamicMethod(MethodToInvoke.NEW_MUTABLE_INSTANCE, null, null);
        }
    }
}
