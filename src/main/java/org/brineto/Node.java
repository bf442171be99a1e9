/*
 * Base type for an editable expression tree that is drawn on an Android Canvas and turned back
 * into evaluation or save text. Parsing splits a string at brackets and recurses into each
 * bracketed group with a smaller font scale. The text between brackets is cut into operand and
 * operator tokens. findPatterns walks the list nodes and applies every registered NodePattern;
 * each one spots a run of sibling tokens, such as a name followed by a parenthesised group, and
 * swaps it for a specialised node. Patterns register themselves when constructed, so the static
 * initializer fixes the order in which they run.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bordl.utils.CollectionUtils;

abstract class Node {
    final static String TAG = "Node";

    /**
     * Anchor recorded by draw; the subclasses shown set it to the right edge of the drawn area at
     * its vertical centre.
     */
    PointF point;

    /**
     * Colours shared by all nodes; colorSelected takes precedence while a node is selected, as in
     * NodeAbs.draw.
     */
    protected static int color = Color.WHITE;
    protected static int colorMath = Color.parseColor("#CC7833");
    protected static int colorReservedWords = Color.parseColor("#C86254");
    protected static int colorNumbers = Color.parseColor("#629755");
    protected static int colorFunctions = Color.parseColor("#D3B96B");
    protected static int colorVariables = Color.parseColor("#82A3BF");
    protected static int colorSelected = Color.GREEN;
    /**
     * Gives subclasses the shared shrink factor, which they use to size placeholder text one step
     * smaller than themselves.
     */
    protected float scaleFactor(){
        return scaleFactor;
    }

    /**
     * Each bracket nesting level multiplies the font scale by this, so a group inside two
     * parentheses gets 1 × 0.95 × 0.95 = 0.9025.
     */
    private static float scaleFactor = 0.95f;
    float fontScale = 1f;
    /**
     * Null only for a root; getPath stops there, and the power, division and range patterns use it
     * to replace a whole three-node list inside its own parent.
     */
    NodeList parent;
    /**
     * Read by getSelected; select sets it on a whole subtree at once.
     */
    boolean selected;
    /**
     * Cached by measure; the draw methods shown read this.size, so measure has to run before draw.
     */
    Size size;

    
    abstract Size measure(Paint paint, float fontSize);

    abstract Size draw(Paint paint, float fontSize, Canvas canvas, float x, float y);

    /**
     * Evaluation text; special nodes rewrite their contents here, as NodeAbs gives abs(...) and
     * NodeDegree gives toRadians(...).
     */
    abstract String toEvaluateString();

    protected abstract NodeType type();

    public abstract void backspace();

    /**
     * Runs of operator characters, the two-character "..", or a single comma; parseParts cuts
     * these out as their own tokens, so "a+=b" gives "a", "+=", "b", while a lone dot as in "1.5"
     * stays inside the number.
     */
    static final Pattern actions = Pattern.compile("[+\\-*/=><\\^°?:]+|(\\.\\.)|,");

    /**
     * Tests whether a whole token is a plain decimal number; one Matcher is reused and reset on
     * each call.
     */
    static final CollectionUtils.Closure<Boolean, String> numbersMatch = new CollectionUtils.Closure<Boolean, String>() {
        // Accepts "12", "12." and "12.5" but not ".5" or an empty string, because at least one
        // leading digit is required.
        Pattern pattern = Pattern.compile("^[0-9]+\\.?[0-9]*$");
        Matcher matcher = pattern.matcher("");

        public Boolean execute(String s) {
            return matcher.reset(s).matches();
        }
    };

    static final CollectionUtils.Closure<Boolean, String> startsWithNumbersMatch = new CollectionUtils.Closure<Boolean, String>() {
        // Only the start is checked: "3x" and ".5" match, and anything may follow the number or
        // dot.
        Pattern pattern = Pattern.compile("^(?:([0-9]+\\.?[0-9]*)|\\.).*");
        Matcher matcher = pattern.matcher("");

        public Boolean execute(String s) {
            return matcher.reset(s).matches();
        }
    };

    static final CollectionUtils.Closure<Boolean, String> actionsMatch = new CollectionUtils.Closure<Boolean, String>() {
        // A whole token made of operator characters, "..", or a comma, optionally followed by the
        // literal "%empty%" placeholder, e.g. "+%empty%".
        Pattern pattern = Pattern.compile("(" + actions.pattern() + ")(%empty%)?");
        Matcher matcher = pattern.matcher("");

        public Boolean execute(String s) {
            return matcher.reset(s).matches();
        }
    };

    boolean isText() {
        return type() == NodeType.TEXT;
    }

    /**
     * Only LIST, DIVISION and FUNCTION count as lists, so abs, block and degree nodes are not
     * descended into by getSelected, select, findPatterns or NodePattern.check.
     */
    boolean isList() {
        return type() == NodeType.LIST || type() == NodeType.DIVISION || type() == NodeType.FUNCTION;
    }

    /**
     * Depth-first search: returns this node if selected, otherwise the first selected node found
     * in child order, or null when nothing in the subtree is selected.
     */
    Node getSelected() {
        Node n;
        if (selected) {
            n = this;
        } else if (isList()) {
            for (Node child : ((NodeList) this).children()) {
                n = child.getSelected();
                if (n != null) {
                    return n;
                }
            }
            n = null;
        } else {
            n = null;
        }
        return n;
    }

    /**
     * Sets the flag on this node and, for list types, on every descendant; returning this allows
     * chaining such as new NodeText("%empty%", ...).select(true).
     */
    public Node select(boolean select) {
        selected = select;
        if (isList()) {
            for (Node child : ((NodeList) this).children()) {
                child.select(select);
            }
        }
        return this;
    }

    /**
     * Defaults to the evaluation text; NodeBlock and NodeAbs override it so their children are
     * written in save form too.
     */
    String toSaveString() {
        return toEvaluateString();
    }

    /**
     * Example: a node at index 2 of a list that sits at index 0 of the root gives "/2" on the
     * first step and "/0/2" on the second.
     */
    public String getPath() {
        String path;
        if (parent == null) {
            path = "/";
        } else {
            // builds "/i/j/k" from the indexes of each node in its parent, root first
            StringBuilder sb = new StringBuilder();
            for (Node n = this; n.parent != null; n = n.parent) {
                sb.insert(0, n.parent.indexOf(n)).insert(0, '/');
            }
            path = sb.toString();
        }
        return path;
    }

    /**
     * A rewrite rule over sibling nodes; each instance adds itself to the shared list on
     * construction, and find returns true when it has changed the list around position i.
     */
    protected static abstract class NodePattern {
        /**
         * Registration order is the order in which findPatterns applies the patterns.
         */
        static List<NodePattern> patterns = new ArrayList<NodePattern>();

        void check(NodeList root) {
            // Only LIST-type roots are scanned position by position; any other root is only
            // searched for list children to recurse into.
            if (root.type() != type && root.type() == NodeType.LIST) {
                for (int i = 0; i < root.size(); i++) {
                    // A rewrite shifts the indexes, so the scan starts again from the first child
                    // and this pass ends instead of continuing with stale positions.
                    if (find(root, i)) {
                        check(root);
                        return;
                    } else if (root.get(i).isList()) {
                        check((NodeList) root.get(i));
                    }
                }
            } else {
                for (Node child : root.children()) {
                    if (child.isList()) {
                        check((NodeList) child);
                    }
                }
            }
        }

        abstract boolean find(NodeList root, int i);

        /**
         * The node type this pattern builds; a root already of this type is not scanned by check.
         */
        private NodeType type;

        protected NodePattern(NodeType type) {
            patterns.add(this);
            this.type = type;
        }

    }

    /**
     * Top-level parse at full font scale.
     */
    static NodeList parse(String s) {
        return parse(s,1f);
    }

    /**
     * For each list node, every registered pattern runs over it in registration order, and then
     * each child is visited; patterns whose check already recursed may meet the same subtrees
     * again.
     */
    static void findPatterns(Node node) {
        if (node.isList()) {
            NodeList nodeList = (NodeList) node;
            for (NodePattern pattern : NodePattern.patterns) {
                pattern.check(nodeList);
            }
            for (Node child : nodeList.children) {
                findPatterns(child);
            }
        }
    }

    static protected enum NodeType {
        LIST, TEXT, DIVISION, FUNCTION, RANGE, FOR, INDEX, BLOCK, POWER, SQRT, DEGREE, ABS
    }

    /**
     * Wraps the result in a fresh root list at the given scale.
     */
    static NodeList parse(String s, float fontScale) {
        NodeList nodeList = new NodeList(fontScale);
        parse(s, fontScale, nodeList);
        return nodeList;
    }

    /**
     * Fills list in place and returns it. Example "2*(a+b)": "2*" becomes tokens "2" and "*", then
     * a NodeList at scale 0.95 is parsed from "a+b" and given "(" and ")" text nodes at its two
     * ends.
     */
    static NodeList parse(String s, float fontScale, NodeList list) {
        Logger.log("parse: "+s);
        // Exact class test: each top-level line of a block becomes its own parsed list, and this
        // level does no bracket scanning.
        if(list.getClass()==NodeBlock.class){
            for(String str:getLines(s)){
                list.add(parse(str, fontScale));
            }
        }else {
            try {
                int start = 0;
                int pos;
                // Each pass consumes the text before the next opening bracket and the whole
                // bracketed group, then continues after its closing bracket.
                while ((pos = findBracketStart(s, start)) != -1) {
                    list.addAll(parseParts(s.substring(start, pos)));
                    int endPos = findBracketEnd(s, pos + 1);
                    NodeList n = null;
                    // findBracketStart only returns positions of opening brackets, so one of the
                    // three cases always applies.
                    switch (s.charAt(pos)) {
                        case '(':
                            n = new NodeList(fontScale*scaleFactor);
                            break;
                        case '{':
                            n = new NodeBlock(fontScale*scaleFactor);
                            break;
                        case '[':
                            // Index brackets shrink their own node to 0.7 of the scale, while
                            // their contents are still parsed at fontScale × scaleFactor below.
                            n = new NodeIndex(fontScale*0.7f);
                            break;
                    }
                    n = parse(s.substring(pos + 1, endPos), fontScale*scaleFactor, n);
                    // Only parentheses stay visible as text nodes; braces and square brackets are
                    // represented by the node type alone.
                    if (s.charAt(pos) == '(') {
                        n.add(0, new NodeText("(", fontScale, true));
                        n.add(new NodeText(")", fontScale, false));
                    }
                    // An empty index such as "a[]" stays plain text "[]" rather than an empty
                    // index node.
                    if (n.type() == NodeType.INDEX && n.children.isEmpty()) {
                        list.add(new NodeText("[]", fontScale*scaleFactor));
                    } else {
                        list.add(n);
                    }
                    start = endPos + 1;
                }
                if (start != s.length()) {
                    list.addAll(parseParts(s.substring(start)));
                }
            } catch (Exception e) {
                Logger.log(TAG, "can't parse " + s, e);
                // Partial results are discarded and the raw text is kept as one token, so
                // unparsable input is still shown and saved unchanged.
                list.children.clear();
                list.add(new NodeText(s, fontScale));
            }
        }
        return list;
    }

    // splits on newlines that are not inside curly brackets
    private static List<String> getLines(String str){
        // Lines are trimmed and blank ones dropped, while braces are kept: "a=1\n{b\nc}\n\n" gives
        // "a=1" and "{b\nc}".
        StringBuilder sb = new StringBuilder();
        List<String> list = new ArrayList<String>();
        int depth = 0;
        for(int i=0;i<str.length();i++){
            char c = str.charAt(i);
            switch(c){
                case '{':
                    depth++;
                    sb.append('{');
                    break;
                case '}':
                    // Extra closing braces make depth negative, and from then on newlines are kept
                    // inside the current line rather than splitting it.
                    depth--;
                    sb.append('}');
                    break;
                case '\n':
                    if(depth==0){
                        String line = sb.toString().trim();
                        if(line.length()>0){
                            list.add(line);
                        }
                        sb.setLength(0);
                    }else{
                        sb.append('\n');
                    }
                    break;
                default:
                    sb.append(c);
            }
        }
        if(sb.length()>0){
            String line = sb.toString().trim();
            if(line.length()>0){
                list.add(line);
            }
        }
        return list;
    }
    
    /**
     * Example "x+=10" gives "x", "+=", "10"; an empty string gives an empty list.
     */
    private static List<Node> parseParts(String s) {
        List<Node> parts = new ArrayList<Node>();
        Matcher matcher = actions.matcher(s);
        int offsetStart = 0;
        while (matcher.find()) {
            // No empty text token is made when an operator starts the string or follows another
            // match directly.
            if (offsetStart != matcher.start()) {
                parts.add(new NodeText(s.substring(offsetStart, matcher.start())));
            }
            parts.add(new NodeText(matcher.group()));
            offsetStart = matcher.end();
        }
        if (offsetStart != s.length()) {
            parts.add(new NodeText(s.substring(offsetStart)));
        }
        return parts;
    }

    private static Pattern brackets = Pattern.compile("[\\(\\)\\{\\}\\[\\]]");

    /**
     * start is the index just after an opening bracket and depth begins at 1; returns the index of
     * the matching closing bracket, or -1 if the text ends first. For "(a(b))" with start 1, depth
     * goes 2, 1, 0 and the result is 5.
     */
    private static int findBracketEnd(String s, int start) {
        Matcher matcher = brackets.matcher(s);
        int brackets = 1;
        // Bracket kinds are counted together, so "(a]" counts as balanced.
        while (brackets > 0 && matcher.find(start)) {
            if (matcher.group().equals("(") || matcher.group().equals("{") || matcher.group().equals("[")) {
                brackets++;
            } else if (matcher.group().equals(")") || matcher.group().equals("}") || matcher.group().equals("]")) {
                brackets--;
            }
            start = matcher.end();
        }
        if (brackets == 0) {
            return start - 1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the position of the next bracket if it opens a group, -1 if there is none, and
     * throws when the next bracket is a closing one.
     */
    private static int findBracketStart(String s, int fromIndex) {
        int pos = -1;
        Matcher matcher = brackets.matcher(s);
        if (matcher.find(fromIndex)) {
            if (matcher.group().equals("(") || matcher.group().equals("{") || matcher.group().equals("[")) {
                pos = matcher.start();
            } else {
                throw new IllegalArgumentException("closing brackets without openning one! " + s);
            }
        }
        return pos;
    }

    public void setFontScale(float fontScale){
        this.fontScale = fontScale;
    }

    abstract void setCustomColor(int color);

    static {
        new NodePattern(NodeType.SQRT) {
            @Override
            boolean find(NodeList root, int i) {
                boolean reparse;
                // Text "sqrt" followed directly by a LIST-type node, i.e. a parenthesised group,
                // becomes one NodeSqrt one scale step smaller.
                if (root.get(i).isText() && i + 1 < root.size() && root.get(i + 1).type() == NodeType.LIST
                        && root.get(i).toEvaluateString().equals("sqrt")) {
                    NodeSqrt n = new NodeSqrt(root.get(i + 1), root.fontScale*scaleFactor);
                    // Both removals use index i because the second node shifts down after the
                    // first is removed.
                    root.remove(i);
                    root.remove(i);
                    root.add(i, n);
                    reparse = true;
                } else {
                    reparse = false;
                }
                return reparse;
            }

            ;
        };

        new NodePattern(NodeType.ABS) {
            @Override
            boolean find(NodeList root, int i) {
                boolean reparse;
                // Same shape as the sqrt rule, building a NodeAbs from "abs" and the group after
                // it.
                if (root.get(i).isText() && i+1<root.size() && root.get(i+1).type()==NodeType.LIST &&
                        root.get(i).toEvaluateString().equals("abs")){
                    NodeAbs n = new NodeAbs(root.get(i+1), root.fontScale*scaleFactor);
                    root.remove(i);
                    root.remove(i);
                    root.add(i, n);
                    reparse = true;
                }else{
                    reparse = false;
                }
                return reparse;
            };


        };

        new NodePattern(NodeType.FUNCTION) {
            // A name starting with a letter and followed by letters or digits, such as "f" or
            // "g2".
            Pattern p = Pattern.compile("[a-zA-Z]+[a-zA-Z\\d]*");
            @Override
            boolean find(NodeList root, int i) {
                boolean reparse;
                if (root.get(i).isText() && i + 1 < root.size() && root.get(i + 1).type() == NodeType.LIST
                        && root.get(i).toEvaluateString().matches(p.pattern())) {
                    NodeFunction function = new NodeFunction((NodeText) root.get(i), (NodeList) root.get(i + 1), root.fontScale*scaleFactor);
                    root.remove(i);
                    root.remove(i);
                    root.add(i, function);
                    // With "=" and at least one more node after the call, everything after "=" is
                    // gathered into one list: f, (x), =, x, *, 2 becomes function, =, [x, *, 2].
                    if (i + 1 + 1 < root.size() && root.get(i + 1).isText() && ((NodeText) root.get(i + 1)).text().equals("=")) {
                        // everything after "=" goes into one list
                        i += 2;
                        NodeList n = new NodeList(root.fontScale*scaleFactor);
                        while (i < root.size()) {
                            n.add(root.remove(i));
                        }
                        root.add(n);
                    } else if (i + 1 + 1 == root.size() && root.get(i + 1).isText() && ((NodeText) root.get(i + 1)).text().equals("=")) {
                        root.get(i + 1).select(false);
                        ((NodeFunction) root.get(i)).add(root.remove(i + 1));
                        NodeList n = new NodeList(root.fontScale*scaleFactor);
                        n.add(new NodeText("%empty%", n.fontScale*scaleFactor).select(true));
                        ((NodeFunction) root.get(i)).add(n);
                    }
                    reparse = true;
                }
                else {
                    reparse = false;
                }
                return reparse;
            }
        };

        new NodePattern(NodeType.POWER) {
            @Override
            boolean find(NodeList parent, int i) {
                // Needs "^" with an operand on both sides; example [a, ^, 2, +, 1] at i = 1
                // becomes [power(a, 2), +, 1].
                if (parent.get(i).isText() && i > 0 && i < parent.size() - 1
                        && parent.get(i).toEvaluateString().equals("^")) {
                    NodePower list;
                    // When the list holds exactly base, "^", exponent and has a parent, the whole
                    // list is replaced in that parent by the power node; if the parent no longer
                    // contains the list, nothing changes.
                    if (parent.size() == 3 && parent.parent != null) {
                        int index = parent.parent.indexOf(parent);
                        if (index == -1) {
                            return false;
                        }
                        list = new NodePower(parent.get(i - 1), parent.get(i + 1), parent.fontScale*scaleFactor);
                        parent.parent.set(index, list);
                    } else {
                        NodePower nodePower = new NodePower(parent.get(i - 1), parent.get(i + 1), parent.fontScale*scaleFactor);
                        parent.remove(i - 1);
                        parent.remove(i - 1);
                        parent.remove(i - 1);
                        parent.add(i - 1, nodePower);
                    }
                    return true;
                }
                return false;
            }
        };

        new NodePattern(NodeType.DIVISION) {
            @Override
            boolean find(NodeList parent, int i) {
                // Same structure as the power rule, but the "/" node itself is also handed to
                // NodeDivision.
                if (parent.get(i).isText() && i > 0 && i < parent.size() - 1
                        && parent.get(i).toEvaluateString().equals("/")) {
                    NodeDivision list;
                    if (parent.size() == 3 && parent.parent != null) {
                        int index = parent.parent.indexOf(parent);
                        if (index == -1) {
                            return false;
                        }
                        list = new NodeDivision(parent.get(i - 1), parent.get(i), parent.get(i + 1), parent.fontScale*scaleFactor);
                        parent.parent.set(index, list);
                    } else {
                        NodeDivision nodeDivision = new NodeDivision(parent.get(i - 1), parent.get(i), parent.get(i + 1), parent.fontScale*scaleFactor);
                        parent.remove(i - 1);
                        parent.remove(i - 1);
                        parent.remove(i - 1);
                        parent.add(i - 1, nodeDivision);
                    }
                    return true;
                }
                return false;
            }
        };

        new NodePattern(NodeType.DEGREE){

            @Override
            boolean find(NodeList root, int i) {
                Node node = root.get(i);
                // Matches the degree symbol text from ButtonText.degree.out after either a list or
                // an integer text; decimals such as "30.5" don't match "[0-9]+", and a root that
                // is already a degree node is left alone.
                boolean find = i > 0 && node.isText() && root.type() != NodeType.DEGREE && node.toString().equals(ButtonText.degree.out) &&
                        (root.get(i - 1).isList() || root.get(i - 1).isText() && root.get(i - 1).toString().matches("[0-9]+"));
                if(find){
                    NodeDegree nodeDegree = new NodeDegree(root.fontScale);
                    // Removing the value shifts the symbol down to i - 1, so set at i - 1 puts the
                    // degree node where the pair was: [30, °, +, x] becomes [degree(30, °), +, x].
                    nodeDegree.add(root.remove(i - 1));
                    nodeDegree.add(node);
                    root.set(i - 1, nodeDegree);
                    return true;
                }else{
                    return false;
                }
            }
        };

        new NodePattern(NodeType.FOR){

            @Override
            boolean find(NodeList root, int i) {
                Logger.log(root.children());
                // Six siblings in a row are required: "for", a list, "in", a list, a
                // whitespace-only text and a block; e.g. "for(i)in(n) {...}", where the single
                // space between ")" and "{" becomes the whitespace token.
                boolean r = root.get(i).isText() && root.get(i).toEvaluateString().trim().equals("for") && i+1<root.size() && root.get(i+1).isList() &&
                    i+2<root.size() && root.get(i+2).isText() && root.get(i+2).toEvaluateString().trim().equals("in") && i+3<root.size() && root.get(i+3).isList() && 
                        i+4<root.size() && root.get(i+4).isText() && root.get(i+4).toEvaluateString().trim().length()==0 &&
                        i+5<root.size() && root.get(i+5).type()==NodeType.BLOCK;
                if(r){
                    NodeFor nodeFor = new NodeFor((NodeList)root.get(i+1),(NodeList)root.get(i+3), (NodeList)root.get(i+5), root.fontScale*scaleFactor);
                    // Six removals at the same index take out the whole run before the single for
                    // node goes in.
                    root.remove(i);
                    root.remove(i);
                    root.remove(i);
                    root.remove(i);
                    root.remove(i);
                    root.remove(i);
                    root.add(i, nodeFor);
                    return true;
                }else{
                    return false;
                }
            }
        };

        new NodePattern(NodeType.RANGE){

            @Override
            boolean find(NodeList root, int i) {
                // Same shape as the power and division rules for "..", e.g. [1, .., 3] with a
                // parent is replaced in that parent by one range node.
                if (root.get(i).isText() && i > 0 && i < root.size() - 1
                        && root.get(i).toEvaluateString().equals("..")) {
                    NodeRange list;
                    list = new NodeRange(root.get(i - 1), root.get(i), root.get(i + 1), root.fontScale*scaleFactor);
                    if (root.size() == 3 && root.parent != null) {
                        root.parent.set(root.parent.indexOf(root), list);
                    } else {
                        root.remove(i - 1);
                        root.remove(i - 1);
                        root.remove(i - 1);
                        root.add(i - 1, list);
                    }
                    return true;
                }
                return false;
            }
        };
    }
}
