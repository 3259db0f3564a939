package unnamed;

import java.util.HashMap;

/** Stand-in for the small map the push messaging SDK uses (androidx's ArrayMap): a plain HashMap. */
public class CompactMap<K, V> extends HashMap<K, V> {
}
