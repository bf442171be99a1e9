/*
 * Represents a fraction as three children: the numerator, a middle operator node and the
 * denominator. The constructor strips outer brackets from list operands. measure and draw stack
 * the numerator over the denominator with a line between them, and draw reads the child sizes that
 * measure stored, so measure must run first. remove keeps the fraction editable by refilling a
 * deleted operand with an empty placeholder, or by collapsing to the numerator when the middle
 * child goes. Both string forms fall back to plain concatenation once the child count is not
 * three.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

public class NodeDivision extends NodeList {
    public NodeDivision(Node left, Node middle, Node right, float fontScale) {
        super(fontScale);
        add(left);
        add(middle);
        add(right);
        // Outer brackets on an operand are redundant above or below the bar; removeBrackets strips
        // them only when the list has more than two children and starts with "(".
        if (left.isList()) {
            removeBrackets((NodeList) left);
        }
        if (right.isList()) {
            removeBrackets((NodeList) right);
        }
        Logger.log("created division node: " + children);
    }

    @Override
    protected NodeType type() {
        return NodeType.DIVISION;
    }

    @Override
    public Node remove(int i) {
        Node n = super.remove(i);
        // After super.remove, index 0 still holds the numerator, so removing the middle child
        // makes the parent replace the whole division with the numerator.
        if (i == 1) {
            parent.change(this, get(0));
        } else if (i == 0) {
            // The division is deselected so that only the new placeholder at index 0 is selected.
            select(false);
            add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
        } else if (i == 2) {
            // An already empty denominator is not refilled, so the node is left with two children
            // and its string forms concatenate.
            if (!n.isText() || !((NodeText) n).isEmpty()) {
                select(false);
                add(new NodeText("%empty%", fontScale * scaleFactor()).select(true));
            }
        }
        Logger.log(this);
        return n;
    }

    @Override
    String toEvaluateString() {
        // Operands are bracketed only when nested. For example, operands a and b with middle text
        // m give (a)m(b) under a parent and amb at the root.
        if (size() != 3) {
            return super.toEvaluateString();
        } else {
            StringBuilder sb = new StringBuilder();
            if (parent != null) sb.append("(");
            sb.append(get(0).toEvaluateString());
            if (parent != null) sb.append(")");
            sb.append(get(1).toEvaluateString());
            if (parent != null) sb.append("(");
            sb.append(get(2).toEvaluateString());
            if (parent != null) sb.append(")");
            return sb.toString();
        }

    }

    @Override
    String toSaveString() {
        // The save form brackets the operands whatever the parent, but it writes the middle child
        // in evaluate form.
        return size() != 3 ? super.toSaveString() :
                "(" + get(0).toSaveString() + ")" + get(1).toEvaluateString() + "(" + get(2).toSaveString() + ")";
    }

    @Override
    Size measure(Paint p, float fontSize) {
        // The middle child is never measured. The width is the wider operand and the height is the
        // sum of both heights.
        size = new Size();
        Size up = children.get(0).measure(p, fontSize);
        Size down = children.get(2).measure(p, fontSize);
        size.x = Math.max(up.x, down.x);
        size.y = up.y + down.y;
        return size;
    }

    @Override
    Size draw(Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        Size offset = new Size();
        // the narrower of numerator and denominator is shifted to be centered
        float diff =  (children.get(0).size.x - children.get(2).size.x) / 2;
        // A positive diff, where the numerator is wider, shifts the denominator right; a negative
        // diff shifts the numerator right by -diff. For example, widths 40 and 20 give diff 10, so
        // the denominator starts at offsetX + 10.
        Size up = children.get(0).draw(p, fontSize, c, offsetX - (diff > 0.0f ? 0.0f : diff), offsetY);
        Size down = children.get(2).draw(p, fontSize, c, offsetX + (diff < 0.0f ? 0.0f : diff), offsetY + children.get(0).size.y);
        float width = Math.max(up.x, down.x);
        // The bar lies at the bottom edge of the numerator and spans the wider child.
        float y = offsetY + children.get(0).size.y;
        p.setColor(Color.WHITE);
        c.drawLine(offsetX, y, offsetX + width, y, p);
        offset.x = width;
        offset.y = up.y + down.y;
        point = new PointF(offset.x + offsetX, size.y / 2 + offsetY);
        return offset;
    }

    @Override
    public Node change(Node oldNode, Node newNode) {
        // Unlike NodeList.change, a list replacement is stored as one child, which keeps the three
        // slots. oldNode must be a child, since index -1 makes set throw.
        newNode.parent = this;
        Logger.log(this);
        int index = children.indexOf(oldNode);
        Node n = children.set(index, newNode);
        Logger.log(this);
        return n;
    }
}
