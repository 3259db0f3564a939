package unnamed;

/** Stand-in for the bundled HTML library's document: only its output settings, handed to nodes as they write HTML. */
public class Document {
    public static class OutputSettings {
    }
}
