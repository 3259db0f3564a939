package unnamed;

/** Stand-in for the builder of SettingsMessage. */
public final class SettingsMessageBuilder extends MessageBuilderBase<SettingsMessage, SettingsMessageBuilder> {
    public SettingsMessageBuilder() {
        super(SettingsMessage.DEFAULT_INSTANCE);
    }
}
