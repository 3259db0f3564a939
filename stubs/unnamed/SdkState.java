package unnamed;

/** Stand-in for the events SDK's state: the app id it was set up with. */
public final class SdkState {
    public static String appId;

    public static String getAppId() {
        return appId;
    }
}
