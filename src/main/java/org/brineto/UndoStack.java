/*
 * Keeps editor states (editor index, saved text and selected node path) for undo and redo in two
 * LinkedLists that act as stacks. put pushes onto undo and empties redo. undo moves the top undo
 * entry to redo and returns the entry left on top, so the state before the last change is what
 * gets restored. redo moves the top redo entry back to undo and returns it. putRedo pushes
 * straight onto redo.
 */
package org.brineto;

import java.util.LinkedList;

public class UndoStack {

    static class Item {

        final int editorIndex;
        final String expression;
        final String path;

        Item(int editorIndex, String expression, String path) {
            this.editorIndex = editorIndex;
            this.expression = expression;
            this.path = path;
        }

    }

    private LinkedList<Item> undo = new LinkedList<>();

    private LinkedList<Item> redo = new LinkedList<>();

    public boolean isEmpty() {
        return undo.isEmpty() && redo.isEmpty();
    }

    public boolean isRedoEmpty() {
        return redo.isEmpty();
    }

    public int size() {
        return undo.size() + redo.size();
    }

    /**
     * After put A and put B, undo holds [A, B], and undo() moves B to redo and returns A. With
     * only [A] left, A is moved and null is returned.
     */
    public Item undo() {
        Item item = pollLast(undo);

        if (item == null) {
            return null;
        } else {
            redo.add(item);
        }

        return peekLast(undo);
    }

    /**
     * Unlike undo, this returns the moved item itself: with redo holding [B], B goes back onto
     * undo and B is returned.
     */
    public Item redo() {
        Item item = pollLast(redo);

        if (item == null) {
            return null;
        } else {
            undo.add(item);
        }

        return item;
    }

    private Item peekLast(LinkedList<Item> list) {
        return list.isEmpty() ? null : list.getLast();
    }

    private Item pollLast(LinkedList<Item> list) {
        return  list.isEmpty() ? null : list.removeLast();
    }

    public void put(int index, Editor editor) {
        String expression = editor.getSaveText();
        String path = editor.getSelectedNode().getPath();

        Item item = peekLast(undo);

        // A state equal to the top entry in index, text and path is not pushed again, so repeated
        // puts with no change leave a single entry.
        if (item == null || item.editorIndex != index || !item.expression.equals(expression)
                || !item.path.equals(path)) {
            undo.add(new Item(index, expression, path));
            Logger.log("put: " + expression + "\t" + path);
        }

        // Redo is cleared even when the push was skipped, so any put ends the redo chain.
        redo.clear();
    }

    public void putRedo(int index, Editor editor) {
        Logger.log("put: " + editor.getSaveText() + "\t" + editor.getSelectedNode().getPath());

        // Nothing is compared or cleared here, so equal states can pile up on redo.
        redo.add(new Item(index, editor.getSaveText(), editor.getSelectedNode().getPath()));
    }

}
