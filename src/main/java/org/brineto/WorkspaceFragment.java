/*
 * Builds a workspace page where editors alternate with thin Separator views in a vertical list,
 * backed by a BrineTo.Solver that addresses editors by position. Tapping a separator, an editor's
 * top or bottom edge, the add-line label or empty scroll area inserts a new editor and separator
 * at the matching spot, selects it and registers it with the solver. The selection lives in
 * selectedEditor. The solver's expressions are saved under "editors" and rebuilt in init. An
 * UndoStack records editor states that undo and redo put back through the solver.
 */
package org.brineto;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.bordl.json.JsonArray;
import org.bordl.json.JsonObject;

/**
 <p>Main view, hold all expressions.</p>
 **/
public class WorkspaceFragment extends Fragment {

    /**
     * Height in dp, converted with BrineTo.dp2px wherever a separator is made.
     */
    private static final int SEPARATOR_HEIGHT = 1;

    private View view;

    private UndoStack undoStack = new UndoStack();

    private BrineTo.Solver solver;

    private Editor selectedEditor;

    /**
     * Assigned in init and kept as fields so that editors created by any listener, including these
     * two, get the same edge listeners.
     */
    private View.OnClickListener elTop;
    private View.OnClickListener elBottom;

    public void selectEditor(Editor editor) {
        selectEditor(editor, 0);
    }

    /**
     * The previous editor is deselected only when it differs, so selecting the current editor
     * again keeps it selected. This uses the inflated view, so it needs onCreateView to have run.
     */
    public void selectEditor(Editor editor, int delay) {
        if (selectedEditor != null && selectedEditor != editor) {
            selectedEditor.setSelected(false);
        }

        selectedEditor = editor;
        selectedEditor.setSelected(true);

        ListenableScrollView sv = (ListenableScrollView) view.findViewById(R.id.main_layout);

        // a delay of -1 selects without showing the keyboard
        if (delay != -1) {
            BrineTo.showKeyboard(true, editor, sv, delay);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.workspace, container, false);
        init(savedInstanceState);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The solver is set by init or setSolver; if neither has run, nothing is saved.
        if (solver != null) {
            state.putString("editors", solver.getExpressions());
        }
    }

    public void undo() {
        // Restores the entry below the one just undone; a null result is ignored by restore.
        restore(undoStack.undo());
    }

    public void redo() {
        restore(undoStack.redo());
    }

    public void addToStack(Editor editor) {
        // The solver's index is stored so that restore can find the editor again with getEditor.
        undoStack.put(solver.getEditorIndex(editor), editor);
    }

    private void restore(UndoStack.Item item) {
        if (item != null) {
            // The editor is looked up by the index saved in the item, then given the saved text
            // and node path, selected with the keyboard shown, and the whole sheet is solved
            // again.
            Editor editor = solver.getEditor(item.editorIndex);
            editor.setExpression(item.expression);
            editor.select(item.path);

            selectEditor(editor);
            solver.checkAndSolve();
        }
    }


    public BrineTo.Solver getSolver() {
        return solver;
    }

    private void init(Bundle state) {

        final Context context = getActivity();
        final LinearLayout list = (LinearLayout) view.findViewById(R.id.list);

        final ListenableScrollView mainLayout = (ListenableScrollView) view.findViewById(R.id.main_layout);
        // This replaces any solver passed earlier through setSolver with one over this fragment's
        // list.
        solver = new BrineTo.Solver(list);

        // The separator is placed right after the tapped view v, and the editor is then placed at
        // the same index, giving v, editor, separator. The new separator reuses this same
        // listener.
        final View.OnClickListener separatorListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Separator separator = new Separator(context);
                separator.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
                        BrineTo.dp2px(SEPARATOR_HEIGHT)));

                list.addView(separator, list.indexOfChild(v) + 1);
                separator.setOnClickListener(this);

                Editor et = new Editor(context, WorkspaceFragment.this);
                et.setSolver(solver);
                et.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                et.setOnTopEdgeClickListener(elTop);
                et.setOnBottomEdgeClickListener(elBottom);

                selectEditor(et);
                et.select(et.getSelectedNode());

                list.addView(et, list.indexOfChild(v) + 1);

                // Child positions become solver positions by halving: with editors at odd child
                // indexes, an editor at child 3 gets (3 - 1) / 2 = 1.
                solver.add((list.indexOfChild(et) - 1) / 2, et);
            }

        };

        // The new separator goes at v's index minus one, and the editor at v's new index minus
        // one. So for S0, v the result is newSep, editor, S0, v, which places the editor above v.
        // The add-line label also uses this listener, with the label as v.
        elTop = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Separator separator = new Separator(context);
                separator.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
                        BrineTo.dp2px(SEPARATOR_HEIGHT)));

                list.addView(separator, list.indexOfChild(v) - 1);
                separator.setOnClickListener(separatorListener);

                Editor et = new Editor(context, WorkspaceFragment.this);
                et.setSolver(solver);

                et.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                et.setOnTopEdgeClickListener(elTop);
                et.setOnBottomEdgeClickListener(elBottom);

                selectEditor(et);
                et.select(et.getSelectedNode());

                list.addView(et, list.indexOfChild(v) - 1);

                solver.add((list.indexOfChild(et) - 1) / 2, et);
            }

        };

        // With v, S1 the separator goes at v + 1 and the editor at v + 2, giving v, newSep,
        // editor, S1, which places the editor below v.
        elBottom = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Separator separator = new Separator(context);
                separator.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
                        BrineTo.dp2px(SEPARATOR_HEIGHT)));

                list.addView(separator, list.indexOfChild(v) + 1);
                separator.setOnClickListener(separatorListener);

                Editor et = new Editor(context, WorkspaceFragment.this);
                et.setSolver(solver);

                et.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                et.setOnTopEdgeClickListener(elTop);
                et.setOnBottomEdgeClickListener(elBottom);

                selectEditor(et);
                et.select(et.getSelectedNode());

                list.addView(et, list.indexOfChild(v) + 2);

                solver.add((list.indexOfChild(et) - 1) / 2, et);
            }

        };

        final View labelTapToAddNewLine = view.findViewById(R.id.labelTapToAddNewLine);
        labelTapToAddNewLine.setOnClickListener(elTop);

        final Editor editor = (Editor) view.findViewById(R.id.editor);

        editor.setSolver(solver);
        editor.setWorkspace(this);

        editor.setOnTopEdgeClickListener(elTop);
        editor.setOnBottomEdgeClickListener(elBottom);

        view.findViewById(R.id.top).setOnClickListener(separatorListener);
        view.findViewById(R.id.bottom).setOnClickListener(separatorListener);

        // Both the editor and then its separator are inserted ahead of the list's last child, so
        // they end up as editor, separator, last child. Here the editor is selected after it is
        // added, whereas the other listeners select before adding.
        mainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editor et = new Editor(context, WorkspaceFragment.this);
                et.setSolver(solver);
                et.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                et.setOnTopEdgeClickListener(elTop);
                et.setOnBottomEdgeClickListener(elBottom);

                list.addView(et, list.getChildCount() - 1);
                selectEditor(et);
                et.select(et.getSelectedNode());

                Separator separator = new Separator(context);
                separator.setLayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT,
                        BrineTo.dp2px(SEPARATOR_HEIGHT)));

                list.addView(separator, list.getChildCount() - 1);
                separator.setOnClickListener(separatorListener);

                solver.add((list.indexOfChild(et) - 1) / 2, et);
            }
        });

        mainLayout.setOnScrollChangeListener(new ListenableScrollView.onScrollChangeListener() {
            @Override
            public void onScrollChanged(ListenableScrollView scrollView, int x, int y, int oldX, int oldY) {
                // Any scroll hides the custom keyboard.
                BrineTo.showMyKeyboard(false);
            }
        });

        if (state != null) {
            String editors = state.getString("editors");
            Logger.log("editors: " + editors);

            if (editors != null) {
                // Element 0 goes into the layout's editor, later elements into new editors; each is
                // rebuilt with fromJson.
                JsonArray array = JsonObject.parse(editors).asJsonArray();

                Editor editorPointer = editor;
                editorPointer.fromJson(array.get(0).asJsonObject());
                // The "selected" flag stored in each element decides which restored editor
                // receives the selection.
                if (array.get(0).asJsonObject().getAsBoolean("selected", false)) {
                    selectEditor(editor, -1);
                }

                for (int i = 1; i < array.size(); i++) {
                    Separator separator = new Separator(context);
                    separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            BrineTo.dp2px(SEPARATOR_HEIGHT)));
                    // editorPointer is the editor placed last, so each step appends pointer,
                    // separator, editor, and the editors end up in array order.
                    list.addView(separator, list.indexOfChild(editorPointer) + 1);
                    separator.setOnClickListener(separatorListener);

                    Editor et = new Editor(context, this);
                    et.setSolver(solver);
                    et.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    et.setOnTopEdgeClickListener(elTop);
                    et.setOnBottomEdgeClickListener(elBottom);

                    et.fromJson(array.get(i).asJsonObject());

                    if (array.get(i).asJsonObject().getAsBoolean("selected", false)) {
                        selectEditor(et, -1);
                        selectedEditor = et;
                    }

                    list.addView(et, list.indexOfChild(editorPointer) + 2);

                    solver.add((list.indexOfChild(et) - 1) / 2, et);
                    editorPointer = et;
                }
            }

            // Solving runs once after every editor is rebuilt, and only when a saved state exists.
            solver.checkAndSolve();
        }
    }

    /**
     * Null until an editor has been selected.
     */
    public Editor editor() {
        return selectedEditor;
    }

    public void setSolver(BrineTo.Solver solver) {
        this.solver = solver;
    }

}
