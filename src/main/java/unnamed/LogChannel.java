package unnamed;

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
    
    public final void log(final String s) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, s, null, null, null);
    }
    
    public final void log(final String s, final Object o) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, s, o, null, null);
    }
    
    public final void log(final String s, final Object o, final Object o2) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, s, o, o2, null);
    }
    
    public final void log(final String s, final Object o, final Object o2, final Object o3) {
        this.sink.write(this.level, this.persistEntry, this.printEntry, s, o, o2, o3);
    }
}
