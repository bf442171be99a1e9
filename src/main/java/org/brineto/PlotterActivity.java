/*
 * Shows a Plotter view under an action bar with a left drawer of three toggles for minimums,
 * maximums and zeros. Each toggle calls the plotter's matching switch method and lights its
 * TextButton from the returned value. The menu has save, zoom, trace and move items. Save copies
 * half the plotter's zoom and its center into the shared bundle from BrineTo, marks it updated and
 * finishes. Zoom, center and an optional trace point go through a JSON string on save and restore,
 * and the traceRestored flag makes trace mode apply whether the menu exists before or after
 * restore.
 */
package org.brineto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import org.bordl.json.JsonObject;

public class PlotterActivity extends SherlockFragmentActivity {

    /**
     * Set in onCreate to the activity most recently created.
     */
    static PlotterActivity instanse;

    private Plotter plotter;

    private DrawerLayout mDrawerLayout;
    private ListView listView;
    private SherlockActionBarDrawerToggle mDrawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window and action bar are built with it.
		setTheme(R.style.Theme_Styled);
		super.onCreate(savedInstanceState);
        instanse = this;

		setContentView(R.layout.plotter);

		// Looked up only after setContentView, because findViewById searches the layout just set.
		this.plotter = (Plotter) findViewById(R.id.surfaceView);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
		// Home is enabled so taps on the drawer indicator reach onOptionsItemSelected, where the
		// toggle handles them.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeButtonEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        listView = (ListView) findViewById(R.id.left_drawer);
        // The listener forwards each drawer event to mDrawerToggle, which is created later in this
        // method, before any drawer event can fire.
        mDrawerLayout.setDrawerListener(new DrawerListener());
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Three prebuilt views are returned for every position, ignoring convertView, so each
        // toggle keeps its own lit state across redraws.
        listView.setAdapter(new BaseAdapter() {

            private View[] views = new View[3];

            {
                // Each button starts lit from the matching flag in the shared bundle; if anything
                // throws, the error is logged and the remaining slots stay null.
                try {
                    views[0] = new TextButton(PlotterActivity.this, getResources().getString(R.string.min), BrineTo.getPlotterBundle().isDrawMinimums());
                    views[1] = new TextButton(PlotterActivity.this, getResources().getString(R.string.max), BrineTo.getPlotterBundle().isDrawMaximums());
                    views[2] = new TextButton(PlotterActivity.this, getResources().getString(R.string.zeros), BrineTo.getPlotterBundle().isDrawZeros());
                } catch (Exception e) {
                    Logger.log("init side-menu", e);
                }
            }

            @Override
            public int getCount() {
                // Fixed at 3 to match the views array.
                return 3;
            }

            @Override
            public Object getItem(int i) {
                return views[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                return views[i];
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is minimums, 1 maximums, 2 zeros; the boolean the plotter returns
                // becomes the button's lit state.
                switch (position) {
                    case 0: {
                        ((TextButton) view).active(plotter.switchDrawMinimums());
                        break;
                    }
                    case 1: {
                        ((TextButton) view).active(plotter.switchDrawMaximums());
                        break;
                    }
                    case 2: {
                        ((TextButton) view).active(plotter.switchDrawZeros());
                        break;
                    }
                }
            }
        });

        // A transparent cache hint and no scrolling cache let the drawer background show while the
        // list scrolls.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setScrollingCacheEnabled(false);
        listView.setScrollContainer(false);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);

		mDrawerToggle = new SherlockActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer_light, R.string.drawer_open, R.string.drawer_close);
		// Aligns the indicator with the drawer's current open or closed state.
		mDrawerToggle.syncState();
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        // The menu key toggles the drawer. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mDrawerLayout.isDrawerVisible(GravityCompat.START))
                mDrawerLayout.closeDrawer(GravityCompat.START);
            else
                mDrawerLayout.openDrawer(GravityCompat.START);
            result = true;
        }
        // For the menu key, result is already true, so super is not called.
        return result || super.onKeyUp(keyCode, keyEvent);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// All values go into one JSON string under "plotterState" so onRestoreInstanceState can
		// read them back as floats.
		JsonObject json = new JsonObject()
		.add("zoomX", this.plotter.getZoomX())
		.add("zoomY", this.plotter.getZoomY())
		.add("centerX", this.plotter.getCenterX())
		.add("centerY", this.plotter.getCenterY());

		// The trace keys are written only when a trace point exists, and restore checks for
		// "traceX" to detect it.
		if (plotter.getTracePoint() != null) {
			json.add("traceX", plotter.getTracePoint().x).add("traceY", plotter.getTracePoint().y);
		}

		outState.putString("plotterState", json.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// A bundle without "plotterState" leaves the plotter with its current zoom and center.
		if (savedInstanceState.containsKey("plotterState")) {
			final JsonObject json = JsonObject.parse(savedInstanceState.getString("plotterState")).asJsonObject();

			plotter.setZoomX(json.get("zoomX").asFloat());
			plotter.setZoomY(json.get("zoomY").asFloat());
			plotter.setCenterX(json.get("centerX").asFloat());
			plotter.setCenterY(json.get("centerY").asFloat());

			if (json.containsKey("traceX")) {
				this.plotter.setTracePoint(new PointF(json.get("traceX").asFloat(), json.get("traceY").asFloat()));
				// The menu items may not exist yet; then onCreateOptionsMenu switches to trace mode.
				traceRestored = true;
				// trace is non-null only once onCreateOptionsMenu has run.
				if (trace != null) {
					this.onTraceClick(trace);
				}
			}
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        this.plotter.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.plotter.resume();
    }
    
    /**
     * Both items are assigned together in onCreateOptionsMenu and stay null until then.
     */
    private MenuItem trace;
    private MenuItem move;
    /**
     * Set when restored state held a trace point; read by onCreateOptionsMenu.
     */
    private boolean traceRestored;

    /**
     * Needs move to be set; the solid icon marks the active mode and the transparent icon the
     * inactive one.
     */
    private void onTraceClick(MenuItem item) {
        plotter.setTouchMode(Plotter.TouchMode.TRACE);
        item.setIcon(R.drawable.ic_action_target);
        move.setIcon(R.drawable.ic_action_move_transparent);
    }

    /**
     * Mirror of onTraceClick: move icon solid, trace icon transparent.
     */
    private void onMoveClick(MenuItem item) {
        plotter.setTouchMode(Plotter.TouchMode.MOVE);
        item.setIcon(R.drawable.ic_action_move);
        trace.setIcon(R.drawable.ic_action_target_transparent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.log("PlotterActivity", "onOptionsItemSelected");
        Logger.log("PlotterActivity", "isDrawerIndicatorEnabled: " + mDrawerToggle.isDrawerIndicatorEnabled());
        Logger.log("PlotterActivity", "item id: " + item.getItemId() + "\torder: " + item.getOrder());
        // The toggle gets the first chance at each item.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            Logger.log("PlotterActivity", "onOptionsItemSelected true");
            return true;
        }
        // An item with order 0 that the toggle did not consume opens or closes the drawer, like
        // the menu key in onKeyUp.
        if (item.getOrder() == 0) {
            Logger.log("PlotterActivity", "item.order == 0");
            Logger.log("PlotterActivity", "mDrawerLayout.isDrawerVisible(GravityCompat.START): " + mDrawerLayout.isDrawerVisible(GravityCompat.START));
            if (mDrawerLayout.isDrawerVisible(GravityCompat.START))
                mDrawerLayout.closeDrawer(GravityCompat.START);
            else
                mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        Logger.log("PlotterActivity", "onOptionsItemSelected super");
        return super.onOptionsItemSelected(item);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(getResources().getString(R.string.save)).setIcon(R.drawable.save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				PlotterBundle plotterBundle = BrineTo.getPlotterBundle();
				// The saved zoom is half the plotter's: a plotter zoomX of 4 is stored as 2.
				plotterBundle.setZoomX(plotter.getZoomX() / 2);
				plotterBundle.setZoomY(plotter.getZoomY() / 2);
				plotterBundle.setCenter(plotter.getCenterX(), plotter.getCenterY());
				// setUpdated(true) also invalidates the bundle's editor.
				plotterBundle.setUpdated(true);
				finish();
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(getResources().getString(R.string.zoom)).setIcon(R.drawable.ic_action_zoom).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// changeZoomMode returns the icon resource for the new mode, which replaces this
				// item's icon.
				item.setIcon(plotter.changeZoomMode());
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// trace starts with its transparent icon and move with its solid one, so the menu first
		// shows move mode.
		this.trace = menu.add(getResources().getString(R.string.trace));
		this.trace.setIcon(R.drawable.ic_action_target_transparent).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                onTraceClick(item);
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		this.move = menu.add(getResources().getString(R.string.move));
		this.move.setIcon(R.drawable.ic_action_move).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                onMoveClick(item);
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Covers a restore that ran before the menu existed, when trace was still null.
		if (traceRestored) {
			onTraceClick(trace);
		}

		return true;
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The plotter is destroyed after the activity's own teardown.
		this.plotter.destroy();
	}

    /**
     * Drawer entry that draws its label centered, white when active and gray otherwise, at a fixed
     * size.
     */
    private static class TextButton extends View {

        String text;

        public TextButton(Context context, String text, boolean active) {
            super(context);
            this.text = text;
            this.active = active;
        }

        protected boolean active = false;

        @Override
        protected void onDraw(Canvas canvas) {
            Paint p = new Paint();
            // A raw pixel size, not scaled by screen density.
            p.setTextSize(40);
            p.setTypeface(BrineTo.font);
            if (active) p.setColor(getResources().getColor(R.color.white));
            else p.setColor(getResources().getColor(R.color.gray));
            float width = p.measureText(text);
            // Centers the measured text horizontally and puts the baseline 10 px below mid-height:
            // for a 144×72 view and 64 px of text, x = 40 and y = 46.
            canvas.drawText(text, (getWidth() - width) / 2, getHeight() / 2 + 10, p);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Ignores both specs and always asks for 144×72 px.
            setMeasuredDimension(144, 72);
        }

        /**
         * invalidate() forces a redraw so the new color shows at once.
         */
        public void active(boolean val) {
            this.active = val;
            invalidate();
        }
    }

    /**
     * Forwards every drawer event to the toggle so the indicator follows the drawer.
     */
    private class DrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            // Moves the drawer to the end of the child list, so it draws over the plotter, then
            // asks for a layout pass.
            mDrawerLayout.bringChildToFront(drawerView);
            mDrawerLayout.requestLayout();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            mDrawerToggle.onDrawerOpened(drawerView);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            mDrawerToggle.onDrawerClosed(drawerView);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            mDrawerToggle.onDrawerStateChanged(newState);
        }
    }
}
