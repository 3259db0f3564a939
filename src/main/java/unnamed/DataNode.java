package unnamed;

import java.io.IOException;

/**
 A data node, holding raw data that is written out without encoding.
 */
public class DataNode extends LeafNode {
    /**
     * Create a new DataNode.
     * @param data data contents
     */
    public DataNode(String data) {
		this.value = data;
	}

	@Override
	public String nodeName() {
		return "#data";
	}

    // appended as is, without encoding.
    @Override
    public void outerHtmlHead(Appendable accum, int depth, Document.OutputSettings out) throws IOException {
        accum.append(coreValue());
    }
    @Override
    public void outerHtmlTail(Appendable accum, int depth, Document.OutputSettings out) {}

    @Override
    public DataNode clone() {
        return (DataNode) super.clone();
    }

    @Override
    public String toString() {
        return outerHtml();
    }
}
