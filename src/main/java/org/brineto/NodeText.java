/*
 * Leaf node holding one string, where the value %empty% marks an empty placeholder that is shown
 * as a filled square. It measures and draws its text at fontScale times the font size. Its colour
 * comes from selection, then a custom colour, then its position in a function node, then the shape
 * of its text. Backspace trims one character, or removes the node and passes the key press to the
 * previous sibling or to the parent. Texts built as not selectable never set point.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

public class NodeText extends Node {
    private String value;
    private boolean selectable = true;
    /**
     * Shared by all instances: indexes 0 and 2 are added to the height and 1 and 3 to the width,
     * and draw shifts the text by index 3 horizontally and by index 0 vertically.
     */
    static int[] offsets = {0, 2, 0, 2};
    private int customColor = 0;

    public NodeText(String value) {
        this.value = value;
    }

    public NodeText(String value, float fontScale) {
        this.value = value;
        this.fontScale = fontScale;
    }

    public NodeText(String value, float fontScale, boolean selectable) {
        this.value = value;
        this.fontScale = fontScale;
        this.selectable = selectable;
    }

    public NodeText(String value, float fontScale, boolean selectable, int color) {
        this(value, fontScale, selectable);
        customColor = color;
    }

    @Override boolean isText() {
        return true;
    }

    @Override boolean isList() {
        return false;
    }

    @Override public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    @Override
    Size draw(Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        p.setColor(color());
        p.setTextSize(fontScale * fontSize);
        String text = view();
        // The baseline is the vertical middle plus half the text size, less 3. For example, height
        // 32 and text size 30 put it at offsetY + 28.
        c.drawText(text, offsets[3] + offsetX, offsets[0] + offsetY + (size.y + fontScale * fontSize) / 2 - 3, p);
        if (selectable)
            point = new PointF(size.x + offsetX,size.y / 2 + offsetY);
        return size;
    }

    @Override
    Size measure(Paint p, float fontSize) {
        p.setTextSize(fontScale * fontSize);
        String text = view();
        // The height uses the unscaled font size, not the scaled one. For example, fontSize 30
        // gives height 30, and the width is the text width plus 4.
        size = new Size(p.measureText(text), fontSize);
        size.y += offsets[0] + offsets[2];
        size.x += offsets[1] + offsets[3];
        return size;
    }

    // empty placeholders are shown as a square, multiplication as a times sign
    private String view() {
        if (isEmpty()) {
            return "■";
        }
        if ("*".equals(value)) {
            return "×";
        }
        return value;
    }

    private int color() {
        // Order of precedence: selection, then custom colour, then first child of a FUNCTION
        // parent. After that, operator characters such as + or = get colorMath, 12 or 3.5 get
        // colorNumbers, names like x1 get colorVariables, and anything else gets the base color.
        return selected
                ? colorSelected
                : (customColor != 0
                ? customColor
                : (parent != null && parent.type() == NodeType.FUNCTION && parent.indexOf(this) == 0
                ? colorFunctions
                : (value.matches("[-+*<>=,\\.]+")
                ? colorMath
                : (value.matches("\\d+(\\.\\d*)?")
                ? colorNumbers
                : (value.matches("[a-zA-Z_]+([\\w]*)?")
                ? colorVariables : color)))));
    }

    @Override
    String toEvaluateString() {
        return value;
    }

    @Override public void backspace() {
        Logger.log("backspace: " + value + "\tparent: " + parent);
        if (!isEmpty()) {
            // Deleting "(" also removes the parent's last child when that child is ")", so a pair
            // of brackets goes together.
            if ("(".equals(value) && parent.last().toEvaluateString().equals(")")) {
                parent.remove(parent.size() - 1);
            }
            value = value.substring(0, value.length() - 1);
        } else {
            // A placeholder is removed unless it is the only child of a root list. The previous
            // sibling is then selected and also gets a backspace, so one press deletes the
            // placeholder and a character before it.
            int i = parent.indexOf(this);
            if (parent.size() > 1 || parent.parent != null) {
                parent.remove(i);
                if (i > 0) {
                    parent.get(i - 1).selected = true;
                    parent.get(i - 1).backspace();
                } else if (parent.size() == 0) {
                    parent.backspace();
                }
            }
        }
        // Text that has just become empty turns back into a placeholder when it is alone in a root
        // list or first in its list. Otherwise it is removed and the previous sibling is selected.
        if (value.length() == 0) {
            if (parent.parent == null && parent.size() <= 1) {
                this.value = "%empty%";
            } else {
                int i = parent.indexOf(this);
                if (i > 0) {
                    parent.get(i - 1).select(true);
                    parent.remove(i);
                    if (parent.size() == 0) {
                        parent.backspace();
                    }
                } else {
                    this.value = "%empty%";
                }
            }
        }
    }

    @Override
    protected NodeType type() {
        return NodeType.TEXT;
    }

    @Override
    public String toString() {
        return value;
    }

    public String text() {
        return value;
    }

    public String concat(String s) {
        // Appending to a placeholder replaces it: concat("5") gives 5 on a placeholder and 125 on
        // 12.
        return !isEmpty() ? value + s: s;
    }

    public void text(String text) {
        this.value = text;
    }

    public boolean isEmpty() {
        return value.equals("%empty%");
    }
}
