package unnamed;

/** Stand-in for the bundled JSON library's writer: writes null into its JSON text. */
public class JsonOutput {
    public final StringBuilder out = new StringBuilder();

    public void writeNull() {
        out.append("null");
    }
}
