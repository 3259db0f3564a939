package unnamed;

/** Stand-in for the events SDK's activity tracker: the current session and where the app was opened from. */
public final class EventTracker {
    public static EventSession currentSession;
    public static String sourceInfo;
}
