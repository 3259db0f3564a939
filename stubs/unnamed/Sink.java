package unnamed;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/** Stand-in for the bundled I/O library's sink: takes bytes out of a buffer. */
public interface Sink extends Closeable, Flushable {
    void write(Buffer source, long byteCount) throws IOException;

    Timeout timeout();
}
