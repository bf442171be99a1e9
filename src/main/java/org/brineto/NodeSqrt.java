/*
 * Represents a square root with one argument child, drawn as a radical sign of three strokes
 * followed by the argument. The sign adds 20 to the argument's width and 5 to its height, and draw
 * depends on the sizes that measure set. remove either refills the argument with a placeholder
 * list or deletes the whole root from its parent. A custom colour is kept for the sign and also
 * passed down to the children.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class NodeSqrt extends NodeList {
    /**
     * Zero means no custom colour, so the sign falls back to colorMath.
     */
    private int customColor = 0;

    public NodeSqrt(Node args, float fontScale) {
        super(fontScale);
        if (args.isList()) {
            removeBrackets((NodeList) args);
        }
        // The scale is reduced before add, so the argument ends up at fontScale times scaleFactor
        // squared.
        this.fontScale = fontScale * scaleFactor();
        add(args);
        Logger.log("created sqrt node: " + children);
    }

    @Override
    protected NodeType type() {
        return NodeType.SQRT;
    }

    @Override
    public Node remove(int i) {
        Node n = super.remove(i);
        // Removing a non-empty list argument puts in a new list holding a selected placeholder.
        // Removing anything else, including a text argument, detaches the whole root and returns
        // this node.
        if (n.isList() && !((NodeList) n).children.isEmpty()) {
            select(false);
            NodeList l = new NodeList(fontScale);
            l.add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
            add(l);
        } else {
            parent.remove(this);
            // Keeps the parent non-empty with a selected placeholder.
            if (parent.children.isEmpty()) {
                parent.add(0, new NodeText("%empty%", fontScale * scaleFactor()).select(true));
            }
            n = this;
        }
        return n;
    }

    @Override
    String toEvaluateString() {
        StringBuilder sb = new StringBuilder("sqrt(");
        sb.append(get(0).toEvaluateString());
        sb.append(")");
        return sb.toString();
    }

    @Override
    String toSaveString() {
        StringBuilder sb = new StringBuilder("sqrt(");
        sb.append(get(0).toSaveString());
        sb.append(")");
        return sb.toString();
    }


    @Override
    Size measure(Paint p, float fontSize) {
        size = new Size();
        Size child = children.get(0).measure(p, fontSize);
        // For example, a 40x30 argument gives 60x35: 20 for the sign and 5 for the bar above.
        size.x = child.x + 20;
        size.y = child.y + 5;
        return size;
    }


    @Override
    Size draw(Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        Size offset = new Size();
        p.setColor(selected ? colorSelected : (customColor != 0 ? customColor : colorMath));
        float width = p.getStrokeWidth();
        // The old stroke width is restored afterwards so that later drawing is unaffected.
        p.setStrokeWidth(2);
        // radical sign: short tick, rising stroke, then the bar over the argument
        c.drawLine(offsetX, offsetY + size.y / 2, offsetX + 10, offsetY + size.y, p);
        c.drawLine(offsetX + 10, offsetY + size.y, offsetX + 20, offsetY + 5, p);
        c.drawLine(offsetX + 20, offsetY + 5, offsetX + size.x, offsetY + 5, p);
        p.setStrokeWidth(width);
        Node child = children.get(0);
        float y = 5;
        // The argument sits below the bar and is centred in the remaining height. For example,
        // size.y 35 and child height 20 give y = 5 + 5 = 10.
        y += child.size.y != size.y - 5 ? (size.y - 5 - child.size.y) / 2 : 0;
        child.draw(p, fontSize, c, offsetX + 20, offsetY + y);
        offset.x = size.x;
        offset.y = size.y;
        point = new PointF(offset.x + offsetX, size.y / 2);
        return offset;
    }

    @Override
    public Node change(Node oldNode, Node newNode) {
        newNode.parent = this;
        Logger.log(this);
        int index = children.indexOf(oldNode);
        Node n = children.set(index, newNode);
        Logger.log(this);
        return n;
    }

    @Override void setCustomColor(int customColor) {
        // Kept for the radical sign and also forwarded to every child.
        this.customColor = customColor;
        super.setCustomColor(customColor);
    }

}
