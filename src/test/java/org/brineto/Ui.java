package org.brineto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What a person does to the running app: taps, typing, keyboard keys and action bar items.
 */
class Ui {

    static ActivityController<BrineTo> controller;

    static BrineTo start() {
        controller = Robolectric.buildActivity(BrineTo.class).setup();
        BrineTo activity = controller.get();
        draw(activity.getWindow().getDecorView());
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /**
     * A finger down and up at (x, y) in the view's own coordinates, on the window as it is drawn
     * now, and not so soon after the last tap that an editor takes it for a double tap.
     */
    static void tap(View view, float x, float y) {
        draw(view.getRootView());
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        touch(view, x, y);
    }

    /**
     * A tap on a node of the formula as the editor draws it.
     */
    static void tap(Editor editor, Node node) {
        BrineTo.scrollTo(editor, (ListenableScrollView) workspace().getView().findViewById(R.id.main_layout));
        draw(editor.getRootView());
        tap(editor, node.point.x, node.point.y);
    }

    /**
     * Two taps at once, as an editor's double tap.
     */
    static void doubleTap(View view, float x, float y) {
        tap(view, x, y);
        touch(view, x, y);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Each character as a hardware keyboard sends it.
     */
    static void type(android.app.Activity activity, String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            if (event.getKeyCode() != KeyEvent.KEYCODE_SHIFT_LEFT) {
                activity.dispatchKeyEvent(event);
            }
        }
        idle();
    }

    static void key(android.app.Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /**
     * Presses the key at row and column of a keyboard page, after swiping the pager to it.
     */
    static void press(BrineTo activity, int page, int row, int column) {
        View button = button(activity, page, row, column);
        long now = SystemClock.uptimeMillis();
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /**
     * The key at row and column of a keyboard page, with the pager swiped to it.
     */
    static View button(BrineTo activity, int page, int row, int column) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        idle();
        ViewGroup keys = (ViewGroup) ((ViewGroup) ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, page)).getView()).getChildAt(0);
        return ((ViewGroup) keys.getChildAt(2 * row)).getChildAt(2 * column + 1);
    }

    /**
     * The letters page's up key: the selection climbs out of a power, index or bracket.
     */
    static void up(BrineTo activity) {
        press(activity, 2, 3, 2);
    }

    /**
     * A tap on the "tap to add a new line" label.
     */
    static void newLine() {
        workspace().getView().findViewById(R.id.labelTapToAddNewLine).performClick();
    }

    /**
     * Clicks the action bar item whose title is given.
     */
    static void action(android.app.Activity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, title,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    static Bitmap draw(View view) {
        idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static WorkspaceFragment workspace() {
        return BrineTo.workspace();
    }

    static Editor line(int i) {
        return workspace().getSolver().getEditor(i);
    }

    /**
     * Puts each text into a new line below the others, as a person does: a tap on the first
     * editor, then a tap on the "tap to add a new line" label.
     */
    static void lines(BrineTo activity, String... texts) {
        for (String text : texts) {
            if (workspace().editor() == null) {
                tap(workspace().getView().findViewById(R.id.editor));
            } else {
                newLine();
            }
            type(activity, text);
        }
    }

    /**
     * Whether the editor shows its red error bar (drawn only while it is not selected).
     */
    static boolean errorBar(Editor editor) {
        return draw(editor).getPixel(1, editor.getHeight() / 2) == editor.getResources().getColor(R.color.error);
    }

    /**
     * Pixels of about the given colour.
     */
    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) < 18 && Math.abs(Color.green(p) - Color.green(color)) < 18
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 18) {
                    n++;
                }
            }
        }
        return n;
    }
}
