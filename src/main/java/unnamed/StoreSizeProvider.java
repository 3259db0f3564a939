package unnamed;

/**
 * Shared singleton whose provide call reads the current value through Components.instance.supplier
 * on each call.
 */
public final class StoreSizeProvider implements DefaultValueSource
{
    public static final DefaultValueSource instance;
    
    @Override
    public final Object provide() {
        return Components.instance.supplier.get().value();
    }
    
    static {
        instance = new StoreSizeProvider();
    }
}
