package unnamed;

/** Stand-in for a loaded measurement flags object: the flag's current value. */
public interface LongFlagValue {
    Long value();
}
