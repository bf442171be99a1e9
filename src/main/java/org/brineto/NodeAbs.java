/*
 * Absolute-value node holding one argument: a list argument goes through removeBrackets first,
 * evaluation and save text wrap it as abs(...), and drawing puts a vertical bar 5 pixels inside
 * each edge with the child drawn between them. Deleting a non-empty list child leaves a fresh
 * selected placeholder. Any other deletion removes the abs node itself from its parent.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class NodeAbs extends NodeList {

    /**
     * 0 means no custom colour, so drawing falls back to colorMath.
     */
    private int customColor = 0;

    public NodeAbs(Node arg, float fontScale) {
        super(fontScale);
        if(arg.isList()){
            removeBrackets((NodeList) arg);
        }
        add(arg);

        Logger.log("created abs node: " + children);
    }

    @Override
    protected NodeType type() {
        return NodeType.ABS;
    }

    /**
     * If the removed child was a non-empty list, the node stays and gets a list holding a selected
     * "%empty%"; otherwise it removes itself, refills an emptied parent with a placeholder and
     * returns itself.
     */
    @Override
    public Node remove(int index) {
        Node n = super.remove(index);
        if (n.isList() && !((NodeList) n).children.isEmpty()) {
            select(false);
            NodeList newNode = new NodeList(fontScale);
            newNode.add(0, new NodeText("%empty%", fontScale*scaleFactor()).select(true));
            add(newNode);
        } else {
            parent.remove(this);
            if (parent.children.isEmpty()) {
                parent.add(0, new NodeText("%empty%", fontScale*scaleFactor()).select(true));
            }
            n = this;
        }
        return n;
    }

    @Override
    String toEvaluateString() {
        return "abs(" + get(0).toEvaluateString() + ")";
    }

    @Override
    String toSaveString() {
        return "abs(" + get(0).toSaveString() + ")";
    }

    @Override
    Size measure(Paint paint, float fontSize) {
        size = new Size();
        Size s = children.get(0).measure(paint, fontSize);
        // Adds 10 to the width, 5 per side for the bars.
        size.x = s.x+10;
        size.y = s.y;
        return size;
    }

    @Override
    Size draw(Paint paint, float fontSize, Canvas canvas, float x, float y) {
        Size s = new Size();
        paint.setColor(selected?colorSelected:(customColor!=0?customColor:colorMath));
        float sw = paint.getStrokeWidth();
        paint.setStrokeWidth(2f);
        canvas.drawLine(x+5, y+5, x+5, y+size.y, paint);
        canvas.drawLine(size.x+x-5, y+5, size.x+x-5, y+size.y, paint);
        paint.setStrokeWidth(sw);
        Size child = children.get(0).draw(paint, fontSize, canvas, x+5, y);
        s.x = child.x+10;
        s.y = child.y;
        point = new PointF(s.x+x,this.size.y/2f+y);

        return s;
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

    @Override
    void setCustomColor(int color) {
        customColor = color;
        super.setCustomColor(color);
    }
}
