package biz.c24.io.api.data.saxon;

import net.sf.saxon.type.Type;

/**
 * @exclude
 * Wrapper for Saxon PI nodes.
 */
public class ProcessingInstructionNode extends LeafNode{
	private String target; //Differs from inherited 'value' member

	/**
	 * -1 means the name code has not been allocated yet; a real code is cached here on first use.
	 */
	private int nameCode = -1;

	/**
	 * Internal constuctor.
	 *
	 * @param target PI target name
	 * @param value PI content
	 * @param parent parent node
	 * @param relativePosition node position within parent
	 */
	ProcessingInstructionNode(String target, String value, ElementNode parent, int relativePosition) {

		this.target = target;
		this.value = value;
		this.parent = parent;
		this.relativePosition = relativePosition;
	}

    public int getNodeKind() {
        return Type.PROCESSING_INSTRUCTION;
    }

    int getNodeKindRank() {
        return 2;
    }

    public int getNameCode() {
        // The code is allocated once, with empty prefix and URI because a PI target has no
        // namespace. Later calls reuse the cached value.
        if (nameCode == -1) {
            nameCode = getNamePool().allocate("", "", target);
        }
        return nameCode;
    }

    /**
     * A PI, unlike an element or attribute, has no 'formal' namespace part - either it has no
     * prefix, or it has not namespace. (And the only node of interest to us that is NSAware
     * is an an element).
     */

    public String getDisplayName() {
        return target;
    }

    public String getLocalPart() {
        return target;
    }
      
    /**
     * Get the fingerprint of this node. This is used for matching names during pattern matching.
     * @return the integer fingerprint; two nodes with the same name code have the same Fingerprint
     */

    public int getFingerprint() {
        // The name code is returned unchanged. It was allocated with an empty prefix.
        return getNameCode();
    }
	
}
