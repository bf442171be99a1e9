/*
 * Drives the app under Robolectric to check plot lines and the plotter screen. plotLine types a
 * function and its plot line, open taps that line's graph and starts the plotter from the recorded
 * intent, and show hands the plotter's fake surface a surfaceCreated call so its drawer exists.
 * Touches are built by event and fed straight to Plotter.onTouchEvent, and shows renders the
 * drawer's frame by reflection. The fields activity, screen and plotter are shared by the helpers
 * and the tests, and close tears the screen down after each test that opened one.
 */
package org.brineto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plot lines and the plotter screen (jobs J10 and J11).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlotTest {

    private BrineTo activity;
    /**
     * Null until show runs, which tells close whether a plotter screen needs tearing down.
     */
    private ActivityController<PlotterActivity> screen;
    private Plotter plotter;

    /**
     * f(x) = x^2 - 4 and its plot line, as typed.
     */
    private Editor plotLine() {
        activity = Ui.start();
        Ui.lines(activity, "f(x)=x^2");
        Ui.up(activity);
        Ui.type(activity, "-4");
        Ui.lines(activity, "plot(f)");
        return Ui.line(1);
    }

    /**
     * A tap on the plot line's graph opens the plotter screen; its surface is then created.
     */
    private PlotterActivity open(Editor line) {
        // Aims at the line's horizontal middle, 40 px above its bottom edge. Robolectric only
        // records the started activity, so the test builds the activity from that intent itself.
        Ui.tap(line, line.getWidth() / 2f, line.getHeight() - 40);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlotterActivity.class.getName(), intent.getComponent().getClassName());
        return show(Robolectric.buildActivity(PlotterActivity.class, intent).setup());
    }

    private PlotterActivity show(ActivityController<PlotterActivity> controller) {
        screen = controller;
        Ui.idle();
        plotter = (Plotter) controller.get().findViewById(R.id.surfaceView);
        // The fake holder creates no surface by itself, so every registered callback is told that
        // one was created.
        SurfaceHolder holder = shadowOf(plotter).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(plotter).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller.get();
    }

    @After
    public void close() {
        if (screen != null) {
            for (SurfaceHolder.Callback callback : shadowOf(plotter).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(shadowOf(plotter).getFakeSurfaceHolder());
            }
            screen.pause().stop().destroy();
        }
    }

    /**
     * What the live surface shows: its drawer's frame, drawn into a bitmap.
     */
    private Bitmap shows() throws Exception {
        // drawer is private to Plotter, and draw(Canvas) is looked up on its runtime class, then
        // run into a bitmap of the plotter's size.
        Field field = Plotter.class.getDeclaredField("drawer");
        field.setAccessible(true);
        Object drawer = field.get(plotter);
        Method draw = drawer.getClass().getDeclaredMethod("draw", Canvas.class);
        draw.setAccessible(true);
        Bitmap bitmap = Bitmap.createBitmap(plotter.getWidth(), plotter.getHeight(), Bitmap.Config.ARGB_8888);
        draw.invoke(drawer, new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Lets the drawer's slide run to its end.
     */
    private static void settle(DrawerLayout drawer) {
        // Fifty rounds of 20 ms give the slide one second of looper time, each round preceded by
        // computeScroll to move it on.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private static MotionEvent event(int action, float... xy) {
        // xy holds x, y pairs, one per pointer, and pointer i gets id i; for example 200, 400,
        // 300, 400 makes two pointers.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers 100 px apart that move to 200 px apart.
     */
    private void pinch() {
        // The spread grows from 100 to 200 px, a ratio of 2, while the midpoint stays at x 250.
        plotter.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 300, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 400, 350, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 400, 350, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_UP, 150, 400));
    }

    private void drag(float fromX, float toX) {
        plotter.onTouchEvent(event(MotionEvent.ACTION_DOWN, fromX, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_MOVE, toX, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_UP, toX, 400));
    }

    /**
     * How opaque the action bar item's icon is drawn.
     */
    private static int opacity(PlotterActivity screen, String title) {
        // Finds the item by content description and returns the highest alpha of any pixel, 255 if
        // any pixel is fully opaque.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap bitmap = Ui.draw(found.get(0));
        int max = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                max = Math.max(max, Color.alpha(bitmap.getPixel(x, y)));
            }
        }
        return max;
    }

    @Test
    public void plotLineDrawsTheGraphOfFunctionsAbove() {
        activity = Ui.start();
        Ui.lines(activity, "f(x)=x^2", "g(x)=sin(x)", "plot(f,g)");
        Editor line = Ui.line(2);
        Bitmap drawn = Ui.draw(line);
        // A drawn graph makes the line taller than half the screen.
        assertTrue(line.getHeight() > BrineTo.displayMetrics().heightPixels / 2);
        // More than 100 pixels in each of the first two graph colours show both functions drawn.
        assertTrue(Ui.count(drawn, line.getResources().getColor(R.color.graph_1)) > 100);
        assertTrue(Ui.count(drawn, line.getResources().getColor(R.color.graph_2)) > 100);
        assertFalse(Ui.errorBar(Ui.line(0)));
    }

    @Test
    public void moreThanFourFunctionsShowTheErrorBar() {
        activity = Ui.start();
        Ui.lines(activity, "f(x)=x", "plot(f,f,f,f,f)", "1");
        assertTrue(Ui.errorBar(Ui.line(1)));
        assertTrue(Ui.line(1).getHeight() < BrineTo.displayMetrics().heightPixels / 2);
    }

    @Test
    public void plotterScreenDragsZoomsAndSavesTheViewToTheLine() throws Exception {
        Editor line = plotLine();
        PlotterActivity screen = open(line);
        assertEquals(2f, plotter.getZoomX(), 0f);
        assertTrue(Ui.count(shows(), line.getResources().getColor(R.color.graph_1)) > 100);
        // a cancelled two-finger touch leaves the next touch a drag
        plotter.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400, 300, 400));
        plotter.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 200, 400, 300, 400));
        // After this 100 px drag to the left at zoom 2, the test expects a centre x of 50.
        drag(300, 200);
        assertEquals(50f, plotter.getCenterX(), 0.01f);
        pinch();
        // The pinch doubles the spread, so both zooms go from 2 to 4.
        assertEquals(4f, plotter.getZoomX(), 0.01f);
        assertEquals(4f, plotter.getZoomY(), 0.01f);
        Ui.action(screen, "Save");
        assertTrue(screen.isFinishing());
        PlotterBundle bundle = line.getPlotterBundle();
        assertEquals(2f, bundle.getZoomX(), 0.01f);
        assertEquals(50f, bundle.getCenter().x, 0.01f);
        // The line's bundle stays flagged as updated until the line is next drawn.
        assertTrue(bundle.isUpdated());
        Ui.draw(line);
        assertFalse(bundle.isUpdated());
    }

    @Test
    public void zoomItemCyclesBothAxesXAndY() {
        // Each Zoom press moves to the next axis mode: the pinches show x alone, then y alone,
        // then both again, going from 2, 2 to 8, 8.
        PlotterActivity screen = open(plotLine());
        Ui.action(screen, "Zoom");
        pinch();
        assertEquals(4f, plotter.getZoomX(), 0.01f);
        assertEquals(2f, plotter.getZoomY(), 0.01f);
        Ui.action(screen, "Zoom");
        pinch();
        assertEquals(4f, plotter.getZoomX(), 0.01f);
        assertEquals(4f, plotter.getZoomY(), 0.01f);
        Ui.action(screen, "Zoom");
        pinch();
        assertEquals(8f, plotter.getZoomX(), 0.01f);
        assertEquals(8f, plotter.getZoomY(), 0.01f);
    }

    @Test
    public void traceShowsValuesAndSnapsToMarkedPoints() throws Exception {
        PlotterActivity screen = open(plotLine());
        ListView list = (ListView) screen.findViewById(R.id.left_drawer);
        // Item 2 of the drawer list turns on the zero marks, as the drawer test shows; the two
        // pinches take the zoom from 2 to 8.
        list.performItemClick(list.getChildAt(2), 2, 2);
        pinch();
        pinch();
        Ui.action(screen, "Trace");
        // While Trace is active, its icon is drawn more opaque than Move's.
        assertTrue(opacity(screen, "Trace") > opacity(screen, "Move"));
        // Screen x of the point x = 2, a zero of x^2 - 4: half the width plus (2 minus centre)
        // times zoom; for example, with centre 0 and zoom 8 it lies 16 px right of the middle.
        float zero = plotter.getWidth() / 2f + (2 - plotter.getCenterX()) * plotter.getZoomX();
        Bitmap plain = shows();
        plotter.onTouchEvent(event(MotionEvent.ACTION_DOWN, zero, 300));
        assertEquals(2f, plotter.getTracePoint().x, 0.01f);
        Bitmap atZero = shows();
        assertFalse(atZero.sameAs(plain));
        // At zoom 8, 6 px is 0.75 units and leaves the snapped point in place, while 40 px, 5
        // units, moves the trace off it.
        plotter.onTouchEvent(event(MotionEvent.ACTION_MOVE, zero + 6, 300));
        assertTrue(shows().sameAs(atZero));
        plotter.onTouchEvent(event(MotionEvent.ACTION_MOVE, zero + 40, 300));
        assertFalse(shows().sameAs(atZero));
        plotter.onTouchEvent(event(MotionEvent.ACTION_UP, zero + 40, 300));
        Ui.action(screen, "Move");
        assertNull(plotter.getTracePoint());
        assertTrue(opacity(screen, "Move") > opacity(screen, "Trace"));
    }

    @Test
    public void drawerTogglesMarkMinimumsMaximumsAndZeros() throws Exception {
        PlotterActivity screen = open(plotLine());
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        // The menu key opens the drawer, and settle lets it finish sliding.
        Ui.key(screen, KeyEvent.KEYCODE_MENU);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        int markers = screen.getResources().getColor(R.color.traceLabels);
        int before = Ui.count(shows(), markers);
        ListView list = (ListView) screen.findViewById(R.id.left_drawer);
        PlotterBundle bundle = BrineTo.getPlotterBundle();
        // Item 0 toggles minimums and item 2 toggles zeros; maximums stay off, and the extra marks
        // add pixels in the marker colour.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(bundle.isDrawMinimums());
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(bundle.isDrawZeros());
        assertFalse(bundle.isDrawMaximums());
        assertTrue(Ui.count(shows(), markers) > before);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(bundle.isDrawMinimums());
        // The home view may itself not be clickable, so the loop climbs to the first clickable
        // parent, whose click closes the drawer.
        View home = screen.getWindow().getDecorView().findViewById(android.R.id.home);
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        home.performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        Ui.key(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsZoomCentreAndTrace() throws Exception {
        PlotterActivity screen = open(plotLine());
        // Drag and pinch leave centre x 50 and zoom 4, the values the recreated screen must show.
        drag(300, 200);
        pinch();
        Ui.action(screen, "Trace");
        plotter.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 300));
        // Copied because show replaces plotter with the new screen's view.
        PointFValue trace = new PointFValue(plotter.getTracePoint().x, plotter.getTracePoint().y);
        Bundle state = new Bundle();
        this.screen.saveInstanceState(state);
        // close destroys the old surface and activity before the same intent is built again with
        // the saved state.
        close();
        PlotterActivity again = show(Robolectric.buildActivity(PlotterActivity.class, screen.getIntent()).setup(state));
        assertEquals(4f, plotter.getZoomX(), 0.01f);
        assertEquals(50f, plotter.getCenterX(), 0.01f);
        assertEquals(trace.x, plotter.getTracePoint().x, 0.01f);
        assertEquals(trace.y, plotter.getTracePoint().y, 0.01f);
        assertTrue(opacity(again, "Trace") > opacity(again, "Move"));
    }

    /**
     * Keeps the trace coordinates as plain floats, read before the screen is recreated.
     */
    private static class PointFValue {
        final float x;
        final float y;

        PointFValue(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
