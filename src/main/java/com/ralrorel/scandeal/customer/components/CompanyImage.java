/*
 * Shows one remote image over a grey disc in a square view, and reports short taps in its centre
 * as clicks. setImageUrl clears the picture and asks ImageCacheManager for the new one. The
 * callback keeps the bitmap only when the hashed URL matches the current one, then re-runs init
 * and redraws. onMeasure shrinks the view to a square, and onSizeChanged computes the destination
 * rectangle that onDraw uses. Clicks come from the touch listener installed in init, which calls
 * the listener stored by the overridden setOnClickListener.
 */
package com.ralrorel.scandeal.customer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.ImageCacheManager;

import java.util.Calendar;

public class CompanyImage extends View {
    private Bitmap company_bitmap = null;
    private Paint circle1_paint;
    /**
     * Zero until onSizeChanged sets it to a 25th of the side.
     */
    private float stroke_width = 0;
    private Paint image_paint;
    private RectF dest_bitmap;
    private Rect src_bitmap;
    private int radius;
    private String url;
    /**
     * Kept here instead of being passed to View, so only the touch listener's tap test triggers
     * it.
     */
    private View.OnClickListener onClickListener = null;

    private Paint circle3_paint;
    private int ofsetX = 0;
    private int ofsetY = 0;

    public CompanyImage(Context context) {
        super(context);
        init();
    }

    public CompanyImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompanyImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        circle1_paint = new Paint();
        circle1_paint.setAntiAlias(true);
        circle1_paint.setStyle(Paint.Style.STROKE);
        circle1_paint.setColor(0x77014746);
        circle1_paint.setStrokeWidth(stroke_width);

        circle3_paint = new Paint();
        circle3_paint.setAntiAlias(true);
        circle3_paint.setStyle(Paint.Style.FILL);
        circle3_paint.setColor(0xFFCCCCCC);

        image_paint = new Paint();
        image_paint.setAntiAlias(true);

        // The listener returns true for every event and so consumes all touches. A click needs
        // ACTION_UP within 200 ms of ACTION_DOWN; longer presses do nothing.
        setOnTouchListener(new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            float y = event.getY();
                            float x = event.getX();
                            // a short tap inside the inner area counts as a click
                            if ((radius / 2 - (radius / 2 - 40)) < y
                                    && y < (radius / 2 + (radius / 2 - 40))
                                    && x > 40
                                    && x < (radius - 40)
                                    && onClickListener != null) {
                                onClickListener.onClick(v);
                                v.playSoundEffect(SoundEffectConstants.CLICK);
                            }
                        }
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * An empty URL returns right after clearing, which leaves the grey disc and makes no request.
     */
    public void setImageUrl(final String url) {
        this.url = url;
        company_bitmap = null;
        invalidate();
        if (url.equals("")) {
            return;
        }
        ImageCacheManager.getImage(this.url, new ImageCacheManager.ImageCacheListener() {
            @Override
            public void posReade(Bitmap bitmap, String url) {
                if (url.equals(ApiRestClient.hashMD5(CompanyImage.this.url))) {
                    company_bitmap = bitmap;
                    src_bitmap = new Rect(0, 0, company_bitmap.getWidth(),
                            company_bitmap.getHeight());
                    // Besides rebuilding the paints, init installs a fresh touch listener whose
                    // press time starts at zero.
                    init();
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // radius is the square's side, so the disc's radius is radius / 2, inset by one stroke.
        canvas.drawCircle(radius / 2 + ofsetX, radius / 2 + ofsetY, radius / 2 - stroke_width,
                circle3_paint);
        if (company_bitmap != null) {
            canvas.drawBitmap(company_bitmap, src_bitmap, dest_bitmap, image_paint);
        }

    }

    /**
     * Centres the largest square; because onMeasure requests a square, both offsets are zero
     * whenever the parent grants the measured size. The bitmap fills the square inset by one
     * stroke: side 200 gives stroke 8 and the rectangle (8, 8, 192, 192).
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > h) {
            radius = h;
            ofsetX = (w - h) / 2;
            ofsetY = 0;
        } else {
            radius = w;
            ofsetX = 0;
            ofsetY = (h - w) / 2;
        }
        stroke_width = radius / 25f;
        circle1_paint.setStrokeWidth(stroke_width);
        dest_bitmap = new RectF(ofsetX + stroke_width, ofsetY + stroke_width, ofsetX + radius
                - stroke_width, ofsetY + radius - stroke_width);
    }

    /**
     * Lets View measure normally, then shrinks both sides to the smaller one; for example, 300 by
     * 200 becomes 200 by 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int size;
        if (measuredWidth > measuredHeight) {
            size = measuredHeight;
        } else {
            size = measuredWidth;
        }

        setMeasuredDimension(size, size);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        onClickListener = l;
    }

}
