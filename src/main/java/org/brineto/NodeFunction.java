package org.brineto;

import java.util.ArrayList;
import java.util.List;

/**
 * A call or definition head such as "f(x)": children are the name, "(", the arguments without
 * their brackets and ")". A definition appends "=" and the body after them.
 */
public class NodeFunction extends NodeList {

    public NodeFunction(NodeText name, NodeList arguments, float fontScale) {
        super(fontScale);
        add(name);
        add(new NodeText("(", fontScale, false));
        removeBrackets(arguments);
        add(arguments);
        add(new NodeText(")", fontScale, false));
    }

    @Override
    protected NodeType type() {
        return NodeType.FUNCTION;
    }

    /**
     * Replaces the slot in place, like the other fixed-shape nodes, so a list typed onto the
     * arguments stays one child.
     */
    @Override
    public Node change(Node oldNode, Node newNode) {
        newNode.parent = this;
        int index = children.indexOf(oldNode);
        return children.set(index, newNode);
    }

    /**
     * The argument texts, split at the commas that are not inside brackets.
     */
    public List<String> getArgs() {
        List<String> args = new ArrayList<String>();
        String s = get(2).toEvaluateString();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (c == ',' && depth == 0) {
                args.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        args.add(s.substring(start).trim());
        return args;
    }
}
