package unnamed;

public final class ServiceDefaultsProvider implements DefaultValueSource
{
    public static final DefaultValueSource instance;
    
    @Override
    public final Object provide() {
        Flag<Long> flag = FlagDefaults.longFlag;
        return Services.instance.get().value();
    }
    
    static {
        instance = new ServiceDefaultsProvider();
    }
}
