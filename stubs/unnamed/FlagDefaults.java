package unnamed;

/** Stand-in for the measurement flag list (the providers read this flag into an unused local). */
public final class FlagDefaults {
    public static Flag<Long> longFlag;
}
