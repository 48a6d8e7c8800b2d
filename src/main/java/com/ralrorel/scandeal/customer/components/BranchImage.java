/*
 * Draws a circular branch picture with an optional small company badge in its top-left corner and
 * an add-account button with a caption in its bottom-right corner, all inside the largest square
 * centred in the view. setImageUrl clears the current bitmaps and asks ImageCacheManager for new
 * ones. Each callback stores its bitmap only if the hashed URL still matches the latest request,
 * then re-runs init and redraws. onSizeChanged derives every size and destination rectangle from
 * the square's side, and onDraw only paints with them, so a size must be assigned before drawing
 * works. onMeasure falls back to 100 px when unconstrained.
 */
package com.ralrorel.scandeal.customer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.BitmapUtils;
import com.ralrorel.scandeal.helpers.ImageCacheManager;

public class BranchImage extends View {

    /**
     * Stays null until the cache callback delivers the company image; while it is null onDraw
     * shows only the grey badge disc and its ring.
     */
    private Bitmap company_bitmap = null;
    private Bitmap branch_bitmap = null;
    private Paint circle2_paint;
    private Paint circle3_paint;
    /**
     * Zero until onSizeChanged sets it to a 25th of the square's side; the badge ring's stroke is
     * half of this.
     */
    private float strokeWidth = 0;
    private Paint image_paint;
    /**
     * These offsets centre the square in a non-square view, and only one of them is non-zero at a
     * time.
     */
    private int ofsetX = 0;
    private int ofsetY = 0;
    private String url_comp;
    private String url_bran;
    private RectF dest_bitmap_branch;
    private RectF dest_bitmap_com;
    private RectF dest_image_button;
    private Rect src_bitmap_com;
    private Rect src_bitmap_branch;
    /**
     * Side length of the centred square, not a circle radius; circles are drawn with radius / 2.
     */
    private int radius;
    /**
     * The badge's real radius, a sixth of the square's side, so the badge spans a third of the
     * square.
     */
    private int radius_company = 0;
    private Bitmap button_bitmap;
    private Rect src_image_button;
    /**
     * Cleared by the one-argument setImageUrl, and nothing shown here sets it back to true.
     */
    private boolean show_company_image = true;

    /**
     * Side of the add button's square, a third of the square's side.
     */
    private float radius_button = 0;
    private float text_size_add;
    private Paint text_paint_add;

    public BranchImage(Context context) {
        super(context);
        init();
    }

    public BranchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BranchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds all paints from the current strokeWidth and text_size_add. Calling it again after
     * onSizeChanged or a cache callback therefore picks up the sizes computed there. It also
     * decodes and rounds the add-account bitmap again on every call.
     */
    private void init() {
        circle2_paint = new Paint();
        circle2_paint.setAntiAlias(true);
        circle2_paint.setStyle(Paint.Style.STROKE);
        circle2_paint.setColor(0xFF0F7977);
        // At construction strokeWidth is 0, so the ring is a hairline until onSizeChanged sets a
        // real width.
        circle2_paint.setStrokeWidth(strokeWidth / 2);

        circle3_paint = new Paint();
        circle3_paint.setAntiAlias(true);
        circle3_paint.setStyle(Paint.Style.FILL);
        circle3_paint.setColor(0xFFCCCCCC);

        image_paint = new Paint();
        image_paint.setAntiAlias(true);

        text_paint_add = new Paint();
        text_paint_add.setAntiAlias(true);
        text_paint_add.setTextSize(text_size_add);
        text_paint_add.setTextAlign(Paint.Align.CENTER);
        text_paint_add.setColor(Color.WHITE);

        try {
            button_bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.add_account);
            button_bitmap = BitmapUtils.getRoundedBitmap(button_bitmap);
        } catch (OutOfMemoryError e) {
        }
        // The source rectangle covers the whole button bitmap, so drawBitmap scales it into
        // dest_image_button.
        src_image_button = new Rect(0, 0, button_bitmap.getWidth(), button_bitmap.getHeight());
    }

    /**
     * Shows both branch and company images. Both bitmaps are cleared and the view is redrawn
     * before the two cache requests start, so the old pictures disappear right away.
     */
    public void setImageUrl(final String url_comp, final String url_bran) {
        this.url_comp = url_comp;
        this.url_bran = url_bran;
        company_bitmap = null;
        branch_bitmap = null;
        invalidate();
        ImageCacheManager.getImage(this.url_comp, new ImageCacheManager.ImageCacheListener() {
            @Override
            public void posReade(Bitmap bitmap, String url) {
                // only accept the result if it still belongs to the current URL
                if (url.equals(ApiRestClient.hashMD5(BranchImage.this.url_comp))) {
                    company_bitmap = bitmap;
                    // A full-bitmap source rectangle lets drawBitmap scale the image into
                    // dest_bitmap_com whatever its pixel size.
                    src_bitmap_com = new Rect(0, 0, company_bitmap.getWidth(),
                            company_bitmap.getHeight());
                    // Re-running init rebuilds the paints with the sizes set by onSizeChanged
                    // before the redraw.
                    init();
                    invalidate();
                }
            }
        });

        ImageCacheManager.getImage(this.url_bran, new ImageCacheManager.ImageCacheListener() {
            @Override
            public void posReade(Bitmap bitmap, String url) {
                if (url.equals(ApiRestClient.hashMD5(BranchImage.this.url_bran))) {
                    branch_bitmap = bitmap;
                    src_bitmap_branch = new Rect(0, 0, branch_bitmap.getWidth(),
                            branch_bitmap.getHeight());
                    init();
                    invalidate();
                }
            }
        });
    }

    /**
     * Branch-only variant that hides the company badge for good and requests just the branch
     * image. branch_bitmap is not cleared here, so an earlier branch picture stays until the new
     * one arrives.
     */
    public void setImageUrl(final String url_bran) {
        this.url_bran = url_bran;
        this.show_company_image = false;
        company_bitmap = null;
        invalidate();
        ImageCacheManager.getImage(this.url_bran, new ImageCacheManager.ImageCacheListener() {
            @Override
            public void posReade(Bitmap bitmap, String url) {
                if (url.equals(ApiRestClient.hashMD5(BranchImage.this.url_bran))) {
                    branch_bitmap = bitmap;
                    src_bitmap_branch = new Rect(0, 0, branch_bitmap.getWidth(),
                            branch_bitmap.getHeight());
                    init();
                    invalidate();
                }
            }
        });
    }

    /**
     * Paints back to front: a grey disc inset by strokeWidth, then the branch bitmap inset by the
     * same amount. If the badge is enabled, it draws a grey disc, the company bitmap and a teal
     * ring on top. Last come the add button and its caption.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(radius / 2 + ofsetX, radius / 2 + ofsetY, radius / 2 - strokeWidth,
                circle3_paint);

        if (branch_bitmap != null) {
            canvas.drawBitmap(branch_bitmap, src_bitmap_branch, dest_bitmap_branch, image_paint);
        }

        if (show_company_image) {
            canvas.drawCircle(radius_company + ofsetX, radius_company + ofsetY, radius_company
                    - strokeWidth / 2, circle3_paint);
            if (company_bitmap != null) {
                canvas.drawBitmap(company_bitmap, src_bitmap_com, dest_bitmap_com, image_paint);
            }
            // The ring is drawn after the bitmap so it lies over its edge. Its radius is reduced
            // by a quarter stroke and its width is half a stroke, so the outer edge of the band
            // falls exactly on the badge's edge.
            canvas.drawCircle(radius_company + ofsetX, radius_company + ofsetY, radius_company
                    - strokeWidth / 4, circle2_paint);
        }

        canvas.drawBitmap(button_bitmap, src_image_button, dest_image_button, image_paint);
        // The caption's x is the button's horizontal centre, because the paint is centre-aligned,
        // and its baseline is the square's bottom. dest_image_button ends text_size_add above that
        // line, which leaves one line of text below the button. With side 200, offset 50 and
        // button 66: x = 200 - 33 + 50 = 217.
        canvas.drawText(getContext().getString(R.string.add_account_button), radius - radius_button
                / 2 + ofsetX, radius + ofsetY, text_paint_add);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Fits the largest square into w by h. For example, w=300 and h=200 give radius 200,
        // ofsetX 50 and ofsetY 0.
        if (w > h) {
            radius = h;
            ofsetX = (w - h) / 2;
            ofsetY = 0;
        } else {
            radius = w;
            ofsetX = 0;
            ofsetY = (h - w) / 2;
        }

        // With side 200 this gives strokeWidth 8, a ring stroke of 4, a badge radius of 33
        // (integer division) and a button side of 66.
        strokeWidth = radius / 25f;
        circle2_paint.setStrokeWidth(strokeWidth / 2);

        radius_company = radius / 6;
        radius_button = radius / 3;

        // A 30th of the side, but never under 20 px; with side 200 it would be 6.67 and is raised
        // to 20.
        text_size_add = radius / 30f;
        if (text_size_add < 20) {
            text_size_add = 20;
        }
        text_paint_add.setTextSize(text_size_add);

        // The badge bitmap's square starts at the square's top-left corner and is 2 *
        // radius_company wide, inset by half a stroke on each side.
        dest_bitmap_com = new RectF(ofsetX + strokeWidth / 2, ofsetY + strokeWidth / 2, ofsetX
                + radius_company * 2 - strokeWidth / 2, ofsetY + radius_company * 2 - strokeWidth
                / 2);

        // The vertical terms reduce to ofsetY + strokeWidth and ofsetY + radius - strokeWidth, so
        // this is the square inset by strokeWidth on every side. With side 200, offset 50 and
        // stroke 8 it is (58, 8, 242, 192).
        dest_bitmap_branch = new RectF(ofsetX + strokeWidth, ofsetY + radius / 2f - (radius / 2f
                - strokeWidth), ofsetX + radius - strokeWidth, ofsetY + radius / 2f + (radius / 2f
                - strokeWidth));

        // Button square in the bottom-right corner, lifted by text_size_add to leave room for the
        // caption. With side 200, offset 50, button 66 and text 20 it is (184, 114, 250, 180).
        dest_image_button = new RectF(ofsetX + radius - radius_button, ofsetY + radius
                - radius_button - text_size_add, ofsetX + radius, ofsetY + radius - text_size_add);
    }

    /**
     * Takes an exact size as given, caps an at-most size at 100 px and uses 100 px when
     * unconstrained. For example, AT_MOST 80 gives 80 and AT_MOST 300 gives 100. Width and height
     * are chosen independently, so the view may be non-square and onSizeChanged centres the
     * square.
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
