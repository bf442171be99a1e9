/*
 * Runs a calculator screen: a workspace pager holds editors whose lines Solver evaluates from top
 * to bottom, and a custom keyboard pager slides up and down beneath it. Solver wraps the Editor
 * children of a layout in Solvables and, when any line's text differs from what was last solved,
 * re-solves every line in order. The lines share one fresh variable model per pass and one static
 * function table, so later lines see earlier assignments and definitions. Each Solvable sorts its
 * line into a kind, rewrites math names with addMath, evaluates it through EvalUtils in float mode
 * and pushes the answer or error state back to its editor. The static instance, handler and font
 * are set in onCreate, so the static helpers such as workspace, resources and showKeyboard work
 * only after onCreate has run.
 */
package org.brineto;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bordl.json.JsonArray;
import org.bordl.utils.CollectionUtils;
import org.bordl.utils.evaluation.EvalUtils;
import org.bordl.utils.evaluation.UserFunction;
import org.brineto.airbrake.AirbrakeNotifier;

/**
 * Activity that connects the keyboard and workspace pagers, the action bar menu and hardware keys
 * to the current workspace's editor; its static methods reach state through the instance saved in
 * onCreate, so when several activities are created the last one wins.
 */
public class BrineTo extends SherlockFragmentActivity {

    public static final String tag = "BrineTo";
    /**
     * Set in onCreate and read by every static helper; those helpers throw NullPointerException if
     * called before any onCreate.
     */
    private static BrineTo instance;
    private DisplayMetrics displaymetrics;
    /**
     * Created in onCreate on the activity's thread; showKeyboard posts delayed keyboard requests
     * through it.
     */
    static Handler handler;
    /**
     * Written by openPlotter just before PlotterActivity starts and read back by getPlotterBundle,
     * so the bundle is handed over through this static instance.
     */
    private PlotterBundle plotterBundle;
    private KeyboardAdapter keyboardAdapter;
    private ViewPager keyboardPager;
    private ViewPager workspacePager;
    private WorkspaceAdapter wpa;
    /**
     * Tracks whether the keyboard panel is shown, so repeated show or hide requests neither
     * animate nor resize the layout a second time.
     */
    private boolean bottomPanelIsVisible = false;
    /**
     * Single characters accepted from hardware keys in onKeyUp: word characters (including digits
     * and underscore), dot, round and square brackets, colon, angle brackets, slash, plus, equals,
     * star, caret, comma and minus.
     */
    private Pattern chars = Pattern.compile("[\\w\\d\\.\\(\\)\\[\\]:<>/+=*^,-]");
    private Clipboard clipboard;
    static Typeface font;

    /**
     * Evaluates the editors in list order, which is also evaluation order; it is a Runnable so a
     * solve pass can be posted or scheduled.
     */
    static public class Solver implements Runnable {
        protected List<Solvable> list = new ArrayList<Solvable>();
        /**
         * Static and shared by all Solver instances; function-definition lines add entries here,
         * and those entries remain for later passes because solve never resets this map.
         */
        private static Map<String, UserFunction> functions = new HashMap<String, UserFunction>() {{
            put("ctg", new UserFunction("ctg", "1/Math.tan(x)", "x"));
            put("arcctg", new UserFunction("arcctg", "Math.PI/2-Math.atan(x)", "x"));
            // Change of base with the base first: log(2, 8) gives ln 8 / ln 2 = 3.
            put("log", new UserFunction("log", "Math.log(x)/Math.log(base)", "base", "x"));
        }};

        /**
         * Leaves the list empty for callers that fill it through add.
         */
        protected Solver() {
        }

        /**
         * Only direct children that are Editors are kept, in layout order; other views are skipped
         * and nested layouts are not searched.
         */
        public Solver(LinearLayout ll) {
            for (int i = 0; i < ll.getChildCount(); i++) {
                if (ll.getChildAt(i) instanceof Editor) {
                    Editor et = (Editor) ll.getChildAt(i);
                    list.add(new Solvable(et));
                }
            }
        }

        /**
         * Serialises each editor through toJson into one JSON array, keeping list order.
         */
        public String getExpressions() {
            JsonArray json = new JsonArray();
            for(Solvable solvable : list){
                json.put(solvable.editor.toJson());
            }
            return json.toString();
        }

        /**
         * Inserting at i keeps the list matched to the layout order; i must lie between 0 and the
         * current size.
         */
        public void add(int i, Editor et) {
            list.add(i, new Solvable(et));
        }

        public Editor getEditor(int i) {
            return list.get(i).editor;
        }

        public Solvable get(int i) {
            return list.get(i);
        }

        /**
         * Compares by identity rather than equals and gives -1 when the editor is not in the list.
         */
        public int getEditorIndex(Editor editor) {
            int i = 0;
            for (Solvable s : list) {
                if (s.editor == editor) {
                    return i;
                }
                i++;
            }
            return -1;
        }

        @Override
        public void run() {
            checkAndSolve();
        }

        /**
         * A single changed line triggers a full pass over every line, because lines below it may
         * read variables it sets.
         */
        public void checkAndSolve() {
            boolean solve = false;
            for (Solvable s : list) {
                if (s.isChanged()) {
                    solve = true;
                    break;
                }
            }
            if (solve) {
                solve();
            }
        }

        /**
         * A fresh model per pass means a variable exists only if a line above assigned it in this
         * same pass; the function table is not reset.
         */
        private void solve() {
            Map<String, Object> model = new HashMap<String, Object>();
            for (Solvable s : list) {
                s.solve(model, functions);
            }
        }

        /**
         * Fills model and functions with the effects of every line strictly above editor, without
         * touching those editors' answers; if editor is not in the list, all lines are applied.
         */
        public void prepareModel(Map<String, Object> model, Map<String, UserFunction> functions, Editor editor) {
            for (Solvable s : list) {
                if (s.editor == editor) {
                    break;
                }
                // The next check must still see an edit that this pass has solved.
                String last = s.last;
                s.solve(model, functions, false);
                s.last = last;
            }
        }
    }

    /**
     * Pairs an editor with the text it was last solved from and the last answer computed for it.
     */
    static public class Solvable {
        private String answer;
        /**
         * isChanged compares the raw editor text with this value, which solve stores trimmed and
         * passed through EvalUtils.trimBrackets, so any text those steps alter reports changed on
         * every check.
         */
        private String last = "";
        private Editor editor;

        public Solvable(Editor editor) {
            this.editor = editor;
        }

        public boolean isChanged() {
            return !editor.getText().equals(last);
        }

        public String getAnswer() {
            return answer;
        }

        /**
         * The two-argument form also writes the answer into the editor.
         */
        public void solve(Map<String, Object> model, Map<String, UserFunction> functions) {
            solve(model, functions, true);
        }

        /**
         * The kinds are tried in a fixed order: loop, plot and range first, then assignment,
         * function definition, equation and plain expression, so "x = 5" is an assignment rather
         * than an equation, while "f(x) = x*2" skips the assignment pattern because "(" follows
         * the name.
         */
        public void solve(Map<String, Object> model, Map<String, UserFunction> functions, boolean updateEditor) {
            boolean error = false;
            // Stored before evaluating, so a line that fails still counts as solved until its text
            // changes.
            last = editor.getText().trim();
            last = EvalUtils.trimBrackets(last);
            Logger.log("try to solve: " + last);
            Logger.log("functions: " + functions);
            // Loop line: the iterable expression is evaluated against the model; a result that is
            // not Iterable throws on the cast and marks the line as an error.
            if (editor.isFor()) {
                SolvableFor sf = editor.getSolvableFor();
                try {
                    Object obj = EvalUtils.evaluate(BrineTo.addMath(sf.iterable), model, functions);
                    Iterable iterable = (Iterable) obj;
                    for (Object item : iterable) {
                        // Each iteration starts from a copy of the model plus the loop variable,
                        // so nothing written into it reaches the next iteration or the lines
                        // below.
                        Map<String, Object> m = new HashMap<String, Object>(model);
                        m.put(sf.variable, item);
                        // Each child node of the loop block becomes its evaluation string,
                        // rewritten by addMath, and is run in turn.
                        for (String line : CollectionUtils.collect(sf.block.children(), new CollectionUtils.Closure<String, Node>() {
                            @Override
                            public String execute(Node node) {
                                return BrineTo.addMath(node.toEvaluateString());
                            }
                        })) {
                            EvalUtils.evaluate(line, m, functions);
                        }

                    }

                } catch (Exception e) {
                    error = true;
                    // Lines containing the "%empty%" marker still get the error flag but are not
                    // logged.
                    if (!last.contains("%empty%")) {
                        Logger.log("can not evaluate: " + last, e);
                    }
                }
                editor.setError(error);

            } else if (editor.isPlot()) {
                Logger.log("trying to plot");
                // Plots are always requested over the fixed range -100 to 100.
                int from = -100;
                int to = 100;
                try {
                    SolvablePlot sp = editor.getSolvablePlot();
                    editor.plot(model, functions, sp.functions, from, to);
                } catch (Exception e) {
                    if (!last.contains("%empty%")) {
                        Logger.log("can not evaluate: " + last, e);
                    }
                    error = true;
                }
                editor.setError(error);
            } else if (editor.isSolvableRange(model)) {
                SolvableRange sr = editor.getSolvableRange(model);
                try {
                    for (Integer i : sr.range) {
                        Map<String, Object> m = new HashMap<String, Object>(model);
                        m.put(sr.rangeVariable, i);
                        // Pads with nulls so set(i) is in bounds; for indices 2 and 3 on an empty
                        // list, three nulls are added and index 2 set, then one more null and
                        // index 3 set; a negative index throws and marks an error.
                        while (sr.list.size() <= i) {
                            sr.list.add(null);
                        }
                        sr.list.set(i, EvalUtils.evaluate(BrineTo.addMath(sr.expression), m, functions));
                    }

                } catch (Exception e) {
                    error = true;
                    if (!last.contains("%empty%")) {
                        Logger.log("can not evaluate: " + last, e);
                    }
                }
                editor.setError(error);
            } else {
                // Assignment: for "a = 2+3" the name "a" comes from group 1, "2+3" is evaluated,
                // and a is stored in the model so later lines can use it; unlike plain
                // expressions, the answer is toString, not format.
                Matcher m = field.matcher(last);
                if (m.find()) {
                    try {
                        String expression = BrineTo.addMath(last.substring(m.end()));
                        Object r = EvalUtils.evaluate(expression, model, functions);
                        model.put(m.group(1), r);
                        answer = r.toString();
                        if (updateEditor) {
                            editor.setAnswer(answer);
                        }
                    } catch (Exception e) {
                        if (updateEditor) {
                            editor.setAnswer(null);
                        }
                        error = true;
                        if (!last.contains("%empty%")) {
                            Logger.log("can not evaluate: " + last, e);
                        }
                    }

                } else if ((m = function.matcher(last)).find()) {
                    String args[] = null;
                    if (m.groupCount() > 1) {
                        args = m.group(2).substring(1, m.group(2).length() - 1).trim().split(",");
                    }
                    for (int i = 0; i < args.length; i++) {
                        args[i] = args[i].trim();
                    }
                    UserFunction userFunction = new UserFunction(m.group(1), BrineTo.addMath(last.substring(m.end())), args);
                    // Registering in the shared table makes the function visible to later lines in
                    // this pass and to every later pass.
                    functions.put(userFunction.getName(), userFunction);
                    if (updateEditor) {
                        editor.setAnswer(resources().getString(R.string.functionCreated));
                    }
                } else if (last.contains("=")) {// exp=0
                    String equality;
                    if (last.endsWith("=0")) {
                        equality = last;
                    } else {
                        String temp[] = last.split("=", 2);
                        equality = temp[0] + "-(" + temp[1] + ")=0";
                    }
                    try {
                        String expression = BrineTo.addMath(equality);
                        // The search samples the unknown in a copy, so it does not reach later lines.
                        FunctionHelper es = new FunctionHelper(expression, new HashMap<String, Object>(model), functions);
                        List<Float> zeroes = es.findZeros();
                        if (zeroes.isEmpty()) {
                            answer = resources().getString(R.string.noRoots);
                        } else {
                            // One root shows as a single formatted value, for example "x = 2.0";
                            // several roots show as the collected list of formatted values.
                            answer = es.getVariableName() + " = " + (zeroes.size() == 1 ? format(zeroes.get(0)) :
                                    CollectionUtils.collect(zeroes, new CollectionUtils.Closure<Object, Float>() {
                                        @Override
                                        public Object execute(Float value) {
                                            return BrineTo.format(value);
                                        }
                                    }));
                        }
                        if (updateEditor) {
                            editor.setAnswer(answer);
                        }
                    } catch (Exception e) {
                        if (updateEditor) {
                            editor.setAnswer(null);
                        }
                        error = true;
                        if (!last.contains("%empty%")) {
                            Logger.log("can not evaluate: " + last, e);
                        }
                    }
                } else {
                    // Plain expression: numbers go through format, other results through toString;
                    // a null result leaves answer and the editor as they were.
                    try {
                        String expression = BrineTo.addMath(last);
                        Object r = EvalUtils.evaluate(expression, model, functions);
                        if (r != null) {
                            if (r instanceof Number) {
                                answer = BrineTo.format(((Number) r).floatValue());
                            } else {
                                answer = r.toString();
                            }
                            if (updateEditor) {
                                editor.setAnswer(answer);
                            }
                        }
                    } catch (Exception e) {
                        if (updateEditor) {
                            editor.setAnswer(null);
                        }
                        error = true;
                        if (!last.contains("%empty%")) {
                            Logger.log("can not evaluate: " + last, e);
                        }
                    }
                }
                editor.setError(error);
            }
        }
    }

    /**
     * Order matters: the theme is set before super.onCreate and setContentView so the inflated
     * views use it, and instance is set before anything that might call the static helpers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Styled);
        super.onCreate(savedInstanceState);
        instance = this;
        clipboard = new Clipboard(this);
        setContentView(R.layout.main);
        handler = new Handler();
        font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        Logger.log("density: " + displaymetrics.density);
        Logger.log("density dpi: " + displaymetrics.densityDpi);

        keyboardAdapter = new KeyboardAdapter(getSupportFragmentManager());
        keyboardPager = (ViewPager) this.findViewById(R.id.pager);
        keyboardPager.setAdapter(keyboardAdapter);
        // The keyboard opens on its second page rather than the first.
        keyboardPager.setCurrentItem(1);

        wpa = new WorkspaceAdapter(getSupportFragmentManager());
        workspacePager = (ViewPager) this.findViewById(R.id.workspace_pager);
        workspacePager.setAdapter(wpa);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The crash notifier is registered only when the feature flag resource is true; its key
        // and endpoint come from string resources.
        if (getResources().getBoolean(R.bool.feature_errbit)) {
            AirbrakeNotifier.register(getApplicationContext(), getResources().getString(R.string.errbit_key), getResources().getString(R.string.errbit_endpoint));
            AirbrakeNotifier.setGzipUrl(getResources().getString(R.string.errbit_gzip));
        }
    }

    /**
     * Adds four always-visible actions: copy the selected node's evaluation string, paste by
     * appending to the current editor, undo and redo; each handler returns true to consume the
     * click.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(resources().getString(R.string.copy)).setIcon(R.drawable.copy)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Editor editor = workspace().editor();
                        if (editor != null) {
                            clipboard.set("expression", editor.getSelectedNode().toEvaluateString());
                        }
                        return true;
                    }

                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(resources().getString(R.string.paste)).setIcon(R.drawable.paste).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (clipboard.hasValue()) {
                    CharSequence pasteData = clipboard.get();
                    Editor editor = workspace().editor();
                    if (pasteData != null && editor != null) {
                        editor.append(pasteData.toString());
                    }
                }

                return true;
            }

        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(resources().getString(R.string.undo)).setIcon(R.drawable.ic_action_undo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                workspace().undo();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(resources().getString(R.string.redo)).setIcon(R.drawable.ic_action_redo).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                workspace().redo();
                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Rounds by adding 0.5 before truncating: at density 1.5, 10 dp gives 15.5 and then 15 px;
     * this rounding holds for non-negative values.
     */
    public static int dp2px(int dp) {
        return (int) (dp * displayMetrics().density + 0.5f);
    }

    /**
     * Shows or hides the panel with no editor to scroll into view.
     */
    static boolean showMyKeyboard(boolean show) {
        return instance.showMyKeyboard(show, null, null);
    }

    public static boolean showKeyboard(boolean b, Editor editor, ListenableScrollView sv) {
        return instance.showMyKeyboard(b, editor, sv);
    }

    /**
     * A positive delay, in milliseconds, posts the request through handler; the posted runnable
     * reads instance when it runs, not when it was posted.
     */
    public static void showKeyboard(final boolean b, final Editor editor, final ListenableScrollView sv, int delay) {
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    instance.showMyKeyboard(b, editor, sv);
                }
            }, delay);

        } else {
            instance.showMyKeyboard(b, editor, sv);
        }
    }


    /**
     * Returns true only when the panel actually changes state; when it is already shown, a show
     * request just scrolls, and when already hidden a hide request returns false so the back key
     * can fall through.
     */
    private boolean showMyKeyboard(boolean show, final Editor scrollTo, final ListenableScrollView sv) {
        Logger.log("showMyKeyboard. show: " + show + "\tscrollTo: " + scrollTo + "\tsv: " + sv);
        Logger.log("bottomPanelIsVisible: " + bottomPanelIsVisible);
        if (show) {
            if (!bottomPanelIsVisible) {
                bottomPanelIsVisible = true;
                Logger.log("keyboardAdapter.getHeight(): " + keyboardAdapter.getHeight());
                Logger.log("findViewById(R.id.workspace_pager).getHeight(): " + findViewById(R.id.workspace_pager).getHeight());
                Logger.log("diff: " + (findViewById(R.id.workspace_pager).getHeight() - keyboardAdapter.getHeight()));
                // Both sizes are derived from the current workspace height, so it must be read
                // before being reset: a 1000 px workspace with a 300 px keyboard shrinks to 700
                // px.
                keyboardPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardAdapter.getHeight()));
                findViewById(R.id.workspace_pager).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, findViewById(R.id.workspace_pager).getHeight() - keyboardAdapter.getHeight()));
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Scrolling waits for the slide to end so it measures against the final
                        // layout.
                        scrollTo(scrollTo, sv);
                    }
                });
                keyboardPager.setVisibility(View.VISIBLE);
                keyboardPager.startAnimation(animation);
                Logger.log("showMyKeyboard return true");
                // deliberately throws so that a stack trace gets logged
                try {
                    int a[] = new int[0];
                    a[1] = 8;
                } catch (Exception e) {
                    Logger.log("testing keyboard", e);
                }
                return true;
            }
            scrollTo(scrollTo, sv);
        } else {
            if (bottomPanelIsVisible) {
                Logger.log("hide keyboard");
                bottomPanelIsVisible = false;
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
                // The panel goes invisible at once, and the layout is restored only when the slide
                // finishes: keyboard height 0 and workspace back to MATCH_PARENT.
                keyboardPager.setVisibility(View.INVISIBLE);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        keyboardPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                        findViewById(R.id.workspace_pager).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                });
                keyboardPager.startAnimation(animation);
                return true;
            }
        }
        return false;
    }

    /**
     * Scrolls only when the editor is not fully visible; sv must be non-null whenever scrollTo is,
     * and its listener is switched off during the programmatic scroll so it does not react to it.
     */
    public static void scrollTo(Editor scrollTo, ListenableScrollView sv) {
        if (scrollTo != null) {
            int position = sv.getScrollY();
            int scrollHeight = sv.getHeight();
            // With scrollY 200 and height 500 the visible band is 200 to 700; an editor spanning
            // 650 to 720 ends past 700, so the view scrolls to 650.
            if (scrollTo.getTop() < position || scrollTo.getBottom() > position + scrollHeight) {
                sv.setListenerEnabled(false);
                sv.scrollTo(0, scrollTo.getTop());
                sv.setListenerEnabled(true);
            }
        }
    }

    /**
     * Menu shows the keyboard, back hides it or falls to the default handling, delete removes a
     * character, and any other key is appended only when its character is in chars.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMyKeyboard(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!showMyKeyboard(false)) {
                return super.onKeyUp(keyCode, event);
            } else {
                return false;
            }
        }
        Editor editor = workspace().editor();
        if (editor == null) {
            return false;
        }
        if (KeyEvent.KEYCODE_DEL == keyCode) {
            editor.backspace();
            return true;
        }
        // Keys with no character give 0, and that single NUL character does not match chars, so
        // such keys are ignored.
        String s = "" + (char) event.getUnicodeChar();
        // matches requires the whole one-character string to fit the class, so only single
        // accepted characters are appended.
        if (s.matches(chars.pattern())) {
            editor.append(s);
            return true;
        }
        return false;
    }

    public static DisplayMetrics displayMetrics() {
        return instance.displaymetrics;
    }

    /**
     * Asks the workspace adapter for the fragment at the pager's current page each time it is
     * called.
     */
    public static WorkspaceFragment workspace() {
        return instance.wpa.instantiateItem(instance.workspacePager, instance.workspacePager.getCurrentItem());
    }

    public static PlotterBundle getPlotterBundle() {
        return instance.plotterBundle;
    }


    /**
     * Stores the editor's bundle before starting PlotterActivity, which reads it through
     * getPlotterBundle.
     */
    public static void openPlotter(Editor editor) {
        instance.plotterBundle = editor.getPlotterBundle();
        Intent plotter = new Intent(instance, PlotterActivity.class);
        instance.startActivity(plotter);
    }

    public static Resources resources() {
        return instance.getResources();
    }

    /**
     * Float.parseFloat throws NumberFormatException for text that is not a number.
     */
    static String format(String s) {
        return format(Float.parseFloat(s));
    }

    /**
     * Multiplies by ten until the value is close to a whole number, then divides back: 2.5 fails
     * at round 3, becomes 25 with power 10, and gives "2.5"; the tolerance grows with power to
     * allow for float error after scaling.
     */
    static String format(float f) {
        int power = 1;
        for (int j = 0; j < 6; j++) {
            int i = Math.round(f);
            if (Math.abs(f - i) < 0.00001f * power) {
                return String.valueOf(i * 1.0f / power);
            }
            f = f * 10;
            power = 10 * power;
        }
        return String.valueOf(f);
    }

    /**
     * A name starting with a lowercase letter or underscore, a parenthesised list of such names
     * separated by commas, then optional spaces and "="; group 2 keeps the parentheses.
     */
    static final Pattern function = Pattern.compile("^([a-z_]+[a-zA-Z_\\d]*)(\\(([a-z_]+[a-zA-Z_\\d]* *,?)+\\)) *=");
    /**
     * Reuses one matcher via reset, so calls must not overlap; matches needs the whole string to
     * fit the pattern, unlike the find used in solve, so "f(x)=" matches but "f(x)=x" does not.
     */
    static final CollectionUtils.Closure<Boolean, String> functionMathes = new CollectionUtils.Closure<Boolean, String>() {
        Matcher matcher = function.matcher("");

        @Override
        public Boolean execute(String value) {
            return matcher.reset(value).matches();
        }
    };
    /**
     * Matches "speed2 = 5" with group 1 "speed2"; the name must start with a lowercase letter or
     * underscore.
     */
    static final Pattern field = Pattern.compile("^([a-z_]+[a-zA-Z_\\d]*) *=");

    static {
        // Runs once when the class loads, making float the default evaluation mode for every later
        // EvalUtils call.
        EvalUtils.setDefaultEvaluatingStrategy(EvalUtils.EvaluatingStrategy.FLOAT);
    }

    /**
     * Word boundaries stop partial rewrites: "sqrt(x)+pi" becomes "Math.sqrt(x)+Math.PI", and
     * "sin" inside "asin" is not replaced because no boundary separates "a" from "s".
     */
    static String addMath(String s) {
        return s.replaceAll("\\bsin\\b", "Math.sin")
                .replaceAll("\\bcos\\b", "Math.cos")
                .replaceAll("\\btan\\b", "Math.tan")
                .replaceAll("\\bacos\\b", "Math.acos")
                .replaceAll("\\basin\\b", "Math.asin")
                .replaceAll("\\batan\\b", "Math.atan")
                .replaceAll("\\babs\\b", "Math.abs")
                .replaceAll("\\bsqrt\\b", "Math.sqrt")
                .replaceAll("\\bpow\\b", "Math.pow")
                .replaceAll("\\bpi\\b", "Math.PI")
                .replaceAll("\\bln\\b", "Math.log")
                .replaceAll("\\blg\\b", "Math.log10")
                .replaceAll("\\btoRadians\\b", "Math.toRadians")
                .replaceAll("\\btoDegrees\\b", "Math.toDegrees");
    }
}
