package unnamed;

/** Stand-in for the bundled JSON library's reader: looks at the next token of a JSON text and reads null. */
public class JsonInput {
    public final String json;
    public int pos;

    public JsonInput(String json) {
        this.json = json;
    }

    public JsonTokenKind peekToken() {
        while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) {
            pos++;
        }
        if (pos == json.length()) {
            return JsonTokenKind.END_DOCUMENT;
        }
        return json.startsWith("null", pos) ? JsonTokenKind.NULL : JsonTokenKind.VALUE;
    }

    public void nextNull() {
        if (peekToken() != JsonTokenKind.NULL) {
            throw new IllegalStateException("Expected null at " + pos);
        }
        pos += 4;
    }
}
