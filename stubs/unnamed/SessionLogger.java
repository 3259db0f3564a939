package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the events SDK's session logger: keeps the events it logs, an activation when no session is given, else that session's end. */
public final class SessionLogger {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void logSession(String tag, EventSession session, String sourceInfo) {
        events.add(session == null ? "activate " + tag + " from " + sourceInfo
                : "deactivate " + tag + " after " + (session.lastEventTime - session.startTime) + " ms, "
                        + session.interruptionCount + " interruptions");
    }
}
