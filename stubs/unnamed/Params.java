package unnamed;

/** Stand-in for the params message held by KeyValueParams (its fields are not known). */
public final class Params {
    public static final Params DEFAULT_INSTANCE = new Params();
}
