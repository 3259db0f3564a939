/*
 * Adapts an OutputStream to a Sink: write drains a Buffer's segments into the stream and checks
 * the timeout before each chunk, while flush and close pass straight through.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** This sink writes to an {@link OutputStream}. */
public final class OutputStreamSink implements Sink {
  public final OutputStream out;
  public final Timeout timeout;

  public OutputStreamSink(Timeout timeout, OutputStream out) {
    this.timeout = timeout;
    this.out = out;
  }

  @Override public void write(Buffer source, long byteCount) throws IOException {
    Util.checkOffsetAndCount(source.size, 0, byteCount);
    while (byteCount > 0) {
      timeout.throwIfReached();
      Segment head = source.head;
      // Copies at most the head segment's readable bytes; for example, a request for 10000 bytes
      // with 8192 readable writes 8192 and loops again.
      int toCopy = (int) Math.min(byteCount, head.limit - head.pos);
      out.write(head.data, head.pos, toCopy);

      head.pos += toCopy;
      byteCount -= toCopy;
      source.size -= toCopy;

      // A fully read head segment is unlinked and returned to the pool.
      if (head.pos == head.limit) {
        source.head = head.pop();
        SegmentPool.recycle(head);
      }
    }
  }

  @Override public void flush() throws IOException {
    out.flush();
  }

  @Override public void close() throws IOException {
    out.close();
  }

  @Override public Timeout timeout() {
    return timeout;
  }

  @Override public String toString() {
    return "sink(" + out + ")";
  }
}
