/*
 * Builds one page of an on-screen keyboard as rows of SimpleButton views and sends each press to
 * the workspace editor. init picks one of four static button grids by page number. onCreateView
 * restores that page from saved state and calls initKeyboard, and onSaveInstanceState stores the
 * page back under "page". initKeyboard sizes buttons from the display width, separates rows and
 * buttons with one-pixel dividers, and records in the shared static height the tallest keyboard
 * built so far.
 */
package org.brineto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class KeyboadFragment extends Fragment {

    /**
     * Largest total keyboard height in pixels measured by any instance's initKeyboard; it is
     * shared by all pages and is only ever raised.
     */
    static int height;
    /**
     * Page number chosen in init, kept so it can be saved and restored with the fragment.
     */
    private int page;
    private Button[][] keyboard;

    /**
     * These grids are static, so every instance showing the same page reuses the same Button
     * objects; each inner array is one row, left to right.
     */
    private static Button[][] numbers = new Button[][]{
            {new Button(ButtonText._7), new Button(ButtonText._8), new Button(ButtonText._9), new Button(ButtonText.degree), new Button(ButtonText.backspace)},
            {new Button(ButtonText._4), new Button(ButtonText._5), new Button(ButtonText._6), new Button(ButtonText.minus), new Button(ButtonText.plus)},
            {new Button(ButtonText._1), new Button(ButtonText._2), new Button(ButtonText._3), new Button(ButtonText.divide), new Button(ButtonText.multiply)},
            {new Button(ButtonText.brackets), new Button(ButtonText._0), new Button(ButtonText.dot), new Button(ButtonText.sqrt), new Button(ButtonText.power)},
    };

    private static Button[][] mathFunctions = new Button[][]{
            {new Button(ButtonText.sin), new Button(ButtonText.cos), new Button(ButtonText.tg), new Button(ButtonText.ctg),},
            {new Button(ButtonText.asin), new Button(ButtonText.acos), new Button(ButtonText.atg), new Button(ButtonText.actg),},
            {new Button(ButtonText.toDegrees), new Button(ButtonText.ln), new Button(ButtonText.lg), new Button(ButtonText.log)},
            {new Button(ButtonText.abs)},
    };

    /**
     * The bottom row uses five double-width buttons, so it spans the same ten columns as the
     * letter rows above it.
     */
    private static Button[][] chars = new Button[][]{
            {new Button(ButtonText.q), new Button(ButtonText.w), new Button(ButtonText.e), new Button(ButtonText.r), new Button(ButtonText.t), new Button(ButtonText.y), new Button(ButtonText.u), new Button(ButtonText.i), new Button(ButtonText.o), new Button(ButtonText.p)},
            {new Button(ButtonText.a), new Button(ButtonText.s), new Button(ButtonText.d), new Button(ButtonText.f), new Button(ButtonText.g), new Button(ButtonText.h), new Button(ButtonText.j), new Button(ButtonText.k), new Button(ButtonText.l)},
            {new Button(ButtonText.colon), new Button(ButtonText.z), new Button(ButtonText.x), new Button(ButtonText.c), new Button(ButtonText.v), new Button(ButtonText.b), new Button(ButtonText.n), new Button(ButtonText.m), new Button(ButtonText.question)},
            {new Button(ButtonText.brackets, 2), new Button(ButtonText.equally, 2), new Button(ButtonText.up, 2), new Button(ButtonText.comma, 2), new Button(ButtonText.backspace, 2)},
    };

    private static Button[][] programming = new Button[][]{
            {new Button(ButtonText.squareBracketLeft), new Button(ButtonText.squareBracketRight), new Button(ButtonText.lower), new Button(ButtonText.greater)},
            {new Button(ButtonText.index, 2), new Button(ButtonText._for, 2)},
            {new Button(ButtonText.plot, 2), new Button(ButtonText.newLine, 2)},
    };

    public KeyboadFragment() {
    }

    /**
     * Maps page 0 to functions, 1 to digits and operators, 2 to letters and 3 to programming keys,
     * and returns this so it can be chained after the constructor; any other page leaves keyboard
     * unchanged.
     */
    public KeyboadFragment init(int page) {
        this.page = page;
        switch (page) {
            case 0:
                keyboard = mathFunctions;
                break;
            case 1:
                keyboard = numbers;
                break;
            case 2:
                keyboard = chars;
                break;
            case 3:
                keyboard = programming;
                break;
        }
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keyboard, container, false);
        // Saved state overrides the page and falls back to page 1, the number pad, if the key is
        // missing; on first creation init must already have run, because initKeyboard reads
        // keyboard[0].
        if (savedInstanceState != null)
            init(savedInstanceState.getInt("page", 1));
        initKeyboard((LinearLayout) view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }

    private void initKeyboard(final LinearLayout bottomPanel) {
        int width = BrineTo.displayMetrics().widthPixels;
        int inrow = 0;
        // The colspan total of the first row defines how many columns wide the page is.
        for (int i = 0; i < keyboard[0].length; i++) inrow += keyboard[0][i].colspan;
        // Rounds the column width to the nearest pixel and takes one off for the one-pixel divider
        // beside each button; for a 1080-pixel screen and the five-column number pad, 1080/5 = 216
        // becomes 215.
        int itemWidth = (int) (width * 1f / inrow + 0.5f) - 1;
        final int color = Color.parseColor("#0Fbebebe");
        // Local running total of divider and row heights; it shadows the static field until the
        // comparison at the end.
        int height = 0;
        for (Button[] in : keyboard) {
            // A horizontal divider goes only between rows, never above the first, and adds its one
            // pixel to the height.
            if (bottomPanel.getChildCount() != 0) {
                View v = new View(getActivity()) {
                    @Override
                    public void onDraw(Canvas c) {
                        Paint p = new Paint();
                        p.setColor(color);
                        c.drawPaint(p);
                    }
                };
                v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                height++;
                bottomPanel.addView(v);
            }
            LinearLayout row = new LinearLayout(getActivity());
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            int cols = 0;

            for (int i = 0; i < in.length; i++) cols += in[i].colspan;
            // Shorter rows are centred with left padding of half the missing width, so the lone
            // abs row of the four-column function page gets itemWidth*3/2; the check compares
            // against the first row's button count, not its colspan total.
            if (cols < keyboard[0].length)
                row.setPadding(itemWidth * (keyboard[0].length - cols) / 2, 0, 0, 0);

            SimpleButton b = null;
            for (int i = 0; i < in.length; i++) {
                final ButtonText bt = in[i].buttonText;
                // Each row starts with a vertical divider, and every button is then followed by
                // one.
                if (row.getChildCount() == 0) {
                    View v = new View(getActivity()) {
                        @Override
                        public void onDraw(Canvas c) {
                            Paint p = new Paint();
                            p.setColor(color);
                            c.drawPaint(p);
                        }
                    };
                    v.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
                    row.addView(v);
                }
                b = new SimpleButton(getActivity());
                b.setButtonText(bt);
                b.setWidth(itemWidth * in[i].colspan);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Presses are ignored while the workspace has no editor.
                        if (BrineTo.workspace().editor() == null)
                            return;
                        // A button whose out text is null acts as backspace; up and newLine call
                        // their own editor actions, and every other button appends its out text.
                        if (bt.out != null) {
                            if (bt == ButtonText.up) {
                                BrineTo.workspace().editor().selectParent();
                            } else if (bt == ButtonText.newLine) {
                                BrineTo.workspace().editor().appendNewLine();
                            } else {
                                BrineTo.workspace().editor().append(bt.out);
                            }
                        } else {
                            BrineTo.workspace().editor().backspace();
                        }
                    }
                });
                row.addView(b);
                View v = new View(getActivity()) {
                    @Override
                    public void onDraw(Canvas c) {
                        Paint p = new Paint();
                        p.setColor(color);
                        c.drawPaint(p);
                    }
                };
                v.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
                row.addView(v);
            }
            // The row's height is taken from the last button created in it.
            height += b.getCalculatedHeight();
            bottomPanel.addView(row);
        }
        // Only raises the shared height, so it ends up holding the tallest page built so far.
        if (height > KeyboadFragment.height) KeyboadFragment.height = height;
    }

    /**
     * One grid cell: the key it shows and how many column widths it spans.
     */
    private static class Button {
        final ButtonText buttonText;
        final int colspan;

        public Button(ButtonText buttonText) {
            this(buttonText, 1);
        }

        public Button(ButtonText buttonText, int colspan) {
            this.buttonText = buttonText;
            this.colspan = colspan;
        }

    }
}
