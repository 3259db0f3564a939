package unnamed;

/**
 * Records one event at its timestamp into the shared EventTracker session, then persists it. It
 * starts a session if none exists, rolls the session over after the timeout, or counts an
 * interruption.
 */
public final class ThrottledEventTask implements Runnable
{
    public final long timestamp;
    public final String tag;
    
    public ThrottledEventTask(final long timestamp, final String tag) {
        this.timestamp = timestamp;
        this.tag = tag;
    }
    
    @Override
    public void run() {
        if (EventTracker.currentSession == null) {
            EventTracker.currentSession = new EventSession(this.timestamp, null);
            SessionLogger.logSession(this.tag, (EventSession) null, EventTracker.sourceInfo);
        }
        else if (EventTracker.currentSession.lastEventTime != null) {
            // With a 60-second timeout: a last event at 10,000 ms and this one at 75,000 gives
            // 65,000, above 60,000, so the old session is logged and replaced. At 40,000, the
            // 30,000 gap only counts an interruption.
            final long elapsed = this.timestamp - EventTracker.currentSession.lastEventTime;
            final RemoteAppSettings settings = RemoteAppSettingsStore.getSettings(SdkState.getAppId());
            // session timeout is given in seconds, 60 when no settings are known
            if (elapsed > (settings == null ? 60 : settings.sessionTimeout) * 1000) {
                SessionLogger.logSession(this.tag, EventTracker.currentSession, EventTracker.sourceInfo);
                SessionLogger.logSession(this.tag, (EventSession) null, EventTracker.sourceInfo);
                EventTracker.currentSession = new EventSession(this.timestamp, null);
            }
            else if (elapsed > 1000L) {
                EventTracker.currentSession.interruptionCount++;
            }
        }
        // Reached on every path; the first branch has just created a session, so currentSession is
        // non-null here.
        EventTracker.currentSession.lastEventTime = this.timestamp;
        EventTracker.currentSession.persist();
    }
}
