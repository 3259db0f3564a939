package unnamed;

/** Stand-in for the measurement flag holder read by SettingsProvider; set by whoever loads the flags. */
public final class Settings2 {
    public static ValueProvider<LongFlagValue> instance;
}
