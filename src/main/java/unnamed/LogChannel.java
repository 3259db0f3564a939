package unnamed;

/**
 * Binds a sink to a fixed level and two flags, so callers pass only a message and up to three
 * arguments. Each overload forwards to sink.write and fills the unused argument slots with null.
 */
public final class LogChannel
{
    public final LogSink sink;
    public final int level;
    public final boolean persistEntry;
    public final boolean printEntry;

    public LogChannel(final LogSink sink, final int level, final boolean persistEntry, final boolean printEntry) {
        this.sink = sink;
        this.level = level;
        this.persistEntry = persistEntry;
        this.printEntry = printEntry;
    }
    
    /**
     * Every overload passes the same level and flags given to the constructor; the channel holds
     * no mutable state.
     */
    public final void log(final String message) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, message, null, null, null);
    }
    
    public final void log(final String message, final Object arg1) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, message, arg1, null, null);
    }
    
    public final void log(final String message, final Object arg1, final Object arg2) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, message, arg1, arg2, null);
    }
    
    public final void log(final String message, final Object arg1, final Object arg2, final Object arg3) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, message, arg1, arg2, arg3);
    }
}
