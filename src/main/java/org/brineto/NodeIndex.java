/*
 * Holds a subscript list in square brackets, scaled to 0.7 of its parent's scale. Both string
 * forms add [ and ] around the children, and draw lowers the contents by half their measured
 * height, for example by 15 for height 30.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;

public class NodeIndex extends NodeList {
    public NodeIndex(float fontScale) {
        super(fontScale);
    }

    @Override
    protected float scaleFactor() {
        return 0.7f;
    }

    @Override
    protected NodeType type() {
        return NodeType.INDEX;
    }

    @Override
    String toEvaluateString() {
        StringBuilder sb = new StringBuilder("[");
        for (Node n: children) {
            sb.append(n.toEvaluateString());
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    String toSaveString() {
        return "[" + super.toSaveString() + "]";
    }

    @Override
    Size draw(Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        return super.draw(p, fontSize, c, offsetX, offsetY + size.y / 2);
    }
}
