/*
 * Represents a power with two children, a base and an exponent. The exponent is scaled to 0.6 of
 * the node's scale and drawn at the top, right of the base. The evaluate form is
 * pow(base,exponent) and the save form is base^(exponent). remove collapses the node when the
 * removed child was empty, and otherwise refills a removed exponent with a selected placeholder.
 * draw uses the sizes that measure stored, so measure must run first.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class NodePower extends NodeList {
    public NodePower(Node left, Node right, float fontScale) {
        super(fontScale);
        add(left);
        add(right);
        // This runs after add because add would overwrite the exponent's scale. setFontScale also
        // rescales the exponent's subtree.
        right.setFontScale(0.6f * fontScale);
        if (left.isList() && ((NodeList) left).size() == 1) {
            removeBrackets((NodeList) left);
        }
        if (right.isList()) {
            removeBrackets((NodeList) right);
        }
        Logger.log("created power node: " + children);
    }

    @Override
    protected NodeType type() {
        return NodeType.POWER;
    }

    @Override
    public Node remove(int i) {
        Node n = super.remove(i);
        // After super.remove, get(0) is the child that remains. Removing an empty exponent
        // therefore collapses the node to its base, and removing an empty base collapses it to the
        // exponent, which is then selected.
        if (n.isText() && ((NodeText) n).isEmpty() || n.isList() && ((NodeList) n).size() == 0) {
            parent.change(this, get(0));
            get(0).select(true);
        } else {
            // Removing a non-empty base adds nothing back, so one child is left and the string
            // forms concatenate.
            if (i == 1) {
                if (!n.isText() || !((NodeText) n).isEmpty()) {
                    select(false);
                    add(new NodeText("%empty%", fontScale * 0.6f).select(true));
                }
            }
        }
        return n;
    }

    @Override
    String toEvaluateString() {
        return size() != 2 ? super.toEvaluateString() :
                "pow(" + get(0).toEvaluateString() + "," + get(1).toEvaluateString() + ")";
    }

    @Override
    String toSaveString() {
        return size() != 2 ? super.toSaveString() :
                get(0).toSaveString() + "^(" + get(1).toSaveString() + ")";
    }


    @Override
    Size measure(Paint p, float fontSize) {
        size = new Size();
        Size down = children.get(0).measure(p, fontSize);
        Size up = children.get(1).measure(p, fontSize);
        // the exponent overlaps the base by two thirds of the font size
        float shift = 2 * fontSize / 3;
        // For example, a 40x30 base and a 15x18 exponent at font size 30 give shift 20 and a size
        // of 55x28.
        size.x = down.x + up.x;
        size.y = up.y + down.y - shift;
        return size;
    }

    @Override
    Size draw(Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        Size offset = new Size();
        float shift = 2 * fontSize / 3;
        // The base gets the full node height, and the exponent is drawn at the same top offset,
        // just right of the base.
        children.get(0).size.y = size.y;
        Size down = children.get(0).draw(p, fontSize, c, offsetX, offsetY);
        Size up = children.get(1).draw(p, fontSize, c, offsetX + children.get(0).size.x, offsetY);
        offset.x = down.x + up.x;
        offset.y = up.y + down.y - shift;
        point = new PointF(offset.x + offsetX, size.y / 2);
        return offset;

    }

    @Override
    public Node change(Node oldNode, Node newNode) {
        // Replaces the child in place, so a list replacement stays one child and the node keeps
        // two slots.
        newNode.parent = this;
        Logger.log(this);
        int index = children.indexOf(oldNode);
            Node n = children.set(index, newNode);
            Logger.log(this);
            return n;
    }
}
