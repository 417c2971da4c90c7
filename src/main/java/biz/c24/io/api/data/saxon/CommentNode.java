/*
 * Represents a comment as a leaf node holding its text, parent element and position, with node
 * kind COMMENT and kind rank 1.
 */
package biz.c24.io.api.data.saxon;

import net.sf.saxon.type.Type;

public class CommentNode extends LeafNode {

    CommentNode(String value, ElementNode parent, int relativePosition) {
        this.value = value;
        this.parent = parent;
        this.relativePosition = relativePosition;
    }

    public int getNodeKind() {
        return Type.COMMENT;
    }

    @Override
    int getNodeKindRank(){
      return 1;
    }
}
