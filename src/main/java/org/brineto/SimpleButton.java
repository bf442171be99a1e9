/*
 * A custom view button: it tracks touch state itself and sizes itself from its ButtonText and
 * offsets. setButtonText must be called before measuring or drawing, since both read buttonText.
 */
package org.brineto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Button that draws plain text or a parsed Node formula in white. It is highlighted while pressed
 * and fires its listener on release, unless the finger left it first.
 */
public class SimpleButton extends View {

	private ButtonText buttonText;
	/**
	 * True once the finger has left the bounds during the current press; reset on each
	 * ACTION_DOWN.
	 */
	private boolean moved = false;
	private OnClickListener clickListener;
	private boolean touched;
	private int fontSize = 30;
    private Size nodeSize;
	/**
	 * Negative means size to content; setWidth gives a fixed width with centered content.
	 */
	private int width = -1;
	private Node node;

	public SimpleButton(Context context) {
		super(context);
	}

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		this.clickListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			moved = false;
			this.touched = true;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.touched = false;
			invalidate();
			// A release after the finger left the bounds fires no click.
			if (!moved && this.clickListener != null) this.clickListener.onClick(this);
		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// A finger moving outside the bounds clears the highlight and drops the click.
				if (touched && (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight())) {
					this.touched = false;
					moved = true;
					invalidate();
					return false;
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL && touched) {
				this.touched = false;
				invalidate();
			}
			return super.onTouchEvent(event);
		}
		return true;
	}

	public void setWidth(int width) {
		this.width = width;
		// Calls onMeasure directly; the -1 specs are ignored there.
		onMeasure(-1, -1);
	}

	public void setButtonText(ButtonText buttonText) {
		this.buttonText = buttonText;
		if (buttonText.isNode) {
			Node node = Node.parse(buttonText.text);
			Node.findPatterns(node);
			node.setCustomColor(Color.WHITE);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setTextSize(fontSize);
			p.setColor(Color.WHITE);
			// Measured with the same font size used in draw, so nodeSize matches what is drawn.
			this.nodeSize = node.measure(p, fontSize);
			this.node = node;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (width < 0) {
			Paint p = new Paint();
			p.setTextSize(fontSize);
			// Offsets are read as top, right, bottom, left: text 50 px wide with offsets
			// {5,10,5,10} gives 70×40 at font size 30.
			int defWidth = (nodeSize != null ? (int) nodeSize.x : (int) p.measureText(buttonText.text)) + buttonText.offsets[1] + buttonText.offsets[3];
			int defHeight = (int) ((nodeSize != null ? nodeSize.y : fontSize) + buttonText.offsets[0] + buttonText.offsets[2]);
			setMeasuredDimension(defWidth, defHeight);
		} else {
			// At a fixed width the height uses fontSize even when a node is taller.
			setMeasuredDimension(width, fontSize + buttonText.offsets[0] + buttonText.offsets[2]);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Paint p = new Paint();
		if (this.touched) {
			p.setColor(Color.parseColor("#0099CC"));
			canvas.drawPaint(p);
		}
		p.setAntiAlias(true);
		p.setTextSize(fontSize);
		p.setColor(Color.WHITE);
		if (node != null) {
			// Drawn at the left offset, or centered when the width is fixed.
			this.node.draw(p, fontSize, canvas, width < 0 ? buttonText.offsets[3] : (width - nodeSize.x) / 2, buttonText.offsets[0]);
		} else {
			if (width < 0)
				canvas.drawText(buttonText.text, buttonText.offsets[3], buttonText.offsets[0] + fontSize, p);
			else
				canvas.drawText(buttonText.text, (width - p.measureText(buttonText.text)) / 2, buttonText.offsets[0] + fontSize, p);
		}
	}

	public int getCalculatedHeight() {
		// Gives the same height as fixed-width measuring, whatever the node's size.
		return fontSize + buttonText.offsets[0] + buttonText.offsets[2];
	}
}
