package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Stand-in for the bundled HTML library's node base: writes the node out as HTML. */
public abstract class Node implements Cloneable {
    public abstract String nodeName();

    public abstract void outerHtmlHead(Appendable accum, int depth, Document.OutputSettings out) throws IOException;

    public abstract void outerHtmlTail(Appendable accum, int depth, Document.OutputSettings out) throws IOException;

    /**
     * Writes only this node's head and tail, with new default settings; jsoup also writes the
     * children in between and uses the owning document's settings.
     */
    public String outerHtml() {
        StringBuilder accum = new StringBuilder();
        Document.OutputSettings settings = new Document.OutputSettings();
        try {
            outerHtmlHead(accum, 0, settings);
            outerHtmlTail(accum, 0, settings);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return accum.toString();
    }

    @Override
    public Node clone() {
        try {
            return (Node) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
