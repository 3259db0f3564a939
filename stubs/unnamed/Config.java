package unnamed;

/** Stand-in for the shaded message that ConfigBuilder builds (its fields are not known). */
public final class Config extends MessageBase<Config, ConfigBuilder> {
    public static final Config DEFAULT_INSTANCE = new Config();

    @Override
    protected Object dynamicMethod(int method, Object arg0, Object arg1) {
        return method == 4 ? new Config() : method == 5 ? new ConfigBuilder() : method == 6 ? DEFAULT_INSTANCE : null;
    }
}
