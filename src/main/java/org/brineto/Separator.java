/*
 * A view that fills its whole area with one fixed color, parsed once into a static field.
 */
package org.brineto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Separator extends View {
    private static int color = Color.parseColor("#5Fbebebe");

    public Separator(Context context) {
        super(context);
    }

    public Separator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Separator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas c) {
        Paint p = new Paint();
        p.setColor(color);
        // drawPaint covers the entire canvas, whatever the view's size.
        c.drawPaint(p);
    }
}
