package unnamed;

/** Stand-in for the events SDK's settings fetched for an app: the session timeout in seconds. */
public final class RemoteAppSettings {
    public final int sessionTimeout;

    public RemoteAppSettings(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
