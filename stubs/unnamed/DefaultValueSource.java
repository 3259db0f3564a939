package unnamed;

/** Stand-in for the measurement flags' source of a flag's value. */
public interface DefaultValueSource {
    Object provide();
}
