/*
 * Each test starts the app with Ui.start, which builds BrineTo through Robolectric, keeps its
 * controller in Ui's static field and draws the window so views have sizes. Ui.start must
 * therefore come first; the recreate test also depends on that controller. The tests then act as a
 * person does through Ui: taps at pixel points, typed text, hardware keys, keyboard-page buttons
 * and action bar items. They check what the editors hold: text, answer, node tree, selection,
 * clipboard and kept state. Lines are reached through Ui.line and Ui.workspace, which read
 * BrineTo's current workspace, so after a recreate they return the new views. Tap coordinates are
 * in pixels, and they assume the fixed 360x640dp xhdpi screen and native drawing set on the class.
 */
package org.brineto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The notebook screen: start, keyboards, lines, undo and redo, clipboard and kept state (jobs J1
 * to J3 and J12 to J15).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WorkspaceTest {

    /**
     * The keyboard is the pager of key pages. The tests read its visibility: VISIBLE means shown,
     * and INVISIBLE, not GONE, means hidden.
     */
    private static View keyboard(BrineTo activity) {
        return activity.findViewById(R.id.pager);
    }

    @Test
    public void startShowsWorkspacesKeyboardAndActions() {
        BrineTo activity = Ui.start();
        // Three workspace pages are expected at start.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.workspace_pager)).getAdapter().getCount());
        ViewPager keyboard = (ViewPager) keyboard(activity);
        // Four key pages, of which the second (index 1) is shown first, and the keyboard stays
        // hidden until a line is tapped.
        assertEquals(4, keyboard.getAdapter().getCount());
        assertEquals(1, keyboard.getCurrentItem());
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
        // Each action must be found exactly once, by content description only, so a title present
        // twice or only as text fails here.
        for (String title : new String[]{"Copy", "Paste", "Undo", "Redo"}) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(title, 1, found.size());
        }
        // The shared font is a static on BrineTo that is set during start.
        assertNotNull(BrineTo.font);
    }

    @Test
    public void keysEditTheSelectedLineAsAFormulaTree() {
        BrineTo activity = Ui.start();
        Editor line = Ui.line(0);
        // Tapping the empty first line selects it, and that brings up the keyboard.
        Ui.tap(line);
        assertEquals(View.VISIBLE, keyboard(activity).getVisibility());
        // Keys are addressed by page, row and column as Ui.button counts them. Together with Ui.up
        // these presses must build a fraction of sqrt(4) over 2, so a change to the key layout
        // breaks this sequence.
        Ui.press(activity, 1, 3, 3);
        Ui.press(activity, 1, 1, 0);
        Ui.up(activity);
        Ui.press(activity, 1, 2, 3);
        Ui.press(activity, 1, 2, 1);
        assertEquals("(sqrt(4))/(2)", line.getText());
        // sqrt(4)/2 = 2/2 = 1, shown as a float.
        assertEquals("1.0", line.getAnswer());
        // The tree is checked as well as the text: the line's first child is the division, and its
        // first child is the square root.
        NodeList fraction = (NodeList) line.getNode().get(0);
        assertEquals(NodeDivision.class, fraction.getClass());
        assertEquals(NodeSqrt.class, fraction.get(0).getClass());
        Ui.press(activity, 2, 3, 4);
        // The denominator is now an empty slot, and a formula with an empty slot has no answer.
        assertEquals("(sqrt(4))/(%empty%)", line.getText());
        assertNull(line.getAnswer());
        // new line belongs to for blocks; elsewhere it changes nothing
        Ui.press(activity, 3, 2, 1);
        assertEquals("(sqrt(4))/(%empty%)", line.getText());
        // a press dragged off the key before it lifts types nothing
        View two = Ui.button(activity, 1, 2, 1);
        long now = SystemClock.uptimeMillis();
        two.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        two.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, -40, 5, 0));
        two.onTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, -40, 5, 0));
        assertEquals("(sqrt(4))/(%empty%)", line.getText());
    }

    @Test
    public void hardwareKeysTypeDeleteAndShowOrHideTheKeyboard() {
        BrineTo activity = Ui.start();
        Ui.tap(Ui.line(0));
        // "12" then DEL removes only the last character, leaving "1".
        Ui.type(activity, "12");
        Ui.key(activity, KeyEvent.KEYCODE_DEL);
        assertEquals("1", Ui.line(0).getText());
        // the whole line selected, DEL empties it; DEL on the tapped empty slot keeps it
        Ui.up(activity);
        Ui.key(activity, KeyEvent.KEYCODE_DEL);
        // After the emptying DEL the line's only node is the empty slot, and the tap selects it by
        // its drawn point.
        Ui.tap(Ui.line(0), Ui.line(0).getNode().get(0));
        Ui.key(activity, KeyEvent.KEYCODE_DEL);
        Ui.type(activity, "3");
        assertEquals("3", Ui.line(0).getText());
        // The first BACK only hides the keyboard; the activity keeps running.
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, keyboard(activity).getVisibility());
        assertFalse(activity.isFinishing());
        // MENU brings the hidden keyboard back.
        Ui.key(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, keyboard(activity).getVisibility());
        // BACK hides the keyboard again, and a second BACK with the keyboard hidden finishes the
        // activity.
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        Ui.key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loneEditorScreenTakesKeysAndShowsTheAnswer() {
        Ui.start();
        TestActivity screen = org.robolectric.Robolectric.buildActivity(TestActivity.class).setup().get();
        Editor editor = (Editor) screen.findViewById(R.id.editor);
        // Keys reach the editor without a tap first.
        Ui.type(screen, "1+2*3");
        assertEquals("1+2*3", editor.getText());
        // 1+2*3 gives 7, not 9, so multiplication binds tighter than addition.
        assertEquals("7.0", editor.getAnswer());
        // Ui.errorBar compares the pixel at x = 1, halfway down, with the error colour.
        assertFalse(Ui.errorBar(editor));
        // Appending q makes "1+2*3q", which has no answer and shows the bar.
        Ui.type(screen, "q");
        assertNull(editor.getAnswer());
        assertTrue(Ui.errorBar(editor));
    }

    @Test
    public void tapsAddLinesWhereTheyLand() {
        BrineTo activity = Ui.start();
        View page = Ui.workspace().getView();
        Editor first = Ui.line(0);
        Ui.tap(first);
        Ui.type(activity, "a=2");
        // A tap 5 px above the first line's bottom edge adds a line below it, and a tap at y = 5
        // adds one above. The tap on list child 0, above the first editor, adds one at the very
        // top. A tap near the bottom of the scroll view adds one at the end.
        Ui.tap(first, 100, first.getHeight() - 5);
        Ui.type(activity, "a*3");
        Ui.tap(first, 100, 5);
        Ui.type(activity, "1");
        LinearLayout list = (LinearLayout) page.findViewById(R.id.list);
        Ui.tap(list.getChildAt(0));
        Ui.type(activity, "2");
        View scroll = page.findViewById(R.id.main_layout);
        Ui.tap(scroll, 100, scroll.getHeight() - 10);
        Ui.type(activity, "a+1");
        Ui.newLine();
        Ui.type(activity, "5");
        // Expected order of these taps: "2" (top), "1" (above the first line), "a=2", "a*3" (below
        // it), "a+1" (scroll bottom), "5" (label).
        String[] texts = {"2", "1", "a=2", "a*3", "a+1", "5"};
        // Six editors give 2 * 6 + 2 = 14 children. Editors sit at the odd indexes 1, 3, ..., 11,
        // with other views between and after them.
        assertEquals(2 * texts.length + 2, list.getChildCount());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], Ui.line(i).getText());
            assertSame(Ui.line(i), list.getChildAt(2 * i + 1));
        }
        // The answers show that a=2 on an earlier line feeds later ones: a*3 = 6 and a+1 = 3.
        assertEquals("6.0", Ui.line(3).getAnswer());
        assertEquals("3.0", Ui.line(4).getAnswer());
        // The line typed last stays the selected editor.
        assertSame(Ui.line(5), Ui.workspace().editor());
    }

    @Test
    public void tapSelectsTheNearestNodeAndDoubleTapItsParent() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "1+2*3");
        Editor line = Ui.line(0);
        // Child 0 of "1+2*3" is the node of the 1.
        Node one = line.getNode().get(0);
        Ui.tap(line, one);
        assertSame(one, line.getSelectedNode());
        // Ui.doubleTap sends a second touch right after a tap without the 400 ms wait, so the
        // editor reads a double tap and selects the parent of the 1, here the whole line.
        Ui.doubleTap(line, one.point.x, one.point.y);
        assertSame(line.getNode(), line.getSelectedNode());
    }

    @Test
    public void scrollingHidesTheKeyboard() {
        BrineTo activity = Ui.start();
        // Ui.lines leaves the last line selected, so the keyboard is shown before the drag.
        Ui.lines(activity, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        assertEquals(View.VISIBLE, keyboard(activity).getVisibility());
        View scroll = Ui.workspace().getView().findViewById(R.id.main_layout);
        long now = SystemClock.uptimeMillis();
        // A drag from y = 500 up to y = 100 in two moves, ended by an UP, then idle so the scroll
        // view's reaction runs before the check.
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 100, 100, 0));
        Ui.idle();
        assertEquals(View.INVISIBLE, keyboard(activity).getVisibility());
    }

    @Test
    public void undoAndRedoWalkOverEditsOfTwoLines() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "x[1]");
        Ui.newLine();
        // This key on page 3 turns the new empty line into a for block, and "i" then fills its
        // first slot.
        Ui.press(activity, 3, 1, 1);
        Ui.type(activity, "i");
        Editor index = Ui.line(0);
        Editor loop = Ui.line(1);
        assertEquals("for(i)in(%empty%) {%empty%}", loop.getText());
        // Each undo takes back one step: the "i", then the for block itself.
        Ui.action(activity, "Undo");
        assertEquals("for(%empty%)in(%empty%) {%empty%}", loop.getText());
        assertTrue(loop.isFor());
        Ui.action(activity, "Undo");
        assertEquals("%empty%", loop.getText());
        // Two more undos cross back into the first line and end with its "]" taken back, leaving
        // "x[1", with that line selected again.
        Ui.action(activity, "Undo");
        Ui.action(activity, "Undo");
        assertEquals("x[1", index.getText());
        assertSame(index, Ui.workspace().editor());
        // Redo restores "]", which makes the bracket an index node, child 1 after the x. Three
        // more redos bring back the for block and its "i", matching the four undos.
        Ui.action(activity, "Redo");
        assertEquals("x[1]", index.getText());
        assertEquals(NodeIndex.class, index.getNode().get(1).getClass());
        Ui.action(activity, "Redo");
        Ui.action(activity, "Redo");
        Ui.action(activity, "Redo");
        // The checks read through Editor references taken before undoing, so undo and redo must
        // change those editors and not replace them.
        assertEquals("for(i)in(%empty%) {%empty%}", loop.getText());
        assertTrue(loop.isFor());
    }

    @Test
    public void copyPutsTheSelectedNodeOnTheClipboardAndPasteAppendsIt() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "12+3");
        // Ui.up lifts the selection to the whole line, so Copy takes all of "12+3".
        Ui.up(activity);
        Ui.action(activity, "Copy");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12+3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Ui.lines(activity, "2*");
        Ui.action(activity, "Paste");
        // The pasted text joins the line's own text rather than being put in brackets: 2*12+3 =
        // 24+3 = 27, whereas 2*(12+3) would give 30.
        assertEquals("2*12+3", Ui.line(1).getText());
        assertEquals("27.0", Ui.line(1).getAnswer());
    }

    @Test
    public void recreatedWorkspaceShowsItsLinesSelectionAndPlotView() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "a=2", "f(x)=a*x", "plot(f)", "1+2");
        // The plot line's zoom is changed so the test can check that it survives recreation.
        Ui.line(2).getPlotterBundle().setZoomX(3);
        Editor first = Ui.line(0);
        Ui.tap(first, first.getNode().get(0));
        // Recreation goes through the controller that Ui.start stored. After it, Ui.line returns
        // the editors of the new workspace.
        Ui.controller.recreate();
        Ui.idle();
        String[] texts = {"a=2", "f(x)=a*x", "plot(f)", "1+2"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], Ui.line(i).getText());
        }
        // The answer is computed again after recreation: 1+2 = 3.
        assertEquals("3.0", Ui.line(3).getAnswer());
        assertSame(Ui.line(0), Ui.workspace().editor());
        // The tapped node is kept by its path: "/0" is child 0 of the first line.
        assertEquals("/0", Ui.line(0).getSelectedNode().getPath());
        // Compared with zero tolerance, so the zoom must come back exactly as 3.
        assertEquals(3f, Ui.line(2).getPlotterBundle().getZoomX(), 0f);
    }
}
