package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the shaded protobuf-lite message base of the bundled services: default instances by class.
 * dynamicMethod is asked by number: 1 is-initialized, 3 message info, 4 new instance, 5 new builder, 6 default instance.
 */
public abstract class MessageBase<M extends MessageBase<M, B>, B extends MessageBuilderBase<M, B>> {
    public static final Map<Class<?>, MessageBase<?, ?>> defaultInstanceMap = new ConcurrentHashMap<>();

    protected abstract Object dynamicMethod(int method, Object arg0, Object arg1);
}
