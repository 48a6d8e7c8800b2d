/*
 * Draws a centred row of dot bitmaps, one per page: the dot at position is drawn from dot_on and
 * the rest from dot_off. Help calls setCount once and selectDot on each page change. onSizeChanged
 * makes each dot a square as tall as the view and recomputes the centring offset.
 */
package com.ralrorel.scandeal.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrorel.scandeal.R;

public class PagerDots extends View{

	private Bitmap dot_on;
	private Bitmap dot_off;

	private Rect  src_dot_on;
	private Rect  src_dot_off;
	private RectF dest_dot;

	private Paint paint;
	/**
	 * Dot side length in pixels, equal to the view height. It is 0 until the first layout.
	 */
	private float radius	= 0;
	/**
	 * Half the total row width, used to shift the row left of the horizontal centre.
	 */
	private float offset;
	private int   count		= 0;
	private int   position	= 0;
	private int height;
	private int width;

	public PagerDots(Context context) {
		super(context);
		init();
	}

	public PagerDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagerDots(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);

		dot_on	= BitmapFactory.decodeResource(getResources(), R.drawable.dot_on);
		dot_off	= BitmapFactory.decodeResource(getResources(), R.drawable.dot_off);

		src_dot_on	= new Rect(0, 0, dot_on.getWidth(), dot_on.getHeight());
		src_dot_off	= new Rect(0, 0, dot_off.getWidth(), dot_off.getHeight());
		dest_dot	= new RectF();


	}

	@Override
	protected void onSizeChanged(
			final int w,
			final int h,
			final int oldw,
			final int oldh)
	{
		radius		= h;
		width = w;
		height = h;
		// Recomputes offset with the new radius, because a setCount call made before layout used
		// radius 0.
		setCount(count);
	}

	public void setCount(final int count) {
		this.count	= count;
		// For example, 5 dots in a 20 px tall view give offset 50, so the row spans 100 px centred
		// on width/2.
		offset		= count * radius / 2;

		invalidate();
	}

	public void selectDot(final int position) {
		this.position	= position;

		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Dots are laid out side by side, centred horizontally
		for (int i=0; i <count; ++i) {
			// With width 300, radius 20 and 5 dots, dot 0 covers x 100 to 120 and dot 4 covers 180
			// to 200. width/2 uses integer division.
			dest_dot.set(
					width/2 + i		* radius - offset,
					0,
					width/2 + (i+1)	* radius - offset,
					height);

			// A position outside 0 to count-1 leaves every dot off.
			if (i == position) {
				canvas.drawBitmap(dot_on, src_dot_on, dest_dot, paint);
			} else {
				canvas.drawBitmap(dot_off, src_dot_off, dest_dot, paint);
			}
		}
	}
}
