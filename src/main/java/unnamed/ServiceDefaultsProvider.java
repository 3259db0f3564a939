package unnamed;

/**
 * Shared singleton whose provide call reads the current value from Services.instance on each call.
 */
public final class ServiceDefaultsProvider implements DefaultValueSource
{
    public static final DefaultValueSource instance;
    
    @Override
    public final Object provide() {
        return Services.instance.get().value();
    }
    
    static {
        instance = new ServiceDefaultsProvider();
    }
}
