/*
 * Builds a for loop from five children: a keyword text, the loop variable, a second keyword text,
 * the iterable and a body block. The keyword texts cannot be selected and use the reserved-word
 * colour. measure lays the first four children on one header row and puts the body below it. draw
 * relies on the sizes that measure stored, so measure must run first. The getters return the
 * variable and the iterable in evaluate form.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class NodeFor extends NodeList {
    public NodeFor(NodeList variable, NodeList in, NodeList lines, float fontScale) {
        super(fontScale);
        add(new NodeText("for ", scaleFactor() * fontScale, false, colorReservedWords));
        // Brackets are stripped here because both string forms add their own around the variable
        // and the iterable.
        removeBrackets(variable);
        add(variable);
        add(new NodeText(" in ", scaleFactor() * fontScale, false, colorReservedWords));
        removeBrackets(in);
        add(in);
        add(lines);
    }

    @Override
    protected NodeType type() {
        return NodeType.FOR;
    }

    @Override
    String toEvaluateString() {
        // No spaces surround the keywords; for example, variable i, iterable r and body B give
        // for(i)in(r) B.
        return "for" + "(" + get(1).toEvaluateString() + ")" +
                "in" + "(" + get(3).toEvaluateString() + ")" + " " + get(4).toEvaluateString();
    }

    /**
     * Spaced keywords and bracketed parts, so the text parses back into a FOR.
     */
    @Override
    String toSaveString() {
        return "for (" + get(1).toSaveString() + ") in (" + get(3).toSaveString() + ") " + get(4).toSaveString();
    }

    @Override
    Size measure(Paint p, float fontSize) {
        this.size = new Size();
        // The header width is the sum of the four widths and its height is the tallest of them.
        // The second pass gives every header child that height so they share one row.
        for (int i = 0; i < 4; i++) {
            Node child = children.get(i);
            Size s = child.measure(p, fontSize);
            this.size.x += s.x;
            this.size.y = Math.max(s.y, this.size.y);
        }
        for (int i = 0; i < 4; i++) {
            Node child = children.get(i);
            child.size.y = this.size.y;
        }
        // The body is measured on its own. The total width is the wider of header and body, and
        // the height is the header plus the body.
        NodeList block = (NodeList) get(4);
        block.measure(p, fontSize);
        this.size.x = Math.max(this.size.x, block.size.x);
        this.size.y += block.size.y;
        return this.size;
    }

    @Override
    Size draw(Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        Size offset = new Size();
        for (int i = 0; i < 4; i++) {
            offset.append(children.get(i).draw(p, fontSize, c, offsetX + offset.x, offsetY));
        }
        offset.y = children.get(0).size.y;
        NodeList block = (NodeList) get(4);
        // The body starts at the left edge, one header row below offsetY.
        block.draw(p, fontSize, c, offsetX, offsetY + offset.y);
        // point is taken before offset.x is widened to the body, so it marks the end of the
        // header.
        point = new PointF(offset.x + offsetX, this.size.y / 2 + offsetY);
        offset.x = Math.max(offset.x, block.size.x);
        offset.y += block.size.y;
        return offset;
    }

    public String getVariable() {
        return get(1).toEvaluateString();
    }

    public String getIterable() {
        return get(3).toEvaluateString();
    }

    public NodeBlock getBlock() {
        // The cast requires that the lines argument given to the constructor be a NodeBlock.
        return (NodeBlock) get(4);
    }
}
