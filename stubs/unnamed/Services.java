package unnamed;

/** Stand-in for the measurement flag holder read by ServiceDefaultsProvider; set by whoever loads the flags. */
public final class Services {
    public static ValueProvider<LongFlagValue> instance;
}
