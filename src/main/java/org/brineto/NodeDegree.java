/*
 * Degree node holding a value and the degree symbol, evaluated as toRadians of the value and
 * collapsed back into its parts when edited.
 */
package org.brineto;

public class NodeDegree extends NodeList{
    public NodeDegree(float fontScale) {
        super(fontScale);
    }

    @Override
    protected NodeType type() {
        return NodeType.DEGREE;
    }

    @Override
    String toEvaluateString() {
        return "toRadians("+get(0).toEvaluateString()+")";
    }

    /**
     * Backspace on the symbol replaces the whole node with its selected value and returns false;
     * on the value it returns true.
     */
    @Override
    public boolean onBackspaceChild(Node child) {
        boolean result = true;
        if(child!=get(0)){
            parent.set(parent.indexOf(this), get(0).select(true));
            result=false;
        }
        return result;
    }

    @Override
    public Node remove(int index) {
        parent.set(parent.indexOf(this), new NodeText("%empty%", parent.fontScale).select(true));
        return super.remove(index);
    }
}
