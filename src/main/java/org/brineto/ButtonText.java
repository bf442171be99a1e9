/*
 * Defines the keyboard's keys as constants, each holding a label, the text it outputs, a formula
 * flag and a padding array. The one- and two-argument constructors chain down to the
 * three-argument one: a single argument serves as both label and output, and only keys given true
 * as a third argument are formulas. In the outputs, %empty% stands at each place a template leaves
 * open, such as the two arguments of log.
 */
package org.brineto;

/**
 * One key of the on-screen keyboard: its label, the text it hands to Editor.append (null for
 * backspace), whether the label is drawn as a formula, and its padding (top, right, bottom, left).
 */
public enum ButtonText {
    _0("0"), _1("1"), _2("2"), _3("3"), _4("4"), _5("5"), _6("6"), _7("7"), _8("8"), _9("9"),
    degree("°"), backspace("del", null), minus("-"), plus("+"), divide("/"), multiply("×", "*"),
    brackets("( )", "(%empty%)"), dot("."), sqrt("sqrt(x)", "sqrt(%empty%)", true), power("x^y", "^", true),
    sin("sin", "sin(%empty%)"), cos("cos", "cos(%empty%)"), tg("tg", "tan(%empty%)"), ctg("ctg", "ctg(%empty%)"),
    asin("asin", "asin(%empty%)"), acos("acos", "acos(%empty%)"), atg("atg", "atan(%empty%)"), actg("actg", "arcctg(%empty%)"),
    toDegrees("deg", "toDegrees(%empty%)"), ln("ln", "ln(%empty%)"), lg("lg", "lg(%empty%)"),
    log("log", "log(%empty%,%empty%)"), abs("abs(x)", "abs(%empty%)", true),
    q("q"), w("w"), e("e"), r("r"), t("t"), y("y"), u("u"), i("i"), o("o"), p("p"),
    a("a"), s("s"), d("d"), f("f"), g("g"), h("h"), j("j"), k("k"), l("l"),
    z("z"), x("x"), c("c"), v("v"), b("b"), n("n"), m("m"),
    colon(":"), question("?"), equally("="), up("up", "up"), comma(","),
    squareBracketLeft("["), squareBracketRight("]"), lower("<"), greater(">"),
    index("a[i]", "[%empty%]", true), _for("for", "for (%empty%) in (%empty%) {%empty%}"),
    plot("plot", "plot(%empty%)"), newLine("new line", "\n");

    final String text;
    final String out;
    final boolean isNode;
    /**
     * Each constant gets its own array from this initializer, so changing one key's padding leaves
     * the other keys as they are.
     */
    final int[] offsets = {15, 4, 15, 4};

    ButtonText(String text) {
        this(text, text);
    }

    ButtonText(String text, String out) {
        this(text, out, false);
    }

    ButtonText(String text, String out, boolean isNode) {
        this.text = text;
        this.out = out;
        this.isNode = isNode;
    }
}
