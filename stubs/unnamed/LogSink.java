package unnamed;

/** Stand-in for the measurement logger that a LogChannel writes to. */
public interface LogSink {
    void write(int level, boolean persist, boolean print, String message, Object arg1, Object arg2, Object arg3);
}
