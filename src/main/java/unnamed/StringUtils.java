package unnamed;

/**
 * String helpers.
 */
public class StringUtils {

	/** The parts joined, in order. */
	public static String concat(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts)
			text.append(part);
		return text.toString();
	}
}
