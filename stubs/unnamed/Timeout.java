package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Stand-in for the bundled I/O library's timeout: fails a write once the thread is interrupted or the deadline passed. */
public class Timeout {
    /** A System.nanoTime() value, or 0 for no deadline. */
    public long deadlineNanoTime;

    public void throwIfReached() throws IOException {
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted");
        }
        if (deadlineNanoTime != 0 && deadlineNanoTime - System.nanoTime() <= 0) {
            throw new InterruptedIOException("deadline reached");
        }
    }
}
