package unnamed;

/** Stand-in for the sub-message held by SettingsMessage (its fields are not known). */
public final class SubMessage {
    public static final SubMessage DEFAULT_INSTANCE = new SubMessage();
}
