package unnamed;

/** Stand-in for a measurement flag (the providers only name its type). */
public final class Flag<T> {
}
