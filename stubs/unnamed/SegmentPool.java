package unnamed;

/** Stand-in for the bundled I/O library's segment pool: keeps a few unused segments for reuse. */
final class SegmentPool {
    static final int MAX = 8;
    static Segment next;
    static int count;

    static synchronized Segment take() {
        Segment segment = next;
        if (segment == null) {
            return new Segment();
        }
        next = segment.next;
        segment.next = null;
        count--;
        return segment;
    }

    /**
     * Unlike the library, this pool has no shared-segment check before reuse.
     */
    static synchronized void recycle(Segment segment) {
        if (segment.next != null || segment.prev != null) {
            throw new IllegalArgumentException("segment still in a list");
        }
        if (count < MAX) {
            segment.pos = segment.limit = 0;
            segment.next = next;
            next = segment;
            count++;
        }
    }
}
