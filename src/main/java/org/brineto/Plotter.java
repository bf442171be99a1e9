/*
 * Renders user functions on a SurfaceView with panning, pinch zoom and a value cursor, and can
 * also render them once into a bitmap. Touch events on the UI thread change the Drawer's center,
 * zoom and trace point. The Drawer thread copies those values at the start of each frame, draws
 * axes and ticks, and asks the Solver for a PathHolder of sampled points. The Solver samples every
 * function past both screen edges and finds zeros and extremes, either on its own thread (woken by
 * getPath) or inline when that thread was never started, as in plot. Settings given before the
 * surface exists are held and applied in surfaceCreated.
 */
package org.brineto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bordl.utils.CollectionUtils;
import org.bordl.utils.evaluation.UserFunction;

public class Plotter extends SurfaceView implements SurfaceHolder.Callback {

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    private static final String TAG = "Touch";
    /**
     * Screen position of the last processed single-finger point; ACTION_MOVE drags by the
     * difference from it and then moves it to the new point.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private int mode = NONE;
    /**
     * Number of fingers currently down: raised on each down event, lowered on each up event, and
     * reset to zero on cancel.
     */
    private int touches = 0;
    /**
     * Finger spacing and both zoom values at the moment the second finger lands. Pinch scales are
     * applied to these baselines, not to the current zoom, so repeated move events do not
     * compound.
     */
    private float oldDist;
    private float oldZoomX;
    private float oldZoomY;
    /**
     * Time the gesture last went from two fingers back to one. It starts at zero, so the first
     * drag is not delayed.
     */
    private long lastZoom;
    /**
     * Set by the first accepted drag move, so later moves skip the 100 ms check; cleared when a
     * second finger lands.
     */
    private boolean dragging = false;

    private Drawer drawer;
    /**
     * Raised when a zoom, center or trace setter runs before the drawer exists. surfaceCreated
     * then uses the saved values below instead of the bundle's, and clears the flag.
     */
    private boolean restore = false;
    private float savedZoomX;
    private float savedZoomY;
    private float savedCenterX;
    private float savedCenterY;
    /**
     * Saved trace point in math coordinates; it is turned into screen pixels once the drawer and
     * view size exist.
     */
    private PointF savedTracePoint;
    private ZoomMode zoomMode = ZoomMode.NORMAL;
    private TouchMode touchMode = TouchMode.MOVE;

    public Plotter(Context context) {
        super(context);
        init(context);
    }

    public Plotter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Plotter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Cycles NORMAL to X to Y and back to NORMAL, and returns the drawable id of the icon for the
     * new mode. The -1 start value is never returned for the three listed modes.
     */
    public int changeZoomMode() {
        int res = -1;
        switch (zoomMode) {
            case X:
                zoomMode = ZoomMode.Y;
                res = R.drawable.ic_action_zoom_y;
                break;
            case Y:
                zoomMode = ZoomMode.NORMAL;
                res = R.drawable.ic_action_zoom;
                break;
            case NORMAL:
                zoomMode = ZoomMode.X;
                res = R.drawable.ic_action_zoom_x;
                break;
        }

        return res;
    }

    /**
     * Leaving TRACE removes the cursor. This uses the drawer directly, so it relies on
     * surfaceCreated having built it.
     */
    public void setTouchMode(TouchMode touchMode) {
        this.touchMode = touchMode;
        if (touchMode != TouchMode.TRACE) {
            drawer.clearTracePoint();
        }
    }

    public float getZoomX() {
        return drawer.zoomX;
    }

    public float getZoomY() {
        return drawer.zoomY;
    }

    public float getCenterX() {
        return drawer.center.x;
    }

    public float getCenterY() {
        return drawer.center.y;
    }

    /**
     * These toggles pass through to the bundle shared with the drawer, whose flags drawPoints
     * reads on every frame; they return whatever the bundle returns.
     */
    public boolean switchDrawZeros() {
        return drawer.bundle.switchDrawZeros();
    }

    public boolean switchDrawMinimums() {
        return drawer.bundle.switchDrawMinimums();
    }

    public boolean switchDrawMaximums() {
        return drawer.bundle.switchDrawMaximums();
    }

    public boolean isDrawMinimums() {
        return drawer.bundle.isDrawMinimums();
    }

    public boolean isDrawMaximums() {
        return drawer.bundle.isDrawMaximums();
    }

    public boolean isDrawZeros() {
        return drawer.bundle.isDrawZeros();
    }

    /**
     * Converts the drawer's trace point from screen pixels back to math coordinates using the
     * current center and zoom, or returns null when there is no drawer or no cursor. Example:
     * width 800, center x 0 and zoomX 40 turn screen x 600 into (600 - 400) / 40 = 5.
     */
    public PointF getTracePoint() {
        return (drawer == null || drawer.tracePoint == null) ? null : new PointF(convertXscreenToMath(drawer.tracePoint.x, drawer.center.x, getWidth() / 2, drawer.zoomX),
                convertYscreenToMath(drawer.tracePoint.y, drawer.center.y, getHeight() / 2, drawer.zoomY));
    }

    /**
     * Each setter writes straight into the drawer when it exists; otherwise it stores the value
     * and raises restore for surfaceCreated.
     */
    public void setZoomX(float zoomX) {
        if (drawer == null) {
            restore = true;
            savedZoomX = zoomX;
        } else {
            drawer.zoomX = zoomX;
        }
    }

    public void setZoomY(float zoomY) {
        if (drawer == null) {
            restore = true;
            savedZoomY = zoomY;
        } else {
            drawer.zoomY = zoomY;
        }
    }

    public void setCenterX(float centerX) {
        if (drawer == null) {
            restore = true;
            savedCenterX = centerX;
        } else {
            drawer.center.x = centerX;
        }
    }

    public void setCenterY(float centerY) {
        if (drawer == null) {
            restore = true;
            savedCenterY = centerY;
        } else {
            drawer.center.y = centerY;
        }
    }

    /**
     * The incoming point is in math units. With a drawer present, it is converted to screen pixels
     * using the current center, zoom and view size, which is the form drawer.tracePoint keeps.
     */
    public void setTracePoint(PointF tracePoint) {
        if (drawer == null) {
            restore = true;
            savedTracePoint = tracePoint;
        } else {
            drawer.tracePoint = tracePoint == null ? null : new PointF(convertXmathToScreen(tracePoint.x, drawer.center.x, getWidth() / 2, drawer.zoomX),
                    convertYmathToScreen(tracePoint.y, drawer.center.y, getHeight() / 2, drawer.zoomY));
        }
    }

    /**
     * Ends the drawer's work through onDestroy, which for FunctionDrawer also stops the Solver
     * loop. It relies on the drawer existing.
     */
    public void destroy() {
        drawer.onDestroy();
    }

    private void init(Context context) {
        // Registers for surface callbacks. All drawing setup waits for surfaceCreated, when the
        // view size is known.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Any failure while building the solver or drawer is logged, and the render thread
            // then starts only if a drawer was made.
            final PlotterBundle bundle = BrineTo.getPlotterBundle();

            final Map<String, UserFunction> functions = bundle.getFunctions();
            final Map<String, Object> model = bundle.getModel();
            // Names from the plot list are turned into clones of their definitions, and the Solver
            // evaluates these clones rather than the bundle's own objects.
            final List<UserFunction> collect = CollectionUtils.collect(bundle.getFunctionsToPlot(), new CollectionUtils.Closure<UserFunction, String>() {
                @Override
                public UserFunction execute(String input) {
                    UserFunction f = functions.get(input).clone();
                    f.setNotCreateOwnModel(true);
                    f.setUserFunctions(functions);
                    return f;
                }
            });
            // The FunctionDrawer constructor that takes the holder also starts the Solver thread,
            // so getPath hands work to that thread instead of solving inline.
            Solver solver = new Solver(getWidth(), getHeight(), model, collect);
            drawer = new FunctionDrawer(getHolder(), solver, bundle, getWidth(), getHeight());
            // The saved trace point is converted with the saved center and zoom (which the drawer
            // now also holds), and the view switches to TRACE so the restored cursor stays in use.
            if (restore) {
                drawer.zoomX = savedZoomX;
                drawer.zoomY = savedZoomY;
                drawer.setCenter(savedCenterX, savedCenterY);
                if (savedTracePoint != null) {
                    drawer.tracePoint = new PointF(convertXmathToScreen(savedTracePoint.x, savedCenterX, getWidth() / 2, savedZoomX), convertYmathToScreen(savedTracePoint.y, savedCenterY, getHeight() / 2, savedZoomY));
                    setTouchMode(TouchMode.TRACE);
                }
                restore = false;
            } else {
                // Without saved state, the view starts from the bundle's center at twice the
                // bundle's zoom; plot uses the bundle's zoom unchanged.
                drawer.setCenter(bundle.getCenter());
                drawer.zoomX = 2f * bundle.getZoomX();
                drawer.zoomY = 2f * bundle.getZoomY();
            }
        } catch (Exception e) {
            Logger.log(e.getMessage(), e);
        }
        if (drawer != null)
            drawer.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh) {
        if (drawer != null) {
            drawer.stopDrawing();
            // surfaceCreated builds a new drawer and solver, so this solver thread ends too.
            drawer.onDestroy();
        }
    }

    /**
     * Pausing parks the render thread in Drawer.run until resume notifies it; both calls do
     * nothing before the drawer exists.
     */
    public void pause() {
        if (drawer != null)
            drawer.pauseDrawing();
    }

    public void resume() {
        if (drawer != null)
            drawer.resumeDrawing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle touch events here...
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchMode == TouchMode.TRACE) {
                    // In TRACE mode, each new finger moves the cursor to the point it touched, in
                    // screen pixels.
                    drawer.setTracePoint(event.getX(), event.getY());
                }
                touches++;
                // Only the first and second fingers start a gesture; a third or later finger just
                // raises the count.
                switch (touches) {
                    case 1:
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                        break;
                    case 2:
                        // Zoom baselines are taken now, and ACTION_MOVE multiplies them by newDist
                        // / oldDist.
                        dragging = false;
                        oldDist = spacing(event);
                        oldZoomX = drawer.zoomX();
                        oldZoomY = drawer.zoomY();
                        midPoint(mid, event);
                        mode = ZOOM;
                        Logger.log(TAG, "mode=ZOOM");
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the gesture of every finger down.
                touches = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL ? 0 : touches - 1;
                // Going back to one finger restarts the drag from the position of the finger that
                // stays and records the time used by the delay in ACTION_MOVE.
                if (touches == 1) {
                    lastZoom = System.currentTimeMillis();
                    int stays = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
                    start.set(event.getX(stays), event.getY(stays));
                    mode = DRAG;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A single finger moves the view only when a drag is already running or more than
                // 100 ms have passed since two fingers became one. This keeps the finger left over
                // after a pinch from making the view jump.
                if (mode == DRAG && (dragging || System.currentTimeMillis() - lastZoom > 100)) {
                    dragging = true;
                    switch (touchMode) {
                        case MOVE:
                            // drag divides by zoom, so the content follows the finger: with zoomX
                            // 40, a move 40 px right gives start.x - x = -40 and center.x drops by
                            // 1. The y difference is negated because screen y grows downward while
                            // math y grows upward.
                            drawer.drag(start.x - event.getX(), -(start.y - event.getY()));
                            start.set(event.getX(), event.getY());
                            break;
                        case TRACE:
                            drawer.setTracePoint(event.getX(), event.getY());
                            break;
                    }
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    // Pinches with the fingers 30 px apart or closer are ignored. Example: oldDist
                    // 200, newDist 300 and oldZoomX 40 give zoomX 40 * 1.5 = 60.
                    if (newDist > 30f) {
                        float scale = newDist / oldDist;
                        switch (zoomMode) {
                            case X:
                                drawer.zoomX(oldZoomX * scale);
                                break;
                            case Y:
                                drawer.zoomY(oldZoomY * scale);
                                break;
                            case NORMAL:
                                drawer.zoomX(oldZoomX * scale);
                                drawer.zoomY(oldZoomY * scale);
                                break;
                        }
                    }
                }
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Distance in pixels between the first two pointers, the measure the pinch scale is built
     * from.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * zoom is pixels per math unit and w is half the view width. Example: w 400, cx 0 and zoomX 40
     * turn screen x 600 into 200 / 40 + 0 = 5.
     */
    private static float convertXscreenToMath(float x, float cx, float w, float zoomX) {
        return ((x - w) / zoomX) + cx;
    }

    /**
     * The sign flip turns downward screen y into upward math y: h 300, cy 0 and zoomY 40 turn
     * screen y 220 into -(-80 / 40) = 2.
     */
    private static float convertYscreenToMath(float y, float cy, float h, float zoomY) {
        return -((y - h) / zoomY) + cy;
    }

    /**
     * Inverse of convertYscreenToMath: math y 2 with h 300, cy 0 and zoomY 40 gives 300 - 80 =
     * 220.
     */
    private static float convertYmathToScreen(float y, float cy, float h, float zoomY) {
        return h - (y - cy) * zoomY;
    }

    /**
     * Inverse of convertXscreenToMath: math x 5 with cx 0, zoomX 40 and w 400 gives 600.
     */
    private static float convertXmathToScreen(float x, float cx, float w, float zoomX) {
        return (x - cx) * zoomX + w;
    }

    /**
     * For a positive range, picks a tick spacing of 1, 2 or 5 times a power of ten, rounded down
     * from (to - from) / drawPointsFactor. Example: range 300 with factor 4 gives 75; the loop
     * stops at factor 100, drops back to 10, and (int) 75 / 10 = 7 is cut to 5, so 50. Range 0.12
     * gives 0.03; factor grows to 100, 3 is cut to 2, so 0.02.
     */
    static float getLowerDegree(float from, float to, int drawPointsFactor) {
        float step;
        float count = to - from;
        step = count / drawPointsFactor;
        if (step > 1) {
            int factor = 10;
            while (step / factor > 1) {
                factor *= 10;
            }
            factor /= 10;

            int s = (int) step / factor;
            if (s >= 5) {
                s = 5;
            } else if (s >= 2) {
                s = 2;
            }

            step = s * factor;
        } else {
            int factor = 10;
            while (factor * step < 1) {
                factor *= 10;
            }

            int s = (int) (factor * step);
            if (s >= 5) {
                s = 5;
            } else if (s >= 2) {
                s = 2;
            }

            step = s * 1f / factor;
        }

        return step;
    }

    /**
     * Draws the plot once into a new ARGB_4444 bitmap, with no surface and no threads. The Solver
     * is never started, so getPath solves inline during draw. Center and zoom come straight from
     * the bundle.
     */
    public static Bitmap plot(int width, int height, final PlotterBundle bundle) throws Exception {
        Bitmap bitmap;
        Bitmap.Config conf = Bitmap.Config.ARGB_4444; // see other conf types
        bitmap = Bitmap.createBitmap(width, height, conf);

        Canvas canvas = new Canvas(bitmap);

        Logger.log(bundle.getFunctions());
        Logger.log(bundle.getFunctionsToPlot());
        List<UserFunction> collect = CollectionUtils.collect(bundle.getFunctionsToPlot(), new CollectionUtils.Closure<UserFunction, String>() {
            @Override
            public UserFunction execute(String input) {
                UserFunction f = bundle.getFunctions().get(input).clone();
                f.setNotCreateOwnModel(true);
                f.setUserFunctions(bundle.getFunctions());
                return f;
            }
        });
        Solver solver = new Solver(width, height, bundle.getModel(), collect);
        FunctionDrawer drawer = new FunctionDrawer(solver, bundle, width, height);
        drawer.center = bundle.getCenter();
        drawer.zoomX = bundle.getZoomX();
        drawer.zoomY = bundle.getZoomY();

        drawer.draw(canvas);

        return bitmap;
    }

    /**
     * MOVE pans the view with one finger; TRACE moves the value cursor instead.
     */
    enum TouchMode {MOVE, TRACE}

    /**
     * Which axes a pinch scales: both, only x, or only y.
     */
    private enum ZoomMode {NORMAL, X, Y}

    /**
     * Adds the function graphs, their marked points, the trace cursor and the function names on
     * top of the axes drawn by Drawer.draw.
     */
    private static class FunctionDrawer extends Drawer {
        private Solver solver;

        /**
         * Reused on every frame: drawPoints clears it and fills it with the math x of every marked
         * point, then the trace code reads it to snap the cursor.
         */
        private List<Float> points = new ArrayList<Float>();

        public FunctionDrawer(Solver solver, PlotterBundle bundle, int width, int height) throws Exception {
            super(null, bundle);
            this.width = width;
            this.height = height;
            this.solver = solver;
        }

        /**
         * Surface variant used by the live view; it starts the Solver thread, which switches
         * getPath to asynchronous updates.
         */
        public FunctionDrawer(SurfaceHolder sh, Solver solver, PlotterBundle bundle, int width, int height) throws Exception {
            super(sh, bundle);
            this.width = width;
            this.height = height;
            this.solver = solver;
            solver.start();
        }

        /**
         * Also ends the Solver's loop and wakes it if it is waiting.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();
            solver.setRunning(false);
        }

        /**
         * Marks are drawn per function index, and a kind is added only when its bundle flag is on,
         * so the trace cursor only snaps to visible marks.
         */
        private List<Float> drawPoints(PathHolder pathHolder, Canvas canvas, Paint p) {
            points.clear();
            p.setColor(bundle.getNumbersColor());
            p.setStrokeWidth(bundle.getPointLineWidth());
            for (int i = 0; i < pathHolder.zeros.length; i++) {
                if (bundle.isDrawZeros()) points.addAll(drawPoints(pathHolder.zeros[i], i, canvas, p));
                if (bundle.isDrawMaximums()) points.addAll(drawPoints(pathHolder.maximums[i], i, canvas, p));
                if (bundle.isDrawMinimums()) points.addAll(drawPoints(pathHolder.minimums[i], i, canvas, p));
            }

            p.setStrokeWidth(0);

            return points;
        }

        /**
         * Each entry is a math x; the y comes from evaluating function func there, and both are
         * converted with this frame's snapshot. Returns the same list it was given.
         */
        private List<Float> drawPoints(List<Float> zeros, int func, Canvas canvas, Paint p) {
            for (Float zero : zeros) {
                float x = Plotter.convertXmathToScreen(zero, snapCenter.x, snapHalfWidth, snapZoomX);
                float y = Plotter.convertYmathToScreen(solver.solve(func, zero), snapCenter.y, snapHalfHeight, snapZoomY);
                canvas.drawCircle(x, y, bundle.getPointRadius(), p);
            }

            return zeros;
        }

        @Override
        public void draw(Canvas canvas) throws Exception {
            super.draw(canvas);

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setDither(true);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStyle(Paint.Style.STROKE);


            float centerX = snapCenter.x;
            float centerY = snapCenter.y;
            float zoomX = snapZoomX;
            float zoomY = snapZoomY;

            // Asking with the frame's snapshot lets the Solver notice a changed view. The call
            // blocks until the first PathHolder exists.
            PathHolder pathHolder = solver.getPath(centerX, centerY, zoomX, zoomY);
            if (pathHolder != null) {
                // Lines come back in screen pixels for the center the holder last converted at;
                // when only the center has changed since then, the cached arrays are reused as
                // they are.
                final float[][] lines = pathHolder.getLines(centerX, centerY, zoomX, zoomY, snapHalfWidth, snapHalfHeight);

                // draw graph here
                {
                    for (int i = 0; i < lines.length; i++) {
                        p.setColor(bundle.getGraphColor(i));
                        // Shift in pixels from the holder's center to this frame's center.
                        // Example: holder x 0, center x 1 and zoomX 40 give dx -40, moving the
                        // graph 40 px left. The y shift is negated because screen y runs downward.
                        float dx = (pathHolder.x - centerX) * zoomX;
                        float dy = (pathHolder.y - centerY) * zoomY;
                        PathHolder.translateLines(lines[i], dx, -dy);
                        p.setStrokeWidth(bundle.getLineWidth());

                        canvas.drawLines(lines[i], p);

                        // The arrays are cached in the PathHolder, so the shift is undone after
                        // drawing to keep them relative to its recorded center.
                        PathHolder.translateLines(lines[i], -dx, dy);
                        p.setStrokeWidth(0);
                    }
                }

                List<Float> plotPoints = drawPoints(pathHolder, canvas, p);

                {
                    // Reads the field once, so a concurrent clearTracePoint from the UI thread
                    // cannot null it partway through the frame.
                    PointF tracePoint = this.tracePoint;
                    if (tracePoint != null) {
                        float plotPointX = Plotter.convertXscreenToMath(tracePoint.x, snapCenter.x, snapHalfWidth, snapZoomX);
                        // If a marked point lies within 10 px of the cursor horizontally, the
                        // cursor snaps to that point's exact x. Only the x of the replaced local
                        // point is used afterwards.
                        for (Float zero : plotPoints) {
                            float v = Plotter.convertXmathToScreen(zero, snapCenter.x, snapHalfWidth, snapZoomX);
                            if (Math.abs(tracePoint.x - v) <= 10) {
                                plotPointX = zero;
                                tracePoint = new PointF(v, 0);
                                break;
                            }
                        }
                        // One value per plotted function at the cursor's x.
                        float[] values = solver.solve(plotPointX);

                        p.setColor(Color.LTGRAY);
                        // For each value, draws a full-height vertical line at the cursor and a
                        // full-width horizontal line at the value's screen y.
                        for (int i = 0; i < values.length; i++) {
                            float value = values[i];
                            float y2 = Plotter.convertYmathToScreen(value, snapCenter.y, snapHalfHeight, snapZoomY);
                            // draw lines
                            canvas.drawLine(tracePoint.x, 0, tracePoint.x, snapHeight, p);
                            canvas.drawLine(0, y2, snapWidth, y2, p);
                        }

                        p.setStrokeWidth(3);
                        p.setStyle(Paint.Style.FILL);
                        // draw values legend
                        float max = Float.MIN_VALUE;
                        {
                            p.setColor(bundle.getNumbersColor());
                            p.setTextSize(30);

                            // levels
                            for (int i = 0; i < values.length; i++) {
                                // Values within 0.00001 of zero print as 0.0. Each label is
                                // right-aligned 10 px left of the cursor line and 5 px above its
                                // value line.
                                float value = values[i];
                                float y2 = Plotter.convertYmathToScreen(value, snapCenter.y, snapHalfHeight, snapZoomY);
                                // max keeps the largest screen y, the lowest value line on screen,
                                // so the argument label lands below all of them.
                                if (y2 > max) max = y2;

                                // need to draw left of v line
                                String text = String.valueOf(Math.abs(value) < 0.00001f ? 0f : value);
                                float width = p.measureText(text);
                                canvas.drawText(text, tracePoint.x - width - 10, y2 - 5, p);
                            }

                            // argument
                            String text2 = String.valueOf(plotPointX);
                            // The argument label goes 5 px right of the cursor and 21 px below the
                            // lowest value line.
                            canvas.drawText(text2, tracePoint.x + 5, max + 21, p);
                        }
                        p.setStrokeWidth(0);
                        p.setStyle(Paint.Style.STROKE);
                    }
                }
            }

            // Names are stacked at the bottom left, 40 px apart, in their graph colors. Example
            // with three functions: function 0 at snapHeight - 100, function 1 at snapHeight - 60,
            // function 2 at snapHeight - 20.
            if (bundle.isDrawNames()) {
                List<UserFunction> functions = solver.getFunctions();
                int g = 20;
                p.setStrokeWidth(3);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(30);
                for (int i = 0; i < functions.size(); i++) {
                    p.setColor(bundle.getGraphColor(i));
                    String name = functions.get(i).getName();
                    canvas.drawText(name, g, snapHeight - g - (functions.size() - i - 1) * 40, p);
                }
            }
        }
    }

    /**
     * Render thread holding the shared view state. The UI thread writes center, zoom and the trace
     * point, and draw copies them into the snap fields at the start of each frame, so one frame
     * uses one consistent set.
     */
    private abstract static class Drawer extends Thread {
        protected int width;
        protected int height;
        /**
         * Per-frame copies made at the top of draw; subclasses read these, never the live fields,
         * while drawing.
         */
        protected PointF snapCenter;
        protected float snapHalfHeight;
        protected float snapHalfWidth;
        protected float snapZoomX;
        protected float snapZoomY;
        protected int snapWidth;
        protected int snapHeight;
        /**
         * Target frames per second; run sleeps off whatever is left of each 1000 / 20 = 50 ms
         * slot.
         */
        private int framerate = 20;
        private boolean run = true;
        private volatile boolean pause = false;
        private SurfaceHolder sh;
        /**
         * Live view state: center in math units, zoom in pixels per unit, and tracePoint in screen
         * pixels (null when there is no cursor).
         */
        protected PointF center = new PointF(0, 0);
        protected PointF tracePoint = null;
        protected float zoomX = 1.0f;
        protected float zoomY = 1.0f;
        protected PlotterBundle bundle;

        public Drawer(SurfaceHolder sh, PlotterBundle bundle) {
            this.sh = sh;
            this.bundle = bundle;
            // A daemon thread, so a render thread left running does not keep the JVM from exiting.
            setDaemon(true);
        }

        public void stopDrawing() {
            run = false;
        }

        public void pauseDrawing() {
            pause = true;
        }

        /**
         * The flag is cleared before notify, so the loop in run sees it false when it wakes and
         * leaves its wait.
         */
        public void resumeDrawing() {
            pause = false;
            synchronized (this) {
                notify();
            }
        }

        // draw() called always in one thread (drawing thread)
        @Override
        public void run() {
            Canvas c = null;
            float wait = 1000f / framerate;
            long t = 0;

            while (run) {
                // While paused, the thread waits on this object's monitor. The inner check runs
                // under the lock, and notify needs the same lock, so a resume that lands between
                // the check and the wait is not lost.
                while (pause) {
                    synchronized (this) {
                        while (pause)
                            try {
                                wait();
                            } catch (InterruptedException ignored) {}
                    }
                }

                t = System.currentTimeMillis();
                try {
                    // Any exception from drawing is logged, and the canvas, if it was locked, is
                    // still posted, so the loop keeps going.
                    c = sh.lockCanvas();
                    draw(c);
                } catch (Exception e) {
                    Logger.log(e.getMessage(), e);
                } finally {
                    if (c != null) {
                        sh.unlockCanvasAndPost(c);
                    }
                }

                // Example: a 20 ms frame leaves 30 ms of sleep, while a frame over 50 ms starts
                // the next one at once.
                t = System.currentTimeMillis() - t;
                if (t < wait) {
                    try {
                        Thread.sleep((long) (wait - t));
                    } catch (InterruptedException ignored) {}
                }
            }
        }

        public void zoomX(float x) {
            zoomX = x;
        }

        public void zoomY(float y) {
            zoomY = y;
        }

        public float zoomX() {
            return zoomX;
        }

        public float zoomY() {
            return zoomY;
        }

        /**
         * Both setCenter forms store a new PointF, so drag never writes into a point the caller
         * still holds.
         */
        public void setCenter(float x, float y) {
            center = new PointF(x, y);
        }

        public void setCenter(PointF point) {
            center = new PointF(point.x, point.y);
        }

        /**
         * Reuses the existing point when there is one, so the UI thread moves it in place.
         */
        public void setTracePoint(float x, float y) {
            if (tracePoint == null) tracePoint = new PointF(x, y);
            else tracePoint.set(x, y);
        }

        public void clearTracePoint() {
            tracePoint = null;
        }

        /**
         * x and y are pixel distances, and dividing by zoom turns them into math units. The y sign
         * convention is set by the caller.
         */
        public void drag(float x, float y) {
            center.x += x / zoomX;
            center.y += y / zoomY;
        }

        // draw() called always in one thread (drawing thread)
        protected void draw(Canvas canvas) throws Exception {
            // Snapshot first: everything below, and the subclass code after super.draw, uses only
            // these copies.
            snapWidth = width;
            snapHeight = height;

            snapHalfWidth = width / 2f;
            snapHalfHeight = height / 2f;

            snapCenter = new PointF(center.x, center.y);

            snapZoomX = zoomX;
            snapZoomY = zoomY;

            canvas.drawColor(bundle.getBackgroundColor());

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            float snapCenterX = snapCenter.x;
            float snapCenterY = snapCenter.y;

            // draw axis
            float x_ox = Plotter.convertXmathToScreen(0, snapCenterX, snapHalfWidth, snapZoomX);
            // The vertical axis sits at the screen x of math x 0 and is drawn only when that falls
            // inside the view; the horizontal axis below works the same way.
            if (x_ox >= 0 && x_ox <= snapWidth) {
                p.setColor(bundle.getAxisColor());
                canvas.drawLine(x_ox, 0, x_ox, snapHeight, p);
            }

            float y_ox = Plotter.convertYmathToScreen(0, snapCenterY, snapHalfHeight, snapZoomY);
            if (y_ox >= 0 && y_ox <= snapHeight) {
                p.setColor(bundle.getAxisColor());
                canvas.drawLine(0, y_ox, snapWidth, y_ox, p);
            }

            float from;
            float to;
            float step;

            // X ticks split the visible math range into about four steps using getLowerDegree, and
            // the start is cut to a multiple of step toward zero. Example: from -7.3 with step 2
            // gives (int) -3.65 = -3, so ticks begin at -6.
            from = Plotter.convertXscreenToMath(0, snapCenterX, snapHalfWidth, snapZoomX);
            to = Plotter.convertXscreenToMath(snapWidth, snapCenterX, snapHalfWidth, snapZoomX);
            step = Plotter.getLowerDegree(from, to, 4);
            from = (int) (from / step) * step;
            p.setColor(Color.LTGRAY);
            while (from < to) {
                // Zero is skipped, since the other axis passes through it there.
                if (from != 0) {
                    float v = from;
                    float x = Plotter.convertXmathToScreen(v, snapCenterX, snapHalfWidth, snapZoomX);
                    float y = y_ox;
                    // Labels are kept on screen, between the top and 16 px above the bottom, while
                    // the tick mark itself stays on the axis line even when that line is off
                    // screen.
                    if (y < 0) y = 0;
                    else if (y > snapHeight - 16) y = snapHeight - 16;

                    canvas.drawLine(x, y_ox - 3, x, y_ox + 1, p);
                    if (bundle.isDrawAxisNumbers()) {
                        p.setTextSize(12);
                        String text = String.valueOf(v);
                        float width = p.measureText(text);
                        canvas.drawText(text, x - width / 2, y + 14, p);
                    }
                }
                from += step;
            }

            // Y ticks run from the bottom edge's math y to the top edge's, because math y grows
            // upward.
            from = Plotter.convertYscreenToMath(snapHeight, snapCenterY, snapHalfHeight, snapZoomY);
            to = Plotter.convertYscreenToMath(0, snapCenterY, snapHalfHeight, snapZoomY);
            step = Plotter.getLowerDegree(from, to, 4);
            from = (int) (from / step) * step;
            while (from < to) {
                if (from != 0) {
                    float v = from;
                    float x = x_ox;
                    float y = Plotter.convertYmathToScreen(v, snapCenterY, snapHalfHeight, snapZoomY);

                    canvas.drawLine(x_ox - 1, y, x_ox + 3, y, p);
                    if (bundle.isDrawAxisNumbers()) {
                        p.setTextSize(12);
                        String text = String.valueOf(v);
                        float width = p.measureText(text);
                        // Labels sit to the left of the vertical axis and are clamped to stay 2 px
                        // inside either view edge.
                        x -= width + 2;
                        if (x < 2) x = 2;
                        else if (x > snapWidth - width - 2) x = snapWidth - width - 2;
                        canvas.drawText(text, x, y + 6, p);
                    }
                }
                from += step;
            }
        }

        /**
         * Hook for subclasses; FunctionDrawer stops its Solver here.
         */
        protected void onDestroy() {
        }
    }

    /**
     * Samples the functions into PathHolders and evaluates them at single points. getPath records
     * the view, then either wakes run or, when the thread was never started, solves on the
     * caller's thread.
     */
    static class Solver extends Thread {
        /**
         * Private copy of the bundle model. The sampling in solve() writes each function's
         * argument into it, while solve(float) and solve(int, float) work on fresh copies.
         */
        private Map<String, Object> model = new HashMap<String, Object>();
        private List<UserFunction> functions;
        private volatile PathHolder pathHolder;

        private float zoomX = 1;
        private float zoomY = 1;

        /**
         * Raised by getPath when the view changes; cleared by run once it takes the request, and
         * by solve() when it rebuilds.
         */
        private volatile boolean updated = false;
        private float centerX = -1;
        private float centerY = -1;

        private int width;
        private int height;

        /**
         * Set when run starts; it tells getPath to signal the thread instead of solving inline.
         */
        private boolean async = false;
        private boolean running = true;

        public Solver(int width, int height, Map<String, Object> model, List<UserFunction> functions) throws Exception {
            setDaemon(true);
            this.width = width;
            this.height = height;
            this.model = new HashMap<String, Object>(model);
            this.functions = functions;
        }

        @Override
        public synchronized void start() {
            super.start();
        }

        /**
         * Each function gets a fresh copy of the model, so one call's argument binding never
         * reaches the shared model or the next function.
         */
        public float[] solve(float x) {
            final float[] f = new float[functions.size()];
            for (int i = 0, functionsSize = f.length; i < functionsSize; i++) {
                final UserFunction function = functions.get(i);
                final Map<String, Object> map = new HashMap<String, Object>(model);
                f[i] = solve(function, x, map);
            }

            return f;
        }

        public float solve(int n, float x) {
            final UserFunction f = functions.get(n);
            final Map<String, Object> map = new HashMap<String, Object>(model);
            return solve(f, x, map);
        }

        /**
         * Binds x to the function's first argument name in the given map, then evaluates; the map
         * is changed by this call.
         */
        public float solve(final UserFunction function, float x, Map<String, Object> model) {
            model.put(function.getArgumentName(0), x);
            return ((Number) function.get(model)).floatValue();
        }

        /**
         * x is a screen x; it is converted to math with center cx, half width w and zoom before
         * evaluation against the shared model.
         */
        public float solve(UserFunction function, float x, float cx, float w, float zoom) {
            return solve(function, (x - w) / zoom + cx, model);
        }

        /**
         * Rebuilds when there is no holder, when the center moved by at least 0.25 * width in x or
         * 0.25 * height in y, or when either zoom ratio old / new lies between 0.2 and 1.2. The
         * negated comparisons also treat a NaN as a reason to rebuild. The fields are copied first
         * because getPath may change them from the drawing thread.
         */
        private void solve() throws Exception {
            int width = this.width;
            int height = this.height;
            Path p = new Path();
            float cx = this.centerX;
            float cy = this.centerY;
            float zoomX = this.zoomX;
            float zoomY = this.zoomY;

            if (pathHolder == null || !(Math.abs(pathHolder.x - cx) < .25f * width) ||
                    !(Math.abs(pathHolder.y - cy) < .25f * height) ||
                    !(pathHolder.zoomX / zoomX < .2f) && !(pathHolder.zoomX / zoomX > 1.2f) ||
                    !(pathHolder.zoomY / zoomY < .2f) && !(pathHolder.zoomY / zoomY > 1.2f)) {

                updated = false;
                // Samples per function number half the width, spaced fx = 1.5 * width / count
                // apart (3 px for an even width), starting a quarter width left of the view.
                // Example: width 800 gives 400 samples from screen x -200 to 997, so the data
                // reach a quarter screen past both edges and small pans can reuse it.
                int count = width / 2;
                float pixels = width * 1f;
                pixels = pixels + width / 2f;
                float fx = pixels / count;
                float w = width / 2f;
                float h = height / 2f;

                // path for graph
                float[][] f = new float[functions.size()][];
                for (int k = 0; k < functions.size(); k++) {
                    // Each array holds math pairs x0, y0, x1, y1, .... Each screen x is converted
                    // to math with this snapshot's center and zoom and bound to the function's
                    // argument in the shared model.
                    float[] points = new float[count * 2];
                    f[k] = points;
                    float x = -w / 2f;
                    UserFunction function = functions.get(k);
                    String argumentName = function.getArgumentName(0);
                    for (int i = 0; i < points.length; i += 2) {
                        points[i] = convertXscreenToMath(x, cx, w, zoomX);
                        model.put(argumentName, points[i]);
                        float y = points[i + 1] = ((Number) function.get(model)).floatValue();
                        y = convertYmathToScreen(y, cy, h, zoomY);
                        if (p.isEmpty()) p.moveTo(x, y);
                        p.lineTo(x, y);
                        x += fx;
                    }
                }

                if (pathHolder == null) {// first calculate
                    pathHolder = new PathHolder(p, cx, cy, zoomX, zoomY, f);

                    // calc zeros, maximums and minimums
                    for (int i = 0; i < functions.size(); i++) {
                        // Zeros and extremes are searched between the first and last sampled x in
                        // width / 5 segments (160 for width 800), only when that count is positive
                        // and there are at least two samples.
                        if (width / 5 > 0 && f[i].length >= 4) {
                            FunctionHelper functionHelper = new FunctionHelper(functions.get(i), model);
                            pathHolder.zeros[i] = functionHelper.findZeros(f[i][0], f[i][f[i].length - 2], width / 5);
                            pathHolder.maximums[i] = functionHelper.findMaximums(f[i][0], f[i][f[i].length - 2], width / 5);
                            pathHolder.minimums[i] = functionHelper.findMinimums(f[i][0], f[i][f[i].length - 2], width / 5);
                        }
                    }

                    // Wakes getPath, which blocks until the first holder exists.
                    synchronized (this) {
                        notifyAll();
                    }
                } else {
                    // Later rebuilds fill a separate holder and publish it in one assignment, so
                    // the drawing thread keeps the old holder until the new one is complete.
                    PathHolder ph = new PathHolder(p, cx, cy, zoomX, zoomY, f);

                    // calc zeros, maximums and minimums
                    for (int i = 0; i < functions.size(); i++) {
                        if (width / 5 > 0 && f[i].length >= 4) {
                            FunctionHelper functionHelper = new FunctionHelper(functions.get(i), model);
                            ph.zeros[i] = functionHelper.findZeros(f[i][0], f[i][f[i].length - 2], width / 5);
                            ph.maximums[i] = functionHelper.findMaximums(f[i][0], f[i][f[i].length - 2], width / 5);
                            ph.minimums[i] = functionHelper.findMinimums(f[i][0], f[i][f[i].length - 2], width / 5);
                        }
                    }

                    pathHolder = ph;
                }
            }
        }

        @Override
        public void run() {
            // From here on, getPath only flags requests, since this thread does the solving.
            async = true;
            while (running) {
                // With no request pending, the thread waits for one; a request already pending
                // when the loop comes round skips both the wait and the 1 s delay.
                if (!updated) {
                    synchronized (this) {
                        while (!updated) {
                            // setRunning(false) wakes this wait so the thread can return.
                            if (!running) return;
                            try {
                                wait();
                            } catch (InterruptedException ignored) {}
                        }
                        updated = false;
                    }
                    // give the drawing thread time to draw before solving again
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {}
                }

                // Each pass solves and then rests 330 ms. Exceptions, including those from
                // evaluating user functions, are logged and the loop goes on.
                try {
                    solve();
                    Thread.sleep(330);
                } catch (Exception e) {
                    Logger.log(e.getMessage(), e);
                }
            }
        }

        /**
         * Compares with the exact view last asked for; only a change records it and starts a
         * solve, either asynchronously or right here. The caller then blocks until a first holder
         * exists and gets whichever holder is current, which may be for an older view.
         */
        public PathHolder getPath(float centerX, float centerY, float zoomX, float zoomY) throws Exception {
            if (this.centerX != centerX ||
                    this.centerY != centerY ||
                    this.zoomX != zoomX ||
                    this.zoomY != zoomY) {
                this.centerY = centerY;
                this.centerX = centerX;
                this.zoomX = zoomX;
                this.zoomY = zoomY;

                if (async) {
                    synchronized (this) {
                        updated = true;
                        notifyAll();
                    }
                } else solve();
            }

            if (pathHolder == null) {
                synchronized (this) {
                    while (pathHolder == null) {
                        try {
                            Logger.log("waiting...");
                            wait();
                        } catch (InterruptedException ignored) {}
                    }
                }
            }

            return pathHolder;
        }

        /**
         * Notifies so that a thread waiting in run sees running false and returns.
         */
        public void setRunning(boolean run) {
            running = run;
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Uses 25 segments by default.
         */
        public List<PointF> findZeros(final UserFunction function, final float from, final float to) {
            return findZeros(function, from, to, 25);
        }

        /**
         * @param n count of segments on the test area
         */
        public List<PointF> findZeros(final UserFunction function, final float from, final float to, int n) {
            // Samples about n + 1 points spaced h = (to - from) / n apart and bisects every
            // segment whose end values differ in sign or touch zero. Example: from 0, to 10 and n
            // 25 give h 0.4. A sample exactly at zero matches both segments it bounds, so it can
            // be added twice.
            if (to <= from) throw new IllegalArgumentException("from must be <  to");
            if (n <= 0) throw new IllegalArgumentException("n must be > 0");
            final List<PointF> zeros = new ArrayList<PointF>();

            float h = (to - from) / n;
            float x = from;

            float it = solve(function, x, model);
            x += h;
            while (x <= to) {
                final float itt = solve(function, x, model);
                if (it >= 0 && itt <= 0 || it <= 0 && itt >= 0) {// zero is in [x - h, x]
                    final PointF zero = findZero(function, x - h, it, x, itt);
                    zeros.add(zero);
                }
                it = itt;
                x += h;
            }

            return zeros;
        }

        /**
         * Function should be continuous on this segment:
         * function - part of user defined function
         * left - left bound of segment that contains zero
         * leftR - function value at left
         * right - right bound of segment that contains zero
         * rightR - function value at right
         */
        private PointF findZero(final UserFunction function, final float left, final float leftR, final float right, final float rightR) {
            // An end value of zero is returned at once; otherwise the midpoint is evaluated and
            // the recursion keeps the half whose ends differ in sign. It stops when the midpoint
            // is within 0.00001 of zero or float precision no longer separates it from an end, and
            // results within 0.0001 of 0 become 0. Example: x * x - 2 on [1, 2] tries 1.5 (0.25,
            // keep [1, 1.5]), then 1.25 (-0.4375, keep [1.25, 1.5]), approaching 1.4142.
            final PointF f;
            if (leftR == 0) {
                f = new PointF(Math.abs(left) < .0001f ? 0 : left, 0);
            } else if (rightR == 0) {
                f = new PointF(Math.abs(right) < .0001f ? 0 : right, 0);
            } else {
                final float center = (left + right) / 2;
                final float centerR = solve(function, center, model);
                if (centerR == 0 || Math.abs(centerR) < .00001f || center == left || center == right) {//got zero
                    f = new PointF(Math.abs(center) < .0001f ? 0 : center, 0);
                } else if (leftR > 0 && centerR > 0 || leftR < 0 && centerR < 0) {
                    f = findZero(function, center, centerR, right, rightR);
                } else {
                    f = findZero(function, left, leftR, center, centerR);
                }
            }

            return f;
        }

        public List<UserFunction> getFunctions() {
            return functions;
        }
    }

    /**
     * Solver output for one view: sampled math data per function, the center and zoom it is tied
     * to, cached screen segments, and per-function lists of zero, maximum and minimum x values,
     * indexed like data.
     */
    private static class PathHolder {
        /**
         * data[i] holds the math pairs x0, y0, x1, y1, ... for function i.
         */
        float[][] data;
        private Path path;
        /**
         * Center at build time, later the center last used by getLines; draw shifts the cached
         * lines by the gap to the current center.
         */
        float x;
        float y;
        float[][] lines;
        float zoomX;
        float zoomY;

        List<Float>[] zeros;
        List<Float>[] maximums;
        List<Float>[] minimums;
        List<Float> crosses;

        private PathHolder(Path path, float x, float y, float zoomX, float zoomY, float[][] data) {
            this.path = path;
            this.x = x;
            this.y = y;
            this.zoomX = zoomX;
            this.zoomY = zoomY;
            this.data = data;

            zeros = new List[data.length];
            maximums = new List[data.length];
            minimums = new List[data.length];

            crosses = new ArrayList<Float>();
        }

        /**
         * Recomputes only when zoom changed or nothing is cached; a pure pan reuses the cached
         * arrays and the caller shifts them. Each segment takes four floats (start and end point
         * in pixels), so m samples in 2m floats give m - 1 segments and 4m - 4 floats, the length
         * allocated. The cx, cy and zoom used are recorded.
         */
        public float[][] getLines(float cx, float cy, float zoomX, float zoomY, float w, float h) {
            if (zoomX != this.zoomX || zoomY != this.zoomY || this.lines == null) {
                final float[][] lines = new float[data.length][];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = new float[data[i].length * 2 - 4];

                    float x = Plotter.convertXmathToScreen(data[i][0], cx, w, zoomX);
                    float y = Plotter.convertYmathToScreen(data[i][1], cy, h, zoomY);

                    // Each pass writes the previous point and the next one, so adjacent segments
                    // share an end point.
                    for (int j = 0; j < data[i].length - 2; j += 2) {
                        lines[i][j * 2] = x;
                        lines[i][j * 2 + 1] = y;

                        x = Plotter.convertXmathToScreen(data[i][j + 2], cx, w, zoomX);
                        y = Plotter.convertYmathToScreen(data[i][j + 3], cy, h, zoomY);

                        lines[i][j * 2 + 2] = x;
                        lines[i][j * 2 + 3] = y;

                    }
                }
                this.lines = lines;
                this.x = cx;
                this.y = cy;
                this.zoomX = zoomX;
                this.zoomY = zoomY;
            }
            return lines;
        }

        /**
         * Adds x to every even index and y to every odd one, in place.
         */
        public static void translateLines(float[] lines, float x, float y) {
            for (int i = 0; i < lines.length; i += 2) {
                lines[i] += x;
                lines[i + 1] += y;
            }
        }
    }
}
