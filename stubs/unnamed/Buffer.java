package unnamed;

/** Stand-in for the bundled I/O library's buffer: bytes held in a circular list of segments. */
public final class Buffer {
    public long size;
    public Segment head;

    /** Appends the bytes, filling the last segment and taking new ones from the pool. */
    public Buffer write(byte[] source) {
        for (int i = 0; i < source.length; ) {
            Segment tail = head == null ? null : head.prev;
            if (tail == null || tail.limit == Segment.SIZE) {
                Segment segment = SegmentPool.take();
                if (tail == null) {
                    head = segment.next = segment.prev = segment;
                } else {
                    segment.prev = tail;
                    segment.next = head;
                    tail.next = head.prev = segment;
                }
                tail = segment;
            }
            int n = Math.min(source.length - i, Segment.SIZE - tail.limit);
            System.arraycopy(source, i, tail.data, tail.limit, n);
            tail.limit += n;
            size += n;
            i += n;
        }
        return this;
    }
}
