package unnamed;

/** Stand-in for the bundled HTML library's leaf node: a node that holds one text value and no children. */
public abstract class LeafNode extends Node {
    public String value;

    public String coreValue() {
        return value;
    }
}
