/*
 * Draws a round picture inside a square area: a grey filled disc, a remote image scaled over it,
 * and an optional small state badge in the top-left corner. onMeasure makes the view square, then
 * onSizeChanged derives the diameter, the centring offsets and the destination rectangles that
 * onDraw reads, so drawing needs a size to have been set first. setImageUrl asks ImageCacheManager
 * for the bitmap and keeps a reply only when its hash equals ApiRestClient.hashMD5 of the URL
 * currently held. setState picks one of three bundled drawables for the badge.
 */
package com.ralrorel.scandeal.customer.components;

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
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.BitmapUtils;
import com.ralrorel.scandeal.helpers.ImageCacheManager;

public class ReservationImage extends View {
    private Paint circle1_paint,circle2_paint,circle_paint;
    private Paint image_paint;
    /**
     * Diameter of the drawn circle, which is the shorter side of the view; set in onSizeChanged.
     */
    private int radius;
    private RectF dest_sale_image;
    private RectF dest_state_image;

    private Rect src_sale_image;
    private Rect src_state_image;

    private String url_sale_image;

    Bitmap state_bitmap = null;
    Bitmap sale_bitmap = null;

    private float strokeWidth = 0F;
    /**
     * Shifts that centre the square drawing area inside a view that is not square.
     */
    private int ofsetX = 0;
    private int ofsetY = 0;
    private float stroke_state = 0F;

    public ReservationImage(Context context) {
        super(context);
        init();
    }

    public ReservationImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReservationImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Rebuilds every Paint from the current strokeWidth and stroke_state, so a later call keeps
     * the widths that onSizeChanged computed.
     */
    private void init() {
        //circle 1
        circle1_paint = new Paint();
        circle1_paint.setAntiAlias(true);
        circle1_paint.setStyle(Paint.Style.STROKE);
        circle1_paint.setColor(0x770F7977);
        circle1_paint.setStrokeWidth(strokeWidth);
        //background circle
        circle_paint = new Paint();
        circle_paint.setAntiAlias(true);
        circle_paint.setStyle(Paint.Style.FILL);
        circle_paint.setColor(0xFFCCCCCC);
        //circle 2
        circle2_paint = new Paint();
        circle2_paint.setAntiAlias(true);
        circle2_paint.setStyle(Paint.Style.STROKE);
        circle2_paint.setColor(0x770F7977);
        circle2_paint.setStrokeWidth(stroke_state);

        //image
        image_paint = new Paint();
        image_paint.setAntiAlias(true);
    }

    public void setImageUrl(String urlImage) {
        url_sale_image = urlImage;
        // Drops the previous picture at once, so it is not shown while the new one loads.
        sale_bitmap = null;
        invalidate();
        ImageCacheManager.getImage(url_sale_image, new ImageCacheManager.ImageCacheListener() {
            @Override
            public void posReade(Bitmap image, String hash) {
                // Compares against the field rather than the argument, so a late reply for an
                // older URL is ignored.
                if(hash.equals(ApiRestClient.hashMD5(url_sale_image)) ){
                    sale_bitmap = image;
                    src_sale_image = new Rect(0,0, sale_bitmap.getWidth(), sale_bitmap.getHeight());
                    // init recreates the paints from the current stroke widths before the redraw.
                    init();
                    invalidate();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 250 px square, strokeWidth is 10, so the disc is centred at 125 with radius 115.
        canvas.drawCircle(ofsetX + radius/2F, ofsetY + radius/2F, radius/2F - strokeWidth, circle_paint);
        if (sale_bitmap!= null) {
            canvas.drawBitmap(sale_bitmap, src_sale_image, dest_sale_image, image_paint);
        }
        if (state_bitmap!=null)
            canvas.drawBitmap(state_bitmap, src_state_image, dest_state_image, image_paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: w=300, h=250 gives radius 250, ofsetX 25 and ofsetY 0, centring the square
        // horizontally.
        if (w > h) {
            radius = h;
            ofsetX = (w - h)/2;
            ofsetY = 0;
        } else {
            radius = w;
            ofsetX = 0;
            ofsetY = (h - w)/2;
        }
        // One twenty-fifth of the diameter, so 250 gives 10.
        strokeWidth = radius/25F;
        circle1_paint.setStrokeWidth(strokeWidth);
        // The badge fills a square one third of the diameter at the top-left of the area; with
        // stroke_state 0 it is not inset.
        float radius_state = radius/3F;
        stroke_state = 0;
        circle2_paint.setStrokeWidth(stroke_state);

        // Square inset by strokeWidth on every side; for 250 px it runs from 10 to 240 relative to
        // the offsets.
        dest_sale_image = new RectF(ofsetX + strokeWidth, ofsetY + strokeWidth, ofsetX + radius - strokeWidth, ofsetY + radius - strokeWidth);
        dest_state_image = new RectF(ofsetX + stroke_state, ofsetY + stroke_state, ofsetX + radius_state - stroke_state, ofsetY + radius_state - stroke_state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the measured size, then shrinks it to a square of the smaller side, so 400x300
        // becomes 300x300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int min;
        int max;
        min = getMeasuredWidth();
        max = getMeasuredHeight();
        if (min > max) {
            min = max;
        }
        setMeasuredDimension(min, min);

    }

    /**
     * Types 0, 1 and 2 each load, round and store a bundled drawable with a source rectangle
     * covering all of it; any other value leaves the previous badge. There is no invalidate here,
     * so the badge shows at the next redraw.
     */
    public void setState(int type){
        try {
            switch (type) {
                case 0:
                    state_bitmap = BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.srdce_new));
                    src_state_image = new Rect(0,0, state_bitmap.getWidth(), state_bitmap.getHeight());
                    break;
                case 1:
                    state_bitmap = BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.fajka_new));
                    src_state_image = new Rect(0,0, state_bitmap.getWidth(), state_bitmap.getHeight());
                    break;
                case 2:
                    state_bitmap = BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.krizik_new));
                    src_state_image = new Rect(0,0, state_bitmap.getWidth(), state_bitmap.getHeight());
                    break;
            }
        }
        catch(OutOfMemoryError e){
            // An OutOfMemoryError while decoding leaves the earlier badge unchanged.
            return;
        }
    }
}
