/*
 * Robolectric tests for Plotter.Solver. Each test constructs the solver with 100, 100, an empty
 * map and a list holding only the function under test. testFindZeros checks zero finding over
 * [-50, 50] for y = x, y = x*x-16 and a scaled sine. testSolver checks solving at a single point
 * and the five-argument solve for the identity function.
 */
package org.brineto;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import org.bordl.utils.evaluation.UserFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestSolver {

    @Test
    public void testFindZeros() throws Exception {
        UserFunction function = new UserFunction("y", "x", "x");
        List<UserFunction> functions = new ArrayList<>();
        functions.add(function);
        Plotter.Solver solver = new Plotter.Solver(100, 100, new HashMap<>(), functions);

        float xFrom = -50f;
        float xTo = 50f;

        List<PointF> zeros = solver.findZeros(function, xFrom, xTo);

        // y = x crosses zero once in [-50, 50], at exactly 0.
        Assert.assertEquals(1, zeros.size());
        Assert.assertEquals(0f, zeros.get(0).x);

        function = new UserFunction("y", "x*x-16", "x");
        functions.clear();
        functions.add(function);
        solver = new Plotter.Solver(100, 100, new HashMap<>(), functions);
        zeros = solver.findZeros(function, xFrom, xTo);

        // x*x-16 is zero at -4 and 4, and the zeros are expected in ascending x.
        Assert.assertEquals(2, zeros.size());
        Assert.assertEquals(-4f, zeros.get(0).x);
        Assert.assertEquals(4f, zeros.get(1).x);

        function = new UserFunction("y", "100*Math.sin(x)", "x");
        functions.clear();
        functions.add(function);
        solver = new Plotter.Solver(100, 100, new HashMap<>(), functions);

        zeros = solver.findZeros(function, xFrom, xTo);
        // The sine has many zeros in this range, but only a non-empty result is asserted, not the
        // count or the positions.
        Assert.assertTrue(!zeros.isEmpty());
    }

    @Test
    public void testSolver() throws Exception {
        UserFunction function = new UserFunction("y", "x", "x");
        List<UserFunction> functions = new ArrayList<>();
        functions.add(function);

        Plotter.Solver solver = new Plotter.Solver(100, 100, new HashMap<>(), functions);
        // The first element of the returned array is the function's value, and the identity gives
        // 0 for 0 and 1 for 1.
        Assert.assertEquals(0f, solver.solve(0f)[0]);
        Assert.assertEquals(1f, solver.solve(1f)[0]);

        // For the identity function, raising the first or the second argument by 50 raises the
        // expected result by 50: compare the first case with the third, and the third with the
        // fourth.
        Assert.assertEquals(0f, solver.solve(function, 0f, 50f, 50f, 1f));
        Assert.assertEquals(-50f, solver.solve(function, -50f, 50f, 50f, 1f));
        Assert.assertEquals(-50f, solver.solve(function, 0f, 0f, 50f, 1f));
        Assert.assertEquals(0f, solver.solve(function, 50f, 0f, 50f, 1f));
    }
}
