/*
 * A custom Android View that holds one expression as a tree of nodes rooted at sn, draws it, and
 * lets the user pick a node by tapping and edit it through append, backspace and appendNewLine.
 * Each edit parses new text with Node.parse, splices the result into the tree, runs
 * Node.findPatterns and trims the root's child lists. It then calls solver.checkAndSolve, so
 * setSolver must come before any edit. draw lays out the tree, places the answer, adjusts the
 * height and paints any plot bitmap below the expression. toJson and fromJson round-trip the
 * expression, the selected path and the plot view, and the saved plot view is held until the next
 * plot call applies it.
 */
package org.brineto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bordl.json.JsonObject;
import org.bordl.utils.Range;
import org.bordl.utils.evaluation.EvalUtils;
import org.bordl.utils.evaluation.UserFunction;

public class Editor extends View {
    public static final String TAG = "Editor";

    private WorkspaceFragment workspace;
    private NodeList sn;
    private Node prevSelcted;
    private Node lastSelcted;
    private PlotterBundle plotterBundle;
    /**
     * Source text that is parsed into sn whenever sn is still null; "%empty%" stands for an empty
     * expression, and setExpression also maps "" and "()" to it.
     */
    private String value = "%empty%";
    private int defaultHeight = 90;
    /**
     * Height of the expression area alone; onMeasure adds the graph bitmap's height. It starts at
     * 90 and is not updated by init, so draw brings it into line with the new defaultHeight.
     */
    private int height = defaultHeight;
    /**
     * -1 means unset; onMeasure takes the width from the first spec that gives a positive size and
     * keeps it afterwards.
     */
    private int width = -1;
    private String answer;
    private boolean isSelected = false;
    private int fontSize = 45;
    private Bitmap graph;
    private boolean error = false;

    /**
     * Position of the last ACTION_DOWN; an ACTION_UP within 10 px of it on both axes counts as a
     * tap.
     */
    private float touchX = -1;
    private float touchY = -1;

    private View.OnClickListener onTopEdgeClickListener;
    private View.OnClickListener onBottomEdgeClickListener;
    /**
     * Plot view read by fromJson; the next plot call applies it once and then clears it.
     */
    private JsonObject savedPlotterBundle;
    private BrineTo.Solver solver;


    /**
     * Deselecting also clears the node selection on the root, so this needs sn to be non-null when
     * selected is false.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
        if (!selected) {
            sn.select(false);
        }
        invalidate();
    }

    public boolean selected() {
        return isSelected;
    }

    public void setWorkspace(WorkspaceFragment workspace) {
        this.workspace = workspace;
    }

    public void setSolver(BrineTo.Solver solver) {
        this.solver = solver;
    }
    public void setOnTopEdgeClickListener(View.OnClickListener l) {
        this.onTopEdgeClickListener = l;
    }
    public void setOnBottomEdgeClickListener(View.OnClickListener l) {
        this.onBottomEdgeClickListener = l;
    }

    public void prepareModel(Map<String, Object> model, Map<String, UserFunction> functions) {
        solver.prepareModel(model, functions, this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.log(TAG + ".onTouchEvent", event.toString());
        // Only short taps act. The checks run in order: a strip 20 px high at the top edge, then
        // one at the bottom edge, then the graph area below height, then node selection.
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - touchX) < 10 && Math.abs(event.getY() - touchY) < 10) {
            if (onTopEdgeClickListener != null && event.getY() < 20) {
                onTopEdgeClickListener.onClick(this);
                return false;
            }
            if (onBottomEdgeClickListener != null && getHeight() - event.getY() < 20) {
                onBottomEdgeClickListener.onClick(this);
                return false;
            }
            if (event.getY() > height && graph != null) {
                BrineTo.openPlotter(this);
                return false;
            }
            workspace.selectEditor(this);
            if (sn != null) {
                long time = System.currentTimeMillis();
                // A second tap within 400 ms reselects prevSelcted, the node chosen before the
                // latest selection, and then moves up one level.
                if (prevSelcted != null && prevSelcted.parent != null && time - lastClick < 400) {//double click event detected -> select parent node
                    select(prevSelcted);
                    selectParent();
                } else {
                    // Picks the text leaf nearest the tap and keeps its anchor point.
                    Node n = nearest(sn, event.getX(), event.getY());
                    select(n);
                    point = n.point;
                    invalidate();
                }
                // Updated on every tap that reaches the tree, so the 400 ms window is always
                // measured from the previous tap.
                lastClick = time;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            return true;
        }
        return true;
    }

    /**
     * Clears the whole tree's selection before marking n, and shifts the history so prevSelcted
     * holds the former lastSelcted; a null n changes nothing.
     */
    public void select(Node n) {
        if (n != null) {
            sn.select(false);
            n.select(true);
            prevSelcted = lastSelcted;
            lastSelcted = n;
        }
    }

    /**
     * The path is a list of child indices separated by slashes, starting at the root; for example
     * "/0/2" selects child 2 of child 0, and the empty segment from the leading slash is skipped.
     * If a step lands on a non-list node or an index past the end, nothing is selected. A
     * non-numeric segment makes Integer.valueOf throw.
     */
    public void select(String selectedPath) {
        if (selectedPath.equals("/")) {
            select(sn);
        } else {
            String[] path = selectedPath.split("/");
            Logger.log(selectedPath);
            Logger.log(Arrays.toString(path));
            Node current = sn;
            for (String aPath : path) {
                if (aPath.length() == 0) {
                    continue;
                }
                Logger.log("current: " + current);
                int index = Integer.valueOf(aPath);
                if (!current.isList() || index >= ((NodeList) current).size()) {
                    Logger.log("can't select =(");
                    return;
                }
                current = ((NodeList) current).get(index);
            }
            select(current);
        }
    }

    private PointF point;

    private long lastClick;

    /**
     * Returns the text leaf with the smallest squared distance to (x, y), recursing through lists
     * and skipping children whose point is null. For a tap at (10,10), a leaf at (13,14) scores
     * 9+16=25 and beats one at (10,20), which scores 100. A tie keeps the leaf found first,
     * because the comparison is strict.
     */
    private Node nearest(Node node, float x, float y) {
        if (node.isText()) {
            if (node.point == null) {
                node = null;
            }
        } else {
            NodeList l = (NodeList) node;
            Node nearest = null;
            float r = 0;
            Logger.log("Editor", l.children().toString());
            for (Node n : l.children()) {
                if (n.point == null) {
                    Logger.log("Editor", "point is null:\t" + n.toString());
                    continue;
                }
                Logger.log("Editor", n.toString() + "\t" + "point is:\t" + n.point.x + "x" + n.point.y);
                Node nn = nearest(n, x, y);
                if (nn != null) {
                    float t;
                    t = (float) (Math.pow(x - nn.point.x, 2) + Math.pow(y - nn.point.y, 2));
                    // The nearest == null test lets the first candidate win even though r starts
                    // at 0.
                    if (t < r || nearest == null) {
                        r = t;
                        nearest = nn;
                    }

                }
            }
            node = nearest;
        }
        return node;
    }

    public Editor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public Editor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

    }

    public Editor(Context context, WorkspaceFragment workspace) {
        super(context);
        this.workspace = workspace;
        init(context);
    }

    /**
     * For example, a 45 px font gives a defaultHeight of 90.
     */
    private void init(Context context) {
        Logger.log("init");
        fontSize = context.getResources().getDimensionPixelSize(R.dimen.editorFontSize);
        defaultHeight = 2 * fontSize;
    }

    @Override
    public void draw(Canvas c) {
        Paint p = new Paint();
        p.setTypeface(BrineTo.font);
        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        int size = fontSize;
        float startX = 20;
        float startY = 20;
        if (sn == null) {
            sn = Node.parse(value);
        }
        measureNodes(sn, p, size);
        drawNodes(sn, p, size, c, startX, startY);
        size *= 0.7f;
        int newHeight = (int) (sn.size.y + startY * 2);
        if (answer != null && answer.length() != 0) {
            p.setTextSize(size);
            p.setColor(Color.parseColor("#bebebe"));
            float w = p.measureText(answer);
            // The answer is right-aligned 50 px inside the width. If the expression is wider than
            // that x, the answer moves below it and the height grows by the answer size. For
            // example, with width 1000 and an answer 100 px wide, x is 850, so an expression 900
            // px wide pushes the answer down.
            float answerPositionX = width - w - 50;
            if (sn.size.x > answerPositionX) {
                c.drawText(answer, answerPositionX, size + sn.size.y + startY, p);
                newHeight = (int) (sn.size.y + startY * 2 + size);
            } else {
                c.drawText(answer, answerPositionX, sn.size.y / 2 + size + startY, p);
                newHeight = Math.max(newHeight, (int) (sn.size.y / 2 + startY * 2 + size));
            }
        }
        // The height changes when the new height exceeds defaultHeight, or when it is at or below
        // it while height is not already defaultHeight, and it never drops below defaultHeight.
        // With defaultHeight 90 and height 120, a newHeight of 70 sets 90 once, and later frames
        // with 70 leave it alone.
        if (newHeight != height && (newHeight <= defaultHeight && height != defaultHeight || newHeight > defaultHeight)) {
            height = Math.max(defaultHeight, newHeight);
            onMeasure(0, 0);
        }
        // Selection takes precedence: the orange 4 dp bar on the left hides the error bar.
        if (isSelected) {
            p.setColor(Color.parseColor("#FF8800"));
            c.drawRect(0, 0, BrineTo.dp2px(4), getHeight(), p);
        } else {
            if (error) {
                p.setColor(getResources().getColor(R.color.error));
                c.drawRect(0, 0, BrineTo.dp2px(4), getHeight(), p);
            }
        }
        if (graph != null) {
            // The bitmap is rebuilt only when the plotter bundle is marked as updated; if that
            // fails, the error is logged and the old bitmap is drawn.
            if (getPlotterBundle().isUpdated()) {
                try {
                    updateGraph();
                } catch (Exception e) {
                    Logger.log(e.getMessage(), e);
                }
            }
            c.drawBitmap(graph, (width - graph.getWidth()) / 2, height, null);
        }
    }

    /**
     * Rebuilds the tree from s but does not touch the selection, call the solver or invalidate.
     */
    public void setExpression(String s) {
        value = s;
        if (s.length() == 0 || s.equals("()")) {
            value = "%empty%";
        }
        sn = Node.parse(value);
        Node.findPatterns(sn);
        Logger.log("after patterns: " + sn);
        // Only lists that are direct children of the root are trimmed.
        for (Node ch : sn.children()) {
            if (ch.isList()) {
                ((NodeList) ch).trim();
            }
        }
        Logger.log("after trim: " + sn);
    }

    public void append(String s) {


        // addToStack is called both before and after the edit, so the workspace stack gets the
        // state on each side of it.
        workspace.addToStack(this);
        Paint p = new Paint();
        p.setTypeface(BrineTo.font);
        p.setTextSize(fontSize);

        // With nothing selected, the root is the node that gets replaced.
        Node n = sn.getSelected();

        if (n == null) {
            n = sn;
        }
        NodeList node;
        Logger.log("getText: " + getText());
        Logger.log("append to: " + n);
        // When the equals button completes a pattern matched by functionMathes, the whole
        // expression plus "=" is reparsed, and n is set to null so the result replaces the root.
        if (s.equals(ButtonText.equally.out) && BrineTo.functionMathes.execute(EvalUtils.trimBrackets(getText()) + "=")) {
            node = Node.parse(EvalUtils.trimBrackets(getText()) + "=");
            n = null;
        } else if (n.isList() && Node.actionsMatch.execute(s)) {
            String eval = n.toSaveString();
            // An operator typed on a list appends to the list's saved text. That text is wrapped
            // in parentheses only when it neither starts with "(" nor ends with ")" and is not a
            // two-element name with an index; "a+b" followed by "*" becomes "(a+b)*".
            if (!eval.startsWith("(") && !eval.endsWith(")") && !(((NodeList) n).size() == 2 && ((NodeList) n).get(1).type() == Node.NodeType.INDEX)) {
                eval = "(" + eval + ")";
            }
            Logger.log(eval + "\t" + s);
            node = Node.parse(eval + s, n.fontScale);
        } else if (n.isText() && Node.numbersMatch.execute(n.toEvaluateString()) && !Node.startsWithNumbersMatch.execute(s) && !Node.actionsMatch.execute(s)) {
            // A number followed by something that is neither a number nor an operator becomes an
            // implicit product, so "2" then "x" gives "2*x".
            node = Node.parse(n.toEvaluateString() + "*" + s, n.fontScale);
        } else {
            node = Node.parse(n.isText() ? ((NodeText) n).concat(s) : s, n.fontScale);
        }
        Logger.log("parse result: " + node);
        // The selection moves to the new node's empty slot or last element before the node is
        // spliced in, replacing n in its parent or becoming the root.
        select(node.getEmptyOrLast());
        if (n != null && n.parent != null) {
            n.parent.change(n, node);
        } else {
            sn = node;
        }
        Logger.log("sn: " + sn);
        Node.findPatterns(sn);
        Logger.log("after patterns: " + sn);
        for (Node ch : sn.children()) {
            if (ch.isList()) {
                ((NodeList) ch).trim();
            }
        }
        Logger.log("after trim: " + sn);
        // Remeasures the tree so the layout data is current before the solver runs and the view is
        // measured again.
        measureNodes(sn, p, fontSize);
        solver.checkAndSolve();
        workspace.addToStack(this);
        onMeasure(0, 0);
        invalidate();
    }

    private Size drawNodes(Node node, Paint p, float fontSize, Canvas c, float offsetX, float offsetY) {
        return node.draw(p, fontSize, c, offsetX, offsetY);
    }


    private Size measureNodes(Node node, Paint p, float fontSize) {
        return node.measure(p, fontSize);
    }

    /**
     * Internal calls pass 0, so the width is fixed by the first real layout pass. The measured
     * height is the expression height plus the graph bitmap's height, and each call also requests
     * layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width <= 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (sn == null) {
            setMeasuredDimension(width, height + (graph != null ? graph.getHeight() : 0));
            requestLayout();
        } else {
            setMeasuredDimension(width, height + (graph != null ? graph.getHeight() : 0));
            requestLayout();
        }
    }

    public String getText() {
        if (sn == null) {
            sn = Node.parse(value);
        }
        return sn.toEvaluateString();
    }

    public String getSaveText() {
        if (sn == null) {
            sn = Node.parse(value);
        }
        return sn.toSaveString();
    }

    public void setAnswer(String s) {
        answer = s;
        invalidate();
    }

    /**
     * The parent's onBackspaceChild decides whether the selected node handles the backspace
     * itself; a root node always does.
     */
    public void backspace() {
        if (sn == null) {
            return;
        }
        Node selected = sn.getSelected();

        if (selected != null) {
            workspace.addToStack(this);
            NodeList list = selected.parent;
            if (list == null || list.onBackspaceChild(selected)) {
                selected.backspace();
            }
            workspace.addToStack(this);
            Logger.log(sn);
            solver.checkAndSolve();
            onMeasure(0, 0);
            invalidate();
        }
    }

    /**
     * Moves the selection up one level. If the parent is a FUNCTION at index 1 of its own parent,
     * the grandparent is selected as well. If the parent had only one child, the method recurses,
     * so single-child wrappers are passed over.
     */
    public void selectParent() {
        if (sn == null) {
            return;
        }
        Node n = sn.getSelected();
        if (n != null && n.parent != null) {
            Logger.log("current: " + n);
            Logger.log("select: " + n.parent);
            select(n.parent);
            Node selected = n.parent;
            if (selected.parent != null && (selected.type() == Node.NodeType.FUNCTION) && (selected.parent.indexOf(selected) == 1)) {
                select(selected.parent);
            }
            if (n.parent.size() == 1) {
                selectParent();
            }
            invalidate();
        }
    }

    /**
     * Parses the tree lazily and falls back to the root when no node is selected.
     */
    public Node getSelectedNode() {
        if (sn == null) {
            sn = Node.parse(value);
        }
        Node n = sn.getSelected();
        if (n == null) {
            n = sn;
        }
        return n;
    }

    public void appendNewLine() {
        // The selection is cleared whether or not a line is added.
        Node current = sn.getSelected();
        sn.select(false);
        int index = 0;
        // Walks up to the nearest BLOCK or FOR, keeping the position just after the child on the
        // path. A new line is then inserted after the line holding the caret. For a FOR, the line
        // always goes first in its block. Outside both it stops at the root and adds nothing.
        while (current != null && current.parent != null && current.type() != Node.NodeType.BLOCK && current.type() != Node.NodeType.FOR) {
            index = current.parent.indexOf(current) + 1;
            current = current.parent;
        }
        if (current != null) {
            if (current.type() == Node.NodeType.BLOCK) {
                ((NodeBlock) current).addLine(index);
            } else if (current.type() == Node.NodeType.FOR) {
                ((NodeFor) current).getBlock().addLine(0);
            }
            invalidate();
        }
    }

    /**
     * Looks only at the root's first child.
     */
    public boolean isFor() {
        return sn.get(0).type() == Node.NodeType.FOR;
    }

    public SolvableFor getSolvableFor() {
        if (!isFor()) {
            return null;
        }
        return new SolvableFor(((NodeFor) sn.get(0)).getVariable(), ((NodeFor) sn.get(0)).getIterable(), ((NodeFor) sn.get(0)).getBlock());
    }

    public SolvablePlot getSolvablePlot() {
        if (!isPlot()) {
            return null;
        }
        NodeFunction f = (NodeFunction) (sn.get(0));
        List<String> args = f.getArgs();
        // Asking to plot more than four arguments throws instead of returning.
        if (args.size() > 4) {
            throw new IllegalArgumentException("you try to plot too many functions! (" + args + ")");
        }
        return new SolvablePlot(args);
    }

    /**
     * True when the first root child is a function whose first element reads "plot" and has at
     * least one argument.
     */
    public boolean isPlot() {
        return sn.get(0).type() == Node.NodeType.FUNCTION && (((NodeFunction) sn.get(0)).get(0).toEvaluateString()).equals("plot") && (((NodeFunction) sn.get(0)).getArgs().size() >= 1);
    }


    /**
     * Renders at half the screen's width and height, then clears the updated flag so draw does not
     * plot again until the next change.
     */
    private void updateGraph() throws Exception {
        int height = BrineTo.displayMetrics().heightPixels / 2;
        int width = BrineTo.displayMetrics().widthPixels / 2;
        graph = Plotter.plot(width, height, getPlotterBundle());
        getPlotterBundle().setUpdated(false);
        onMeasure(0, 0);
        invalidate();
    }

    /**
     * The first call creates the bundle centered at the middle of from and to, so -10 and 30 give
     * centerX 10. Later calls only pass in the new model and functions. A plot view saved by
     * fromJson then overrides the zoom and center once.
     */
    public void plot(Map<String, Object> model, Map<String, UserFunction> functions, List<String> functionsToPlot, float from, float to) throws Exception {
        int height = BrineTo.displayMetrics().heightPixels / 2;
        int width = BrineTo.displayMetrics().widthPixels / 2;
        if (plotterBundle == null) {
            plotterBundle = new PlotterBundle(getContext(), this, model, functions, functionsToPlot);
            plotterBundle.setCenter((from + to) / 2, 0);
        } else {
            plotterBundle.update(model, functions);
        }
        if (savedPlotterBundle != null) {
            plotterBundle.setZoomX(savedPlotterBundle.getAsFloat("zoomX"));
            plotterBundle.setZoomY(savedPlotterBundle.getAsFloat("zoomY"));
            plotterBundle.setCenter(savedPlotterBundle.getAsFloat("centerX"), savedPlotterBundle.getAsFloat("centerY"));
            savedPlotterBundle = null;
        }
        plotterBundle.setFunctionsToPlot(functionsToPlot);
        graph = Plotter.plot(width, height, plotterBundle);
        onMeasure(0, 0);
        invalidate();
    }

    /**
     * Matches the form name[i] = expr, where name maps to a List in the model and the single text
     * inside the index maps to a Range. Children 0, 1 and 2 of the root must be the name, the
     * index and "=".
     */
    public boolean isSolvableRange(Map<String, Object> model) {
        return sn.size() >= 3 &&
                sn.get(2).isText() &&
                sn.get(2).toEvaluateString().equals("=") &&
                sn.get(0).isText() &&
                ((
                        model.get(sn.get(0).toEvaluateString()) != null &&
                                List.class.isAssignableFrom(model.get(sn.get(0).toEvaluateString()).getClass()) &&
                                sn.get(1).type() == Node.NodeType.INDEX &&
                                ((NodeIndex) sn.get(1)).size() == 1 &&
                                ((NodeIndex) sn.get(1)).get(0).isText() &&
                                model.get(((NodeIndex) sn.get(1)).get(0).toEvaluateString()) != null &&
                                model.get(((NodeIndex) sn.get(1)).get(0).toEvaluateString()).getClass() == Range.class
                ));
    }

    public SolvableRange getSolvableRange(Map<String, Object> model) {
        if (!isSolvableRange(model)) {
            return null;
        }
        // The expression is everything after the first "=" in the text, so "a[i]=i*2" gives "i*2".
        return new SolvableRange(
                ((List) (model.get(sn.get(0).toEvaluateString()))),
                (Range) model.get(((NodeIndex) sn.get(1)).get(0).toEvaluateString()),
                getText().split("=", 2)[1],
                ((NodeIndex) sn.get(1)).get(0).toEvaluateString()
        );
    }

    /**
     * Created lazily without a model when draw or a caller needs it before any plot.
     */
    public PlotterBundle getPlotterBundle() {
        if (plotterBundle == null) {
            plotterBundle = new PlotterBundle(getContext(), this);
        }
        return plotterBundle;
    }

    /**
     * The selected path is written only for a selected editor and uses the format that
     * select(String) reads back. The plot view is stored only if a bundle exists.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (sn == null) {
            json.add("expression", "%empty%");
        } else {
            json.add("expression", sn.toSaveString());
            if (selected()) {
                json
                        .add("selected", selected())
                        .add("selectedPath", getSelectedNode().getPath());
            }
            if (plotterBundle != null) {
                JsonObject pb = new JsonObject();
                pb.add("centerX", plotterBundle.getCenter().x);
                pb.add("centerY", plotterBundle.getCenter().y);
                pb.add("zoomX", plotterBundle.getZoomX());
                pb.add("zoomY", plotterBundle.getZoomY());
                json.add("plotterBundle", pb);
            }
        }
        return json;
    }

    /**
     * The expression is set first so that the saved path resolves against the new tree. The plot
     * view waits in savedPlotterBundle until plot runs.
     */
    public void fromJson(JsonObject json) {
        Logger.log("fromJson: " + json);
        setExpression(json.get("expression").asString());
        if (json.getAsBoolean("selected", false)) {
            setSelected(true);
            select(json.get("selectedPath").asString());
        }
        if (json.get("plotterBundle") != null) {
            savedPlotterBundle = json.get("plotterBundle").asJsonObject();
        }
    }

    /**
     * The error bar shows only while the editor is not selected.
     */
    public void setError(boolean b) {
        error = b;
        invalidate();
    }

    public NodeList getNode() {
        return sn;
    }

    public String getAnswer() {
        return answer;
    }
}
