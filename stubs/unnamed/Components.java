package unnamed;

/** Stand-in for the measurement flag holder read by StoreSizeProvider; its supplier is set by whoever loads the flags. */
public final class Components {
    public static final Components instance = new Components();

    public ValueProvider<LongFlagValue> supplier;
}
