package unnamed;

/** Stand-in for the events SDK's session info: its start, its last event, its interruptions. */
public class EventSession {
    /** The session last persisted (the SDK keeps it in its preferences). */
    public static EventSession persisted;

    public final Long startTime;
    public Long lastEventTime;
    public int interruptionCount;

    public EventSession(Long startTime, Long lastEventTime) {
        this.startTime = startTime;
        this.lastEventTime = lastEventTime;
    }

    public void persist() {
        persisted = this;
    }
}
