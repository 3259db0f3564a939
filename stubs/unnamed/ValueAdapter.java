package unnamed;

/** Stand-in for the bundled JSON library's type adapter base: reads a value from JSON and writes one out. */
public abstract class ValueAdapter {
    public abstract Object read(JsonInput in);

    public abstract void write(JsonOutput out, Object value);
}
