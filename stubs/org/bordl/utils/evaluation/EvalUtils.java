// Stand-in for the org.bordl library's EvalUtils (not served by any registry): a small working
// replacement with only the members this project calls. A recursive-descent parser turns the text
// into a tree of nodes, which is then evaluated against the model; numbers are computed as float.
package org.bordl.utils.evaluation;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bordl.utils.Range;

/**
 * evaluate parses the text again on each call and evaluates the tree against the model. A
 * top-level "name =" or "name[i] =" writes into that model map, so the caller sees the new value;
 * a null model gets a map that is thrown away afterwards. Literals and arithmetic give Float,
 * comparisons give Boolean, a..b gives a Range and [..] gives an ArrayList. A user function's
 * arguments are evaluated in the caller's model and bound in a copy of it. Math.name(...) resolves
 * by reflection to a static Math method whose parameters are all double, and its result is turned
 * into a float.
 */
public class EvalUtils {

    public enum EvaluatingStrategy {
        FLOAT
    }

    private static EvaluatingStrategy strategy = EvaluatingStrategy.FLOAT;

    public static void setDefaultEvaluatingStrategy(EvaluatingStrategy s) {
        strategy = s;
    }

    /** A parsed piece of an expression; evaluation throws only unchecked exceptions. */
    interface Node {
        Object eval(Map<String, Object> model, Map<String, UserFunction> functions);
    }

    public static Object evaluate(String expression, Map<String, Object> model,
            Map<String, UserFunction> functions) throws Exception {
        return parse(expression).eval(model == null ? new HashMap<String, Object>() : model, functions);
    }

    static Node parse(String text) {
        return new Parser(text).parseAll();
    }

    public static String trimBrackets(String s) {
        while (s.length() >= 2 && s.charAt(0) == '(' && closingOfFirst(s) == s.length() - 1) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    private static int closingOfFirst(String s) {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static float toFloat(Object o) {
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        }
        throw new IllegalArgumentException("not a number: " + o);
    }

    private static boolean isTrue(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return toFloat(o) != 0;
    }

    private static Object lookup(Map<String, Object> model, String name) {
        if (!model.containsKey(name)) {
            throw new IllegalArgumentException("unknown name: " + name);
        }
        return model.get(name);
    }

    private static Object element(Object target, Object index) {
        if (!(target instanceof List)) {
            throw new IllegalArgumentException("not a list: " + target);
        }
        return ((List<?>) target).get((int) toFloat(index));
    }

    @SuppressWarnings("unchecked")
    private static Object assignElement(Map<String, Object> model, String name, Object index, Object value) {
        Object target = lookup(model, name);
        if (!(target instanceof List)) {
            throw new IllegalArgumentException("not a list: " + name);
        }
        List<Object> list = (List<Object>) target;
        int i = (int) toFloat(index);
        while (list.size() <= i) {
            list.add(null);
        }
        list.set(i, value);
        return value;
    }

    private static Object callFunction(String name, Node[] args, Map<String, Object> model,
            Map<String, UserFunction> functions) {
        UserFunction function = functions == null ? null : functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("unknown function: " + name);
        }
        if (args.length != function.argumentCount()) {
            throw new IllegalArgumentException("wrong number of arguments for " + function);
        }
        Map<String, Object> local = new HashMap<String, Object>(model);
        for (int i = 0; i < args.length; i++) {
            local.put(function.getArgumentName(i), args[i].eval(model, functions));
        }
        return function.tree().eval(local, functions);
    }

    private static Method mathMethod(String name, int count) {
        for (Method method : Math.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count
                    && Modifier.isStatic(method.getModifiers())) {
                boolean allDouble = true;
                for (Class<?> type : method.getParameterTypes()) {
                    allDouble &= type == double.class;
                }
                if (allDouble) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("unknown function: Math." + name + " with " + count + " arguments");
    }

    private static Object callMath(Method method, Node[] args, Map<String, Object> model,
            Map<String, UserFunction> functions) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = args[i].eval(model, functions);
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("not a number: " + value);
            }
            values[i] = ((Number) value).doubleValue();
        }
        try {
            return ((Number) method.invoke(null, values)).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Node arithmetic(char op, Node l, Node r) {
        switch (op) {
            case '+':
                return (m, f) -> toFloat(l.eval(m, f)) + toFloat(r.eval(m, f));
            case '-':
                return (m, f) -> toFloat(l.eval(m, f)) - toFloat(r.eval(m, f));
            case '*':
                return (m, f) -> toFloat(l.eval(m, f)) * toFloat(r.eval(m, f));
            default:
                return (m, f) -> toFloat(l.eval(m, f)) / toFloat(r.eval(m, f));
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameStart(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_';
    }

    /**
     * Grammar, lowest precedence first: [name = | name[index] =] conditional;
     * conditional: comparison ? conditional : conditional; comparison: range (< | >) range;
     * range: sum .. sum; sum: product (+ | -) product; product: unary (* | /) unary;
     * unary: (- | +) unary | primary [index]...
     */
    private static class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<String>();
        private int pos;

        Parser(String text) {
            this.text = text;
            int n = text.length();
            int i = 0;
            while (i < n) {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (isDigit(c) || c == '.' && i + 1 < n && isDigit(text.charAt(i + 1))) {
                    while (i < n && isDigit(text.charAt(i))) {
                        i++;
                    }
                    // a dot belongs to the number unless it starts "..", as in "0..4"
                    if (i < n && text.charAt(i) == '.' && !(i + 1 < n && text.charAt(i + 1) == '.')) {
                        i++;
                        while (i < n && isDigit(text.charAt(i))) {
                            i++;
                        }
                    }
                } else if (isNameStart(c)) {
                    while (i < n && (isNameStart(text.charAt(i)) || isDigit(text.charAt(i)))) {
                        i++;
                    }
                } else if (text.startsWith("..", i)) {
                    i += 2;
                } else if ("+-*/<>?:=,()[].".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
                tokens.add(text.substring(start, i));
            }
        }

        private RuntimeException error(String message) {
            return new IllegalArgumentException(message + " in: " + text);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private String next() {
            String token = peek();
            pos++;
            return token;
        }

        private boolean accept(String token) {
            if (peek().equals(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw error("expected '" + token + "' but found '" + peek() + "'");
            }
        }

        private static boolean isName(String token) {
            return !token.isEmpty() && isNameStart(token.charAt(0));
        }

        private static boolean isNumber(String token) {
            return !token.isEmpty() && (isDigit(token.charAt(0))
                    || token.length() > 1 && token.charAt(0) == '.' && isDigit(token.charAt(1)));
        }

        Node parseAll() {
            Node node = parseStatement();
            if (pos < tokens.size()) {
                throw error("unexpected '" + peek() + "'");
            }
            return node;
        }

        private Node parseStatement() {
            if (tokens.size() > 1 && isName(tokens.get(0))) {
                String name = tokens.get(0);
                if (tokens.get(1).equals("=")) {
                    pos = 2;
                    Node value = parseConditional();
                    return (m, f) -> {
                        Object v = value.eval(m, f);
                        m.put(name, v);
                        return v;
                    };
                }
                if (tokens.get(1).equals("[")) {
                    pos = 2;
                    Node index = parseConditional();
                    expect("]");
                    if (accept("=")) {
                        Node value = parseConditional();
                        return (m, f) -> assignElement(m, name, index.eval(m, f), value.eval(m, f));
                    }
                    pos = 0;
                }
            }
            return parseConditional();
        }

        private Node parseConditional() {
            Node condition = parseComparison();
            if (!accept("?")) {
                return condition;
            }
            Node yes = parseConditional();
            expect(":");
            Node no = parseConditional();
            return (m, f) -> isTrue(condition.eval(m, f)) ? yes.eval(m, f) : no.eval(m, f);
        }

        private Node parseComparison() {
            Node left = parseRange();
            while (peek().equals("<") || peek().equals(">")) {
                boolean less = next().equals("<");
                Node l = left;
                Node r = parseRange();
                left = (m, f) -> {
                    float a = toFloat(l.eval(m, f));
                    float b = toFloat(r.eval(m, f));
                    return less ? a < b : a > b;
                };
            }
            return left;
        }

        private Node parseRange() {
            Node from = parseSum();
            if (!accept("..")) {
                return from;
            }
            Node to = parseSum();
            return (m, f) -> new Range(((Number) from.eval(m, f)).intValue(), ((Number) to.eval(m, f)).intValue());
        }

        private Node parseSum() {
            Node left = parseProduct();
            while (peek().equals("+") || peek().equals("-")) {
                char op = next().charAt(0);
                left = arithmetic(op, left, parseProduct());
            }
            return left;
        }

        private Node parseProduct() {
            Node left = parseUnary();
            while (peek().equals("*") || peek().equals("/")) {
                char op = next().charAt(0);
                left = arithmetic(op, left, parseUnary());
            }
            return left;
        }

        private Node parseUnary() {
            if (accept("-")) {
                Node operand = parseUnary();
                return (m, f) -> -toFloat(operand.eval(m, f));
            }
            if (accept("+")) {
                Node operand = parseUnary();
                return (m, f) -> toFloat(operand.eval(m, f));
            }
            Node node = parsePrimary();
            while (accept("[")) {
                Node target = node;
                Node index = parseConditional();
                expect("]");
                node = (m, f) -> element(target.eval(m, f), index.eval(m, f));
            }
            return node;
        }

        private Node parsePrimary() {
            String token = next();
            if (isNumber(token)) {
                Float value = Float.valueOf(token);
                return (m, f) -> value;
            }
            if (token.equals("(")) {
                Node inner = parseConditional();
                expect(")");
                return inner;
            }
            if (token.equals("[")) {
                List<Node> items = new ArrayList<Node>();
                if (!accept("]")) {
                    do {
                        items.add(parseConditional());
                    } while (accept(","));
                    expect("]");
                }
                return (m, f) -> {
                    List<Object> list = new ArrayList<Object>(items.size());
                    for (Node item : items) {
                        list.add(item.eval(m, f));
                    }
                    return list;
                };
            }
            if (isName(token)) {
                if (token.equals("Math") && accept(".")) {
                    return parseMath();
                }
                if (accept("(")) {
                    Node[] args = parseArguments();
                    return (m, f) -> callFunction(token, args, m, f);
                }
                return (m, f) -> lookup(m, token);
            }
            throw error(token.isEmpty() ? "unexpected end" : "unexpected '" + token + "'");
        }

        private Node parseMath() {
            String name = next();
            if (!isName(name)) {
                throw error("expected a name after 'Math.'");
            }
            if (accept("(")) {
                Node[] args = parseArguments();
                Method method = mathMethod(name, args.length);
                return (m, f) -> callMath(method, args, m, f);
            }
            try {
                Float value = ((Number) Math.class.getField(name).get(null)).floatValue();
                return (m, f) -> value;
            } catch (ReflectiveOperationException e) {
                throw error("unknown constant Math." + name);
            }
        }

        /** Arguments after an opening bracket, up to and including the closing one. */
        private Node[] parseArguments() {
            List<Node> args = new ArrayList<Node>();
            if (!accept(")")) {
                do {
                    args.add(parseConditional());
                } while (accept(","));
                expect(")");
            }
            return args.toArray(new Node[0]);
        }
    }
}
