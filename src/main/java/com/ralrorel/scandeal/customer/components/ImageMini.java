/*
 * Draws a picture inside a circle, centred in the largest square that fits the view. A grey disc
 * goes first, then the bitmap scaled into the square inset by the stroke width, then a coloured
 * ring on top. The bitmap comes either from setImageUrl, which asks ImageCacheManager.getImageMini
 * and accepts the answer only if it matches the latest URL, or directly from setBitmap. Each
 * update re-runs init so the paints use the current stroke width, then invalidates. onSizeChanged
 * must run before onDraw can place the bitmap, and onMeasure defaults to 100 px when
 * unconstrained.
 */
package com.ralrorel.scandeal.customer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.ImageCacheManager;

public class ImageMini extends View {

    /**
     * When null, only the grey disc and the ring are drawn.
     */
    Bitmap sale_bitmap = null;
    private Paint circle_paint;
    private Paint circle_paint_fill;
    /**
     * Starts at 5 px so init has a width before layout; onSizeChanged replaces it with a 50th of
     * the side.
     */
    private float stroke_width = 5;
    private Paint image_paint;
    private RectF m_dest_sale_image;
    private Rect m_src_sale_image;
    private String url_sale_image;
    private int radius;
    private int ofsetX = 0;
    private int ofsetY = 0;

    public ImageMini(Context context) {
        super(context);
        init();
    }

    public ImageMini(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageMini(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Reads stroke_width when it runs, so it is called again after every size or bitmap change to
     * refresh the ring width.
     */
    private void init() {
        circle_paint = new Paint();
        circle_paint.setAntiAlias(true);
        circle_paint.setStyle(Paint.Style.STROKE);
        circle_paint.setStrokeWidth(stroke_width);
        circle_paint.setColor(getContext().getResources().getColor(R.color.zlta));

        circle_paint_fill = new Paint();
        circle_paint_fill.setAntiAlias(true);
        circle_paint_fill.setStyle(Paint.Style.FILL);
        circle_paint_fill.setColor(0xFFCCCCCC);

        image_paint = new Paint();
        image_paint.setAntiAlias(true);
    }

    /**
     * Clears the old bitmap and redraws at once, so the previous picture disappears while the
     * request runs.
     */
    public void setImageUrl(final String url_sale_image) {
        this.url_sale_image = url_sale_image;
        sale_bitmap = null;
        invalidate();
        ImageCacheManager.getImageMini(url_sale_image, new ImageCacheManager.ImageCacheListener() {
            @Override
            public void posReade(Bitmap bitmap, String url) {
                // only accept the result if it still belongs to the current URL
                if (url.equals(ApiRestClient.hashMD5(ImageMini.this.url_sale_image))) {
                    sale_bitmap = bitmap;
                    m_src_sale_image = new Rect(0, 0, sale_bitmap.getWidth(),
                            sale_bitmap.getHeight());
                    init();
                    invalidate();
                }
            }
        });
    }

    /**
     * Sets the bitmap without the cache, and a null argument clears it. Only a non-null bitmap
     * gets a new full-size source rectangle. url_sale_image is left unchanged, so a pending cache
     * answer for that URL can still replace this bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            sale_bitmap = null;
            init();
            invalidate();
        } else {
            sale_bitmap = bitmap;
            m_src_sale_image = new Rect(0, 0, sale_bitmap.getWidth(),
                    sale_bitmap.getHeight());
            init();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(radius / 2 + ofsetX, radius / 2 + ofsetY, radius / 2, circle_paint_fill);
        if (sale_bitmap != null) {
            canvas.drawBitmap(sale_bitmap, m_src_sale_image, m_dest_sale_image, image_paint);
        }
        // The ring is drawn last so it lies over the bitmap. Its radius is reduced by half the
        // stroke, so the stroke's outer edge falls on the grey disc's edge.
        canvas.drawCircle(radius / 2 + ofsetX, radius / 2 + ofsetY, radius / 2 - stroke_width / 2,
                circle_paint);

    }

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

        // The square is shrunk by one pixel after centring. With w=h=101 the side becomes 100,
        // stroke_width becomes 2 and the bitmap rectangle is (2, 2, 98, 98).
        radius -= 1;
        stroke_width = radius / 50f;

        // Re-run so the ring paint takes the new stroke width.
        init();

        // The vertical terms reduce to ofsetY + stroke_width and ofsetY + radius - stroke_width,
        // giving the square inset by one stroke.
        m_dest_sale_image = new RectF(ofsetX + stroke_width, radius / 2f + ofsetY - radius / 2f
                + stroke_width, ofsetX + radius - stroke_width, radius / 2f + radius / 2f + ofsetY
                - stroke_width);
    }

    /**
     * Same rule as BranchImage: exact sizes pass through, at-most sizes are capped at 100 px, and
     * unconstrained ones become 100 px, each axis on its own.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(100, widthSize);
        } else {
            //Be whatever you want
            width = 100;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(100, heightSize);
        } else {
            //Be whatever you want
            height = 100;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

}
