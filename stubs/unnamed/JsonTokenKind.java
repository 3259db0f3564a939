package unnamed;

/** Stand-in for the bundled JSON library's token kinds: null, any other value, end of the text. */
public enum JsonTokenKind {
    NULL,
    VALUE,
    END_DOCUMENT
}
