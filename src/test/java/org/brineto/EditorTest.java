/*
 * Drives Editor, the solver, FunctionHelper and the formatter under Robolectric with fixed inputs
 * and checks answers and node trees. before builds a fresh activity, workspace and editor for each
 * test, plus a solver holding a Solvable for that editor. The tests read the answers through
 * solver.get(0).
 */
package org.brineto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bordl.utils.evaluation.UserFunction;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private Editor editor;
    private BrineTo jm;
    private BrineTo.Solver solver;
    private WorkspaceFragment ws;

    private Map<String, Object> model = new HashMap<>();
    private Map<String, UserFunction> functions = new HashMap<>();

    @Before
    public void before() {
        jm = org.robolectric.Robolectric.buildActivity(BrineTo.class).setup().get();
        ws = new WorkspaceFragment();
        editor = new Editor(jm, ws);
        // The double-brace block runs inside the anonymous Solver's constructor, so this refers to
        // the solver being built when setSolver is called.
        solver = new BrineTo.Solver() {{
            list.add(new BrineTo.Solvable(editor));

            editor.setSolver(this);
        }};

        ws.setSolver(solver);

        editor.setWorkspace(ws);
    }

    @Test
    public void firstTest() throws Exception {
        Assert.assertEquals("%empty%", editor.getText());
        editor.append("1");
        Assert.assertEquals("1.0", solver.get(0).getAnswer());
    }

    @Test
    public void testDegrees() throws Exception {
        // 30° parses into two nodes; the later check confirms that a NodeDegree sits inside the
        // sin argument.
        Assert.assertEquals(2, Node.parse("30°").size());

        editor.append(ButtonText.sin.out);
        editor.append("30");
        editor.append(ButtonText.degree.out);

        Assert.assertEquals(NodeDegree.class, ((NodeList)((NodeList)editor.getNode().get(0)).get(2)).get(0).getClass());

        // The sine of 30 degrees is 0.5.
        Assert.assertEquals("0.5", editor.getAnswer());

        editor.setExpression("");
        editor.append(ButtonText.sin.out);
        editor.append(ButtonText.brackets.out);
        editor.append("10");
        editor.append("+");
        editor.append("20");
        editor.selectParent();
        editor.append(ButtonText.degree.out);
        // An answer of 0.5 shows the degree mark applies to the whole sum 10+20 = 30.
        Assert.assertEquals("0.5", solver.get(0).getAnswer());

        editor.setExpression("sin(30°)");
        solver.checkAndSolve();
        Assert.assertEquals("0.5", solver.get(0).getAnswer());

        editor.setExpression("sin((10+20)°)");
        solver.checkAndSolve();
        Assert.assertEquals("0.5", solver.get(0).getAnswer());

        editor.setExpression("30°");
        editor.select("/0/1");
        solver.checkAndSolve();
        // Without sin, 30° is reported in radians: 30 times pi over 180 is about 0.5236.
        Assert.assertEquals("0.5236", solver.get(0).getAnswer());

        editor.backspace();
        // After the backspace the degree conversion is gone and 30 is shown as 30.0.
        Assert.assertEquals("30.0", solver.get(0).getAnswer());

    }

    @Test
    public void testSqrt() throws Exception {

        editor.append(ButtonText.sqrt.out);
        editor.append("4");
        editor.selectParent();
        editor.append(ButtonText.divide.out);
        editor.append(ButtonText._2.out);

        // sqrt(4)/2 = 2/2 = 1.
        Assert.assertEquals(String.valueOf(1d), solver.get(0).getAnswer());
        Assert.assertTrue(editor.getNode().get(0) instanceof NodeList);
        Assert.assertTrue(((NodeList)editor.getNode().get(0)).get(0) instanceof NodeList);
        Assert.assertEquals(NodeSqrt.class, ((NodeList)editor.getNode().get(0)).get(0).getClass());

        editor.setExpression("sqrt(sqrt(16))");
        solver.checkAndSolve();
        // sqrt(sqrt(16)) = sqrt(4) = 2.
        Assert.assertEquals(String.valueOf(2d), solver.get(0).getAnswer());
        Assert.assertTrue(editor.getNode().get(0) instanceof NodeSqrt);
        Assert.assertTrue(((NodeList)editor.getNode().get(0)).get(0) instanceof NodeList);
        Assert.assertTrue(((NodeList)((NodeList)editor.getNode().get(0)).get(0)).get(0) instanceof NodeList);
        Assert.assertEquals(NodeSqrt.class, ((NodeList)((NodeList)editor.getNode().get(0)).get(0)).get(0).getClass());
    }

    @Test
    public void testEqualities() throws Exception {
        UserFunction f = new UserFunction("y", "(x-5)*(x+1)", "x");
        FunctionHelper zf = new FunctionHelper(f);
        // The default range, -7.5 to 7.5, holds both zeros, -1 and 5.
        List<Float> zeros = zf.findZeros();
        Assert.assertEquals(2, zeros.size());

        // At x=2 the left side is 64+2-66 = 0; the largest number, 66, sets the search range to
        // plus or minus 99.
        FunctionHelper zf1 = new FunctionHelper("Math.pow(x+2,3)+2*Math.pow(x-1,2)-66=0", model);
        List<Float> zeros1 = zf1.findZeros();
        Assert.assertEquals(1, zeros1.size());
        Assert.assertEquals(new Float(2), zeros1.get(0));

        editor.setExpression("2*x-4=0");
        solver.checkAndSolve();
        Assert.assertEquals("x = 2.0", solver.get(0).getAnswer());

        editor.setExpression("2*a-4=0");
        solver.checkAndSolve();
        Assert.assertEquals("a = 2.0", solver.get(0).getAnswer());

        editor.setExpression("(x-5)*(x+1)=0");
        solver.checkAndSolve();
        // Several zeros come back as a list in the order the scan found them.
        Assert.assertEquals("x = [-1.0, 5.0]", solver.get(0).getAnswer());
    }

    @Test
    public void testMaxAndMin() throws Exception {
        UserFunction f = new UserFunction("y", "16-Math.pow(x,2)", "x");
        FunctionHelper zf = new FunctionHelper(f);
        // The largest number, 16, gives the range -24 to 24 around the single peak at 0.
        List<Float> maxes = zf.findMaxs();
        Assert.assertEquals(1, maxes.size());
        Assert.assertEquals("0.0", BrineTo.format(maxes.get(0).floatValue()));

        // function sin(x)/x from -1 to 10 has 2 maximums: x = 0 and x = ~8
        UserFunction f1 = new UserFunction("y", "Math.sin(x)/x", "x");
        FunctionHelper zf1 = new FunctionHelper(f1);
        // Steps of 0.44 from -1; the maxima of sin(x)/x here lie at 0 and near 7.73, which rounds
        // to 8.
        maxes = zf1.findMaximums(-1f, 10f, 25);
        Assert.assertEquals(2, maxes.size());
        Assert.assertEquals(0, Math.round(maxes.get(0)));
        Assert.assertEquals(8, Math.round(maxes.get(1)));

        // Steps of 0.64 from -8; the minima lie near plus or minus 4.49, which round to plus or
        // minus 4.
        maxes = zf1.findMinimums(-8f, 8f, 25);
        System.out.println(maxes);
        Assert.assertEquals(2, maxes.size());
        Assert.assertEquals(-4, Math.round(maxes.get(0)));
        Assert.assertEquals(4, Math.round(maxes.get(1)));

        // Near 10000 neighbouring floats lie further apart than the 1e-4 bracket.
        maxes = new FunctionHelper(new UserFunction("y", "Math.pow(x-10000.1,2)", "x")).findMinimums(9000f, 11000f, 25);
        // Sampling in steps of 80 still yields the minimum within 0.01.
        Assert.assertEquals(10000.1f, maxes.get(0), 0.01f);
    }

    @Test
    public void testFormatter() throws Exception {
        // Values just short of the next decimal step are rounded up to it, and at least one
        // decimal is kept.
        Assert.assertEquals("2.0", BrineTo.format("1.9999952"));
        Assert.assertEquals("1.2", BrineTo.format("1.1999995"));
        Assert.assertEquals("1.12", BrineTo.format("1.1199995"));
        Assert.assertEquals("1.112", BrineTo.format("1.1119995"));
    }

    @Test
    public void testPower() throws Exception {
        editor.append(ButtonText.y.out);
        editor.append(ButtonText.brackets.out);
        editor.append(ButtonText.x.out);
        editor.append(ButtonText.equally.out);
        editor.append(ButtonText.x.out);
        editor.append(ButtonText.power.out);
        editor.append(ButtonText._2.out);

        // Entering y(x)=x^2 defines a function instead of computing a value.
        Assert.assertEquals("function has been created", editor.getAnswer());

        // The power input becomes pow(x,2) in the evaluation string.
        Assert.assertEquals("y(x)=pow(x,2)", editor.getNode().toEvaluateString());
    }
}
