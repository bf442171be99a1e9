/*
 * Types lines into the running app through the Ui helpers and checks each line's text and answer,
 * where null means the line shows none. Keys are pressed by a page number and two indices, and
 * slots inside a function or loop are reached by tapping nodes picked from the line's node tree.
 * The tests expect each line to see only the definitions above it.
 */
package org.brineto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.bordl.utils.evaluation.UserFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Lines typed into the running app and the answers they show (jobs J4 to J9).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SolverTest {

    /**
     * Starts a fresh app on each call and reads the answers back in line order.
     */
    private static String[] answers(String... lines) {
        Ui.lines(Ui.start(), lines);
        String[] answers = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            answers[i] = Ui.line(i).getAnswer();
        }
        return answers;
    }

    @Test
    public void arithmeticLineShowsItsValue() {
        String[] answers = answers("2+3*4", "(1+2)*3-4/2", "16/sqrt(4)", "2^3", "tan(pi/4)");
        assertEquals("14.0", answers[0]);
        assertEquals("7.0", answers[1]);
        assertEquals("8.0", answers[2]);
        assertEquals("8.0", answers[3]);
        assertEquals("1.0", answers[4]);
    }

    @Test
    public void functionKeysWriteFunctionsTheSolverKnows() {
        BrineTo activity = Ui.start();
        Ui.tap(Ui.line(0));
        // Each function key's value at 1, in key order from sin to lg, for example toDegrees(1) =
        // 57.29578 and ln(1) = lg(1) = 0. Four keys sit in a row, so key i is at row i / 4, column
        // i % 4.
        String[] expected = {"0.84147", "0.5403", "1.5574", "0.6421", "1.5708", "0.0", "0.7854", "0.7854", "57.29578", "0.0", "0.0"};
        for (int i = 0; i < expected.length; i++) {
            if (i > 0) {
                Ui.newLine();
            }
            Ui.press(activity, 0, i / 4, i % 4);
            Ui.type(activity, "1");
            assertEquals(Ui.line(i).getText(), expected[i], Ui.line(i).getAnswer());
        }
        // log takes the base, then the value in its second slot.
        Ui.newLine();
        // log is the twelfth key, at row 2, column 3, right after lg.
        Ui.press(activity, 0, 2, 3);
        Ui.type(activity, "2");
        Editor log = Ui.line(expected.length);
        // Child 0 of the line is the log call, its child 2 is the argument list, and that list's
        // child 2 is where the test expects the second slot.
        Ui.tap(log, ((NodeList) ((NodeList) log.getNode().get(0)).get(2)).get(2));
        Ui.type(activity, "8");
        assertEquals("log(2,8)", log.getText());
        assertEquals("3.0", log.getAnswer());
        // abs and degrees
        Ui.newLine();
        // abs is the thirteenth key, at row 3, column 0; abs(-3) is 3.
        Ui.press(activity, 0, 3, 0);
        Ui.type(activity, "-3");
        assertEquals("3.0", Ui.line(expected.length + 1).getAnswer());
    }

    @Test
    public void emptyAndUnknownLinesShowTheErrorBarAndNoAnswer() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "q+1");
        Ui.newLine();
        Ui.lines(activity, "2");
        assertNull(Ui.line(0).getAnswer());
        assertTrue(Ui.errorBar(Ui.line(0)));
        assertNull(Ui.line(1).getAnswer());
        assertTrue(Ui.errorBar(Ui.line(1)));
        assertEquals("2.0", Ui.line(2).getAnswer());
        assertFalse(Ui.errorBar(Ui.line(2)));
    }

    @Test
    public void variableIsSeenOnlyByLaterLines() {
        String[] answers = answers("b*2", "a=3+4", "a*2", "a=1", "a*2");
        assertNull(answers[0]);
        assertEquals("7.0", answers[1]);
        assertEquals("14.0", answers[2]);
        assertEquals("2.0", answers[4]);
        // preparing a lower line's model does not hide an edit from the next check
        Ui.line(1).setExpression("a=5");
        Ui.line(4).prepareModel(new HashMap<String, Object>(), new HashMap<String, UserFunction>());
        Ui.workspace().getSolver().checkAndSolve();
        assertEquals("10.0", Ui.line(2).getAnswer());
    }

    @Test
    public void userFunctionIsCreatedAndCalled() {
        // With a = 3, f(a) = 9, and 1 + f(2) = 1 + 4 = 5.
        String[] answers = answers("f(x)=x^2", "a=3", "f(a)", "1+f(2)");
        assertEquals("function has been created", answers[0]);
        assertEquals("9.0", answers[2]);
        assertEquals("5.0", answers[3]);
    }

    @Test
    public void equationShowsItsRoots() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "x^2");
        Ui.up(activity);
        Ui.type(activity, "=4");
        Ui.lines(activity, "x^2");
        Ui.up(activity);
        Ui.type(activity, "+1=0");
        Ui.lines(activity, "2*x-4=0", "a=3", "y*a=6", "x");
        assertEquals("x = [-2.0, 2.0]", Ui.line(0).getAnswer());
        // x^2 is kept as pow(x,2), and x^2 + 1 = 0 has no real roots.
        assertEquals("pow(x,2)+1=0", Ui.line(1).getText());
        assertEquals("no roots", Ui.line(1).getAnswer());
        assertEquals("x = 2.0", Ui.line(2).getAnswer());
        // y*a = 6 with a = 3 gives y = 2.
        assertEquals("y = 2.0", Ui.line(4).getAnswer());
        // the unknown stays unknown below its equation
        assertNull(Ui.line(5).getAnswer());
    }

    @Test
    public void rangeLineFillsTheList() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "a=[]", "r=0..4", "a");
        // Key (3, 1, 0) adds an index slot after a, which gets r; with =r^2 the line fills a with
        // the squares 0, 1, 4, 9, 16.
        Ui.press(activity, 3, 1, 0);
        Ui.type(activity, "r");
        Ui.up(activity);
        Ui.type(activity, "=r^2");
        Ui.lines(activity, "a", "a[3]");
        Ui.up(activity);
        Ui.type(activity, "+1");
        assertEquals("[]", Ui.line(0).getAnswer());
        assertEquals("0..4", Ui.line(1).getAnswer());
        assertEquals("a[r]=pow(r,2)", Ui.line(2).getText());
        assertEquals("[0.0, 1.0, 4.0, 9.0, 16.0]", Ui.line(3).getAnswer());
        // a[3] + 1 = 9 + 1 = 10.
        assertEquals("10.0", Ui.line(4).getAnswer());
    }

    @Test
    public void comparisonAndChoiceKeys() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "3>2");
        // Key (2, 2, 8) writes ? and key (2, 2, 0) writes :, as the expected text shows; 3 > 2
        // picks 1.
        Ui.press(activity, 2, 2, 8);
        Ui.type(activity, "1");
        Ui.press(activity, 2, 2, 0);
        Ui.type(activity, "0");
        assertEquals("3>2?1:0", Ui.line(0).getText());
        assertEquals("1.0", Ui.line(0).getAnswer());
        Ui.lines(activity, "2");
        // Key (3, 0, 2) goes between 2 and 1, and the line answers false.
        Ui.press(activity, 3, 0, 2);
        Ui.type(activity, "1");
        assertEquals("false", Ui.line(1).getAnswer());
    }

    @Test
    public void forLoopRunsEachBlockLineForEachItem() {
        BrineTo activity = Ui.start();
        Ui.lines(activity, "a=[]", "b=[]", "r=0..3");
        Ui.newLine();
        Ui.press(activity, 3, 1, 1);
        Ui.type(activity, "i");
        Editor loop = Ui.line(3);
        NodeFor nodeFor = (NodeFor) loop.getNode().get(0);
        Ui.tap(loop, ((NodeList) nodeFor.get(3)).get(0));
        Ui.type(activity, "r");
        Ui.tap(loop, ((NodeList) nodeFor.getBlock().get(0)).get(0));
        Ui.type(activity, "a[i]");
        Ui.up(activity);
        Ui.type(activity, "=i*2");
        // Key (3, 2, 1) starts a second block line, seen as \n in the text.
        Ui.press(activity, 3, 2, 1);
        Ui.type(activity, "b[i]");
        Ui.up(activity);
        Ui.type(activity, "=i+1");
        assertEquals("for(i)in(r) {a[i]=i*2\nb[i]=i+1}", loop.getText());
        Ui.lines(activity, "a", "b");
        // i runs over 0 to 3, so a gets i*2: 0, 2, 4, 6 and b gets i+1: 1, 2, 3, 4.
        assertEquals("[0.0, 2.0, 4.0, 6.0]", Ui.line(4).getAnswer());
        assertEquals("[1.0, 2.0, 3.0, 4.0]", Ui.line(5).getAnswer());
    }
}
