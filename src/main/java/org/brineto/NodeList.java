/*
 * Base container of the expression tree. Adding a child sets its parent, and its font scale
 * becomes this scale times scaleFactor. measure, draw and both string forms work by concatenating
 * the children. Subclasses override type, scaleFactor and layout, and they edit the tree through
 * removeBrackets, remove and change. measure writes a size into every child and draw reads those
 * sizes, so measure must run before draw. Backspace keeps a root list non-empty by inserting a
 * selected empty placeholder.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NodeList extends Node {
    protected List<Node> children;

    public NodeList(float fontScale) {
        children = new ArrayList<>();
        this.fontScale = fontScale;
    }

    /**
     * Each add overwrites the child's fontScale, so any scale set earlier is lost. Unlike
     * setFontScale, it does not rescale the child's own children.
     */
    public void add(Node n) {
        n.parent = this;
        children.add(n);
        n.fontScale = fontScale * scaleFactor();
    }

    public void add(int i, Node n) {
        n.parent = this;
        children.add(i, n);
        n.fontScale = fontScale * scaleFactor();
    }

    public void addAll(Collection<Node> c) {
        for (Node n : c) {
            n.parent = this;
            children.add(n);
            n.fontScale = fontScale * scaleFactor();
        }
    }

    public int indexOf(Node n) {
        return children.indexOf(n);
    }

    protected void removeBrackets(NodeList nodeList) {
        // Calls the list's own remove, so subclass overrides run. For example, ( a + b ) loses its
        // first and last child, while a two-child list is left unchanged.
        if (nodeList.size() > 2 && nodeList.get(0).toEvaluateString().equals("(")) {
            nodeList.remove(0);
            nodeList.remove(nodeList.size() - 1);
        }
    }

    @Override
    public void setFontScale(float fontScale) {
        // Unlike add, this rescales the whole subtree recursively.
        this.fontScale = fontScale;
        for (Node n: children) {
            n.setFontScale(fontScale * scaleFactor());
        }
    }

    /**
     * Subclasses override this to repair their shape; the base version only removes the child and
     * returns it.
     */
    public Node remove(int i) {
        return children.remove(i);
    }

    public void remove(Node n) {
        // A node that is not a child gives index -1, and remove then throws.
        remove(indexOf(n));
    }

    public Node change(Node oldNode, Node newNode) {
        newNode.parent = this;
        int index = children.indexOf(oldNode);
        Node n = null;
        // If oldNode is absent, newNode is appended and null is returned.
        if (index != -1) {
            if (newNode.isList()) {
                // a list replacement is spliced in place of the old node
                n = children.remove(index);
                // The spliced children take this list as parent and this list's scale. For
                // example, replacing b in [a b c] with the list [x y] gives [a x y c].
                for (Node ch : ((NodeList) newNode).children) {
                    ch.parent = this;
                    ch.fontScale = fontScale * scaleFactor();
                }
                children.addAll(index, ((NodeList) newNode).children);
            } else {
                n = children.set(index, newNode);
            }
        } else {
            children.add(newNode);
        }
        return n;
    }

    public Node last() {
        // Throws on an empty list.
        return children.get(children.size() - 1);
    }

    public Node get(int i) {
        return children.get(i);
    }

    public int size() {
        return children.size();
    }

    @Override
    boolean isText() {
        return false;
    }

    @Override
    boolean isList() {
        return true;
    }

    @Override
    Size draw(Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        Size offset = new Size();
        float height = 0.0f;
        for (Node n : children) {
            if (n.size != null)
                height += n.size.y;
        }
        for (int i = 0; i < children.size(); i++) {
            // Every child is stretched to this list's measured height, so all children share one
            // row. They are laid out left to right from offsetX.
            if (children.get(i).size.y != size.y) {
                children.get(i).size.y = size.y;
            }
            offset.append(children.get(i).draw(p, fontSize, c, offsetX + offset.x, offsetY));
        }
        point = new PointF(offset.x + offsetX,size.y / 2 + offsetY);
        return offset;
    }

    @Override
    Size measure(Paint p, float fontSize) {
        size = new Size();
        // Widths add up and the height is the tallest child. For example, children of 10x20 and
        // 15x30 give 25x30, and the second loop then sets both child heights to 30.
        for (Node child : children) {
            Size s = child.measure(p, fontSize);
            size.x += s.x;
            size.y = Math.max(s.y, size.y);
        }
         for (Node child : children) {
            child.size.y = size.y;
        }
        return size;
    }

    @Override
    String toEvaluateString() {
        StringBuilder sb = new StringBuilder();
        for (Node n : children) {
            sb.append(n.toEvaluateString());
        }
        return sb.toString();
    }

    @Override void setCustomColor(int customColor) {
        for (Node n: children) {
            n.setCustomColor(customColor);
        }
    }

    @Override
    String toSaveString() {
        StringBuilder sb = new StringBuilder();
        for (Node n : children) {
            sb.append(n.toSaveString());
        }
        return sb.toString();
    }

    @Override
    public void backspace() {
        // A nested list removes itself from its parent and selects the previous sibling, if there
        // is one. A root parent left empty gets a selected placeholder.
        if (parent != null) {
            int i = parent.indexOf(this);
            if (i > 0) {
                parent.get(i - 1).select(true);
            }
            parent.remove(i);
            if (parent.parent == null && parent.size() == 0) {
                  parent.add(new NodeText("%empty%", parent.fontScale).select(true));
            }
        } else {
            // A root list clears itself and keeps a single selected placeholder.
            children.clear();
            add(new NodeText("%empty%", fontScale).select(true));
        }
    }

    @Override
    protected NodeType type() {
        return NodeType.LIST;
    }

    @Override
    public String toString() {
        String s = type() + ": (";
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                s += " ";
            }
            s += children.get(i);
        }
        return s + ")";
    }

    public List<Node> children() {
        return children;
    }

    public void trim() {
        for (Node ch: children) {
            if (ch.isList())
                ((NodeList) ch).trim();
        }
        // Runs depth first. A plain LIST whose only child is also a plain LIST is replaced in its
        // parent by that child, which removes one level of nesting. Subclasses report other types,
        // so they are never collapsed.
        if (children.size() == 1 && parent != null && type() == NodeType.LIST
                && children.get(0).type() == NodeType.LIST) {
            int i = parent.indexOf(this);
            parent.set(i, children.get(0));
        }
    }

	public Node getEmptyOrLast() {
		// Searches depth first, in child order, for the first empty placeholder. If there is none,
		// it returns this list's own last child, not a deeper one.
		for (Node ch : children) {
			if (ch.isText() && ((NodeText) ch).isEmpty()) {
				return ch;
			} else if (ch.isList()) {
				ch = ((NodeList) ch).getEmptyOrLast();
                if (ch.isText() && ((NodeText) ch).isEmpty()) {
                    return ch;
                }
			}
		}
		return last();
	}

	public void set(int i, Node n) {
        // Unlike add, set leaves the node's fontScale unchanged.
        n.parent = this;
        children.set(i, n);
	}

    public boolean onBackspaceChild(Node selected) {
        // The base version returns true for every child; overrides can decide per child.
        return true;
    }
}
