/*
 * A ScrollView that reports position changes to one listener and turns a short tap into a click.
 * Scroll changes are forwarded only while listenerEnabled is true and only when the position
 * actually moved. onTouchEvent records the ACTION_DOWN point and treats an ACTION_UP within 10
 * pixels of it on both axes as a click for the listener stored by setOnClickListener.
 */
package org.brineto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView с поддержкой событий изменения позиции скрола
 */
public class ListenableScrollView extends ScrollView {

    private boolean listenerEnabled = true;
    private onScrollChangeListener onScrollChangeListener;
    private View.OnClickListener onClickListener;
    /**
     * Position of the last ACTION_DOWN; -1 until the first touch.
     */
    private float touchX = -1, touchY = -1;

    public ListenableScrollView(Context context) {
        super(context);
    }

    public ListenableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) { //Событие изменения скрола
        super.onScrollChanged(x, y, oldx, oldy);
        if (onScrollChangeListener != null && listenerEnabled && (x != oldx || y != oldy)) {
            onScrollChangeListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public void setOnScrollChangeListener(onScrollChangeListener l) {
        onScrollChangeListener = l;
    }

    /**
     * Turns scroll notifications off or on without removing the listener.
     */
    public void setListenerEnabled(boolean b) {
        listenerEnabled = b;
    }

    public interface onScrollChangeListener {
        void onScrollChanged(ListenableScrollView v, int x, int y, int oldx, int oldy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.log("ListenableScrollView.onTouchEvent", event.toString());
        // A matched tap is consumed here and never reaches ScrollView; every other event,
        // including an ACTION_UP that moved 10 pixels or more, goes to the normal scrolling logic.
        if (onClickListener != null && event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - touchX) < 10 && Math.abs(event.getY() - touchY) < 10) {
            onClickListener.onClick(this);
            return true;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Keeps the listener in this class instead of handing it to View, so clicks come only from the
     * tap check in onTouchEvent.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.onClickListener = listener;
    }

}
