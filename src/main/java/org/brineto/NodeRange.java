/*
 * Represents a range of three children: a left operand, a middle operator node and a right
 * operand. Outer brackets are stripped from list operands. The evaluate form brackets the operands
 * only when the node has a parent, and it concatenates when the node does not have exactly three
 * children. change replaces a child in place, so a list replacement stays one slot.
 */
package org.brineto;

public class NodeRange extends NodeList {
    public NodeRange(Node left, Node middle, Node right, float fontScale) {
        super(fontScale);
        add(left);
        add(middle);
        add(right);
        if (left.isList()) {
            removeBrackets((NodeList) left);
        }
        if (right.isList()) {
            removeBrackets((NodeList) right);
        }
    }

    @Override
    protected NodeType type() {
        return NodeType.RANGE;
    }

    @Override
    String toEvaluateString() {
        // For example, operands 1 and n with middle text m give (1)m(n) when nested and 1mn at the
        // root.
        if (size() != 3) {
            return super.toEvaluateString();
        } else {
            StringBuilder sb = new StringBuilder();
            if (parent != null)
                sb.append("(");
            sb.append(get(0).toEvaluateString());
            if (parent != null)
                sb.append(")");
            sb.append(get(1).toEvaluateString());
            if (parent != null)
                sb.append("(");
            sb.append(get(2).toEvaluateString());
            if (parent != null)
                sb.append(")");
            return sb.toString();
        }
    }
    @Override
    public Node change(Node oldNode, Node newNode) {
        // oldNode must be a child, since index -1 makes set throw.
        newNode.parent = this;
        Logger.log(this);
        int index = children.indexOf(oldNode);
        Node n = children.set(index, newNode);
        Logger.log(this);
        return n;
    }
}
