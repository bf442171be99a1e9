/*
 * Finds zeros, minimums and maximums of a one-argument UserFunction numerically. It samples the
 * function at evenly spaced points and refines each bracket where the samples change sign or
 * direction. Every evaluation goes through solve, which writes the argument into the model map
 * before evaluating, so that map is changed by each sample. Zeros are refined by bisection in
 * findZero. Turning points are refined by findExtremum, which narrows a SearchItem in place and
 * reports failure, so findExtremums can retry on the interval before. The finders that take no
 * range derive it from the largest number written in the function.
 */
package org.brineto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bordl.utils.evaluation.UserFunction;

public class FunctionHelper {
    /**
     * Matches each run of decimal digits, so a decimal such as 2.5 yields the two runs 2 and 5.
     */
    private static Pattern numbers = Pattern.compile("[0-9]+");
    /**
     * Group 1 is a run of letters and dots, and the trailing part skips everything up to the next
     * opening bracket, so in x+2*y( only x is captured.
     */
    private static Pattern vars = Pattern.compile("([a-z\\.A-Z]+)[^\\(]*");

    /**
     * Values handed to the function on every evaluation; solve also stores the argument here.
     */
    private Map<String, Object> model;
    private UserFunction function;

    public FunctionHelper(UserFunction function) {
        this(function, new HashMap<String, Object>());
    }

    public FunctionHelper(String expression, Map<String, Object> model) {
        this(expression, model, null);
    }

    public FunctionHelper(UserFunction function, Map<String, Object> model) {
        this.function = function;
        this.model = model;
    }

    /**
     * Treats expression as an equation ending in a two-character suffix such as =0; the one name
     * that is neither a model key nor prefixed Math. becomes the argument, so for
     * Math.pow(x+2,3)+2*Math.pow(x-1,2)-66=0 that name is x.
     */
    public FunctionHelper(String expression, Map<String, Object> model, Map<String, UserFunction> functions) {
        Matcher m = vars.matcher(expression);
        Set<String> variables = new HashSet<String>();
        while(m.find()) {
            if(!model.containsKey(m.group(1)) && !m.group(1).startsWith("Math."))
                variables.add(m.group(1));
        }

        // No name leaves nothing to solve for and two or more are ambiguous, so both cases throw.
        if(variables.size() != 1)
            throw new IllegalStateException("find " + variables.size() + " variables for equality " + expression + ": " + variables.toString());

        this.model = model;
        // Dropping the last two characters turns lhs=0 into the function body lhs.
        function = new UserFunction("%equality", expression.substring(0, expression.length() - 2), variables.iterator().next());
        function.setUserFunctions(functions);
    }

    public String getVariableName() {
        return function.getArgumentName(0);
    }

    /**
     * Samples 25 steps across plus or minus 1.5 times the largest number in the function; for
     * (x-5)*(x+1) that is -7.5 to 7.5 in steps of 0.6.
     */
    public List<Float> findZeros() {
        float max = findMaxNumber();
        return findZeros(-1.5f * max, 1.5f * max, 25);
    }

    public List<Float> findMaxs() {
        float max = findMaxNumber();
        return findExtremums(-1.5f * max, 1.5f * max, 25, false);
    }

    public List<Float> findMins() {
        float max = findMaxNumber();
        return findExtremums(-1.5f * max, 1.5f * max, 25, true);
    }

    public List<Float> findMaximums(float from, float to, int n) {
        return findExtremums(from, to, n, false);
    }

    public List<Float> findMinimums(float from, float to, int n) {
        return findExtremums(from, to, n, true);
    }

    /**
     * Only digit runs count, so signs are ignored; a function with no digits, or only zeros, falls
     * back to 10, giving the range -15 to 15.
     */
    private float findMaxNumber() {
        float m = 0.0f;
        Matcher matcher = numbers.matcher(function.raw());
        while(matcher.find()) {
            float f = Float.parseFloat(matcher.group());
            if(f > m)
                m = f;
        }
        if(m == 0.0f)
            m = 10f;

        return m;
    }

    /**
     * The given map is modified on every call, and the evaluated result must be a Number or the
     * cast throws.
     */
    public float solve(float x, Map<String, Object> model) {
        model.put(function.getArgumentName(0), x);
        return ((Number)function.get(model)).floatValue();
    }

    public List<Float> findZeros(float from, float to, int n) {
        if(to <= from) throw new IllegalArgumentException("from must be <  to");
        if(n <= 0) throw new IllegalArgumentException("n must be > 0");

        ArrayList<Float> zeros = new ArrayList<Float>();
        float step = (to - from) / n;
        float last = solve(from, model);
        for(float x = from + step; x <= to; x += step) {
            float current = solve(x, model);

            // Both tests are inclusive, so a sample landing exactly on zero is caught, and
            // findZero returns it without bisecting. A last sample of zero was caught on the step
            // before, unless it is the first one, from.
            if(((last >= 0.0f && current <= 0.0f) || (last <= 0.0f && current >= 0.0f)) && (last != 0.0f || x == from + step)) {
                // The previous sample and this one are passed with their values, so findZero never
                // evaluates the two ends again.
                zeros.add(findZero(x - step, last, x, current));
            }

            last = current;
        }

        return zeros;
    }

    /**
     * Bisection: an end whose value is already zero is the answer; otherwise the midpoint replaces
     * the end whose value has the same sign, which keeps a sign change inside the bracket.
     */
    private Float findZero(float left, float leftR, float right, float rightR) {
        if(leftR == 0f) {
            return Math.abs(left) < 0.0001f ? 0f : left; // if -0.0 return 0
        } if(rightR == 0f) {
            return Math.abs(right) < 0.0001f ? 0f : right;  // if -0.0 return 0
        } else {
            float center = (left + right) / 2f;
            float centerR = solve(center, model);

            // Stops once the midpoint value is within 1e-5 of zero, or the midpoint equals an end
            // because the float interval can no longer be halved.
            if(centerR == 0f || Math.abs(centerR) < 0.00001f || center == left || center == right) {
                return Math.abs(center) < 0.0001f ? 0f : center;  // if -0.0 return 0
            }

            // When left and centre share a sign, the change lies in the right half.
            if((leftR > 0f && centerR > 0f) || (leftR < 0f && centerR < 0f))
                return findZero(center, centerR, right, rightR);
            else
                return findZero(left, leftR, center, centerR);
        }
    }

    /**
     * Returns the integer inside [left, right] when there is exactly one; otherwise it returns a
     * value below left, which the callers' middleInt > left test rejects. For 2.3 to 3.4 it gives
     * 3; for 2.3 to 2.7 ceil and floor differ, so it gives 1.
     */
    private int middleInt(float left, float right) {
        int midL = (int)Math.ceil(left);
        int midR = (int)Math.floor(right);
        if(midL != midR)
            midL = (int)(left - 1);
        return midL;
    }

    public List<Float> findExtremums(float from, float to, int n, boolean min) {
        if(to <= from) throw new IllegalArgumentException("from must be <  to");
        if(n <= 0) throw new IllegalArgumentException("n must be > 0");

        ArrayList<Float> extremums = new ArrayList<Float>();
        float step = (to - from) / n;
        float last = solve(from, model);
        // Records whether the latest step rose; starting false means a rise on the very first step
        // already starts a minimum search.
        boolean up = false;
        for(float x = from + step; x <= to; x += step) {
            float current = solve(x, model);

            if(current > last) { // up found - min
                // A rise after a fall or a flat step puts a minimum near the last two samples;
                // equal values go to the else branch and count as a fall.
                if(!up && min) {
                    SearchItem si = new SearchItem(SearchItem.Type.MIN, x - step, x, last, current);
                    findExtremum(si);
                    if(!si.success) {
                        // If the turn is not found inside [x-step, x], the interval before is
                        // searched, which costs one more evaluation at x-2*step; on the first step
                        // that point lies below from.
                        si.reset(x - 2 * step, x - step, solve(x - 2*step, model), last);
                        findExtremum(si);
                    }

                    if(si.success) {
                        extremums.add(si.result);
                    }
                }

                up = true;
            } else { // down found - max
                // A fall or flat step right after a rise marks a maximum, searched over the same
                // two intervals.
                if(up && !min) {
                    SearchItem si = new SearchItem(SearchItem.Type.MAX, x - step, x, last, current);
                    findExtremum(si);
                    if(!si.success) {
                        si.reset(x - 2 * step, x - step, solve(x - 2*step, model), last);
                        findExtremum(si);
                    }

                    if(si.success) {
                        extremums.add(si.result);
                    }
                }

                up = false;
            }

            last = current;
        }

        return extremums;
    }

    /**
     * Compares the quarter-point values and keeps the half that still holds the turn, until the
     * bracket is narrower than 1e-4 or the float interval can no longer be halved. Each level
     * halves the width, so a bracket 1 wide takes about 14 levels.
     */
    private SearchItem findExtremum(SearchItem item) {
        float half = (item.left + item.right) / 2f;
        // Once narrow, the single integer in the bracket is taken if its value is no greater than
        // both end values.
        if(item.right - item.left < 0.0001f || half == item.left || half == item.right) {
            int middleInt = middleInt(item.left, item.right);
            float middleR = solve(middleInt, model);
            if(middleInt > item.left && middleR <= item.leftR && middleR <= item.rightR) {
                item.success = true;
                item.result = middleInt;
            } else if(item.left == item.startL) {
                item.success = false;
            } else if(item.right == item.startR) {
                item.success = false;
            } else {
                // Both ends moved, so the midpoint of the final bracket is the result.
                item.success = true;
                item.result = (item.left + item.right) / 2f;
            }
        } else {
            // Equal end values allow the integer test before any narrowing.
            if(item.leftR == item.rightR) {
                int middleInt = middleInt(item.left, item.right);
                float middleR = solve(middleInt, model);
                if(middleInt > item.left && middleR <= item.leftR && middleR <= item.rightR) {
                    item.success = true;
                    item.result = middleInt;
                    return item;
                }
            }

            float center = (item.left + item.right) / 2f;
            float centerR = solve(center, model);
            float centralLeft = solve((item.left + center) / 2f, model);
            float centralRight = solve((item.right + center) / 2f, model);
            // Ties between the two quarter values keep the left half for both types.
            if(item.type == SearchItem.Type.MIN) {
                if(centralLeft > centralRight) { // left down
                    item.left = center;
                    item.leftR = centerR;

                    item = findExtremum(item);
                } else {
                    item.right = center;
                    item.rightR = centerR;

                    item = findExtremum(item);
                }

            } else {
                if(centralLeft < centralRight) { // left up
                    item.left = center;
                    item.leftR = centerR;

                    item = findExtremum(item);
                } else {
                    item.right = center;
                    item.rightR = centerR;

                    item = findExtremum(item);
                }
            }
        }

        return item;
    }

    /**
     * Mutable bracket shared down the recursion: left, right and their values shrink in place,
     * while startL and startR keep the bracket from construction or reset so findExtremum can tell
     * whether an end moved. success and result carry the outcome.
     */
    private static class SearchItem {
        private enum Type {
            MIN,
            MAX
        }
        float result;
        boolean success;
        Type type;
        float left;
        float right;
        float leftR;
        float rightR;
        float startL;
        float startR;

        public SearchItem(Type type, float left, float right, float leftR, float rightR) {
            this.type = type;
            this.left = left;
            this.right = right;
            this.leftR = leftR;
            this.rightR = rightR;
            this.startL = left;
            this.startR = right;
        }

        /**
         * Rearms the same item on a new bracket, start ends included; success and result are
         * overwritten by the next search.
         */
        public void reset(float left, float right, float leftR, float rightR) {
            this.left = left;
            this.right = right;
            this.leftR = leftR;
            this.rightR = rightR;
            this.startL = left;
            this.startR = right;
        }
    }
}
