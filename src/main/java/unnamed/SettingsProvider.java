package unnamed;

/**
 * Shared singleton whose provide call reads the current value from Settings2.instance on each
 * call.
 */
public final class SettingsProvider implements DefaultValueSource
{
    public static final DefaultValueSource instance;
    
    @Override
    public final Object provide() {
        return Settings2.instance.get().value();
    }
    
    static {
        instance = new SettingsProvider();
    }
}
