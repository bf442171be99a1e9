package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/**
 * Multi-line block: each child is one line, the text form is "{" plus lines joined by newlines
 * plus "}", lines stack vertically when measured and drawn, and removal always leaves at least one
 * line.
 */
public class NodeBlock extends NodeList {

    /**
     * Indexes 0 and 2 pad each line vertically, 1 and 3 horizontally, and index 3 is also the left
     * indent.
     */
    static int[] offsets = new int[]{4, 0, 0, 15};

    public NodeBlock(float fontScale) {
        super(fontScale);
    }

    @Override
    protected NodeType type() {
        return NodeType.BLOCK;
    }

    String toEvaluateString() {
        return lines(false);
    }

    @Override
    String toSaveString() {
        return lines(true);
    }

    private String lines(boolean save) {
        StringBuilder sb = new StringBuilder("{");
        for (Node n : children) {
            // Separator goes before every line but the first: lines "a" and "b" give "{a\nb}", an
            // empty block gives "{}".
            if (sb.length() > 1) {
                sb.append('\n');
            }
            sb.append(save ? n.toSaveString() : n.toEvaluateString());
        }
        sb.append('}');
        return sb.toString();
    }

    Size measure(Paint paint, float fontSize) {
        size = new Size();
        for (Node n : children) {
            Size s = n.measure(paint, fontSize);
            size.x = Math.max(s.x + offsets[3] + offsets[1], size.x);
            size.y += s.y + offsets[0] + offsets[2];
        }
        return size;
    }

    Size draw(Paint paint, float fontSize, Canvas canvas, float x, float y) {
        Size s = new Size();
        for (Node n : children) {
            n.draw(paint, fontSize, canvas, x + offsets[3], y + s.y + offsets[0] + offsets[2]);
            s.y += n.size.y + offsets[0] + offsets[2];
            s.x = Math.max(s.x, n.size.x);
        }
        point = new PointF(s.x + x, this.size.y / 2f + y);
        return s;
    }

    public void addLine() {
        NodeList newNode = new NodeList(fontScale);
        newNode.add(new NodeText("%empty%", fontScale*scaleFactor()).select(true));
        add(newNode);
    }

    public void addLine(int index) {
        NodeList newNode = new NodeList(fontScale);
        newNode.add(new NodeText("%empty%", fontScale*scaleFactor()).select(true));
        add(index, newNode);
    }

    /**
     * A changed line stays one line: the new list replaces it instead of being spliced in.
     */
    @Override
    public Node change(Node oldNode, Node newNode) {
        newNode.parent = this;
        return children.set(children.indexOf(oldNode), newNode);
    }

    /**
     * Works on children directly and adds a fresh empty line when the last one goes.
     */
    @Override
    public Node remove(int index) {
        Node n = children.remove(index);
        if (children.isEmpty()) {
            addLine();
        }
        return n;
    }
}
