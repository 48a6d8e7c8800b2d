/*
 * Draws a sale's round picture: a grey disc with a remote branch image over it and, unless the
 * type is SaleModel.RESERVATION_ADVERTISMENT, a counter badge at the top-left, a bundled button
 * bitmap at the bottom-right and a caption under it. setImageUrlAndState stores the counter text,
 * colours it from its two numeric parts and requests the image from ImageCacheManager, applying a
 * reply only when its hash matches the current URL. onSizeChanged derives every size, font and
 * rectangle from the shorter side, and onDraw reads them, so a size must exist before drawing.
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
import com.ralrorel.scandeal.models.SaleModel;

public class SaleImage extends View {
    private Paint circle1_paint,circle2_paint,circle3_paint,circle4_paint;
    private Paint image_paint;
    private Paint text_paint,text_paint_add;
    private int radius;
    private RectF dest_bitmap_branch;
    private RectF dest_image_button;

    private Rect src_bitmap_branch;
    private Rect src_image_button;

    private String url_branch;

    private Bitmap branch_bitmap = null;
    private Bitmap button_bitmap = null;

    private float strokeWidth = 0F;
    private int ofsetX = 0;
    private int ofsetY = 0;
    /**
     * Badge radius, one sixth of the diameter; radius_button is the button's side, one third.
     */
    private int radius_state = 0;
    private int radius_button = 0;
    /**
     * The value "-" means no badge is drawn.
     */
    private String state = "-";
    private float text_size = 10;
    /**
     * Current counter colour, yellow by default and red when nearly full.
     */
    private int color = 0xFFFFCD06;
    private float text_size_add = 0;
    /**
     * Compared with SaleModel.RESERVATION_ADVERTISMENT in onDraw to hide the badge, button and
     * caption.
     */
    private int type=0;
    private boolean texVisible=true;


    public SaleImage(Context context) {
        super(context);
        init();
    }

    public SaleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SaleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Rebuilds all paints from the current sizes and colour, and decodes the bundled button
     * bitmap; onSizeChanged later overwrites the stroke widths and text sizes.
     */
    private void init() {

        circle1_paint = new Paint();
        circle1_paint.setAntiAlias(true);
        circle1_paint.setStyle(Paint.Style.STROKE);
        circle1_paint.setColor(0x77014746);
        circle1_paint.setStrokeWidth(strokeWidth);

        circle2_paint = new Paint();
        circle2_paint.setAntiAlias(true);
        circle2_paint.setStyle(Paint.Style.STROKE);
        circle2_paint.setColor(0xFFFFCD06);
        circle2_paint.setStrokeWidth(strokeWidth/2);

        circle3_paint = new Paint();
        circle3_paint.setAntiAlias(true);
        circle3_paint.setStyle(Paint.Style.FILL);
        circle3_paint.setColor(0xFFCCCCCC);

        circle4_paint = new Paint();
        circle4_paint.setAntiAlias(true);
        circle4_paint.setStyle(Paint.Style.FILL);
        circle4_paint.setColor(0xFFFFFFFF);

        image_paint = new Paint();
        image_paint.setAntiAlias(true);

        text_paint = new Paint();
        text_paint.setAntiAlias(true);
        text_paint.setTextSize(text_size);
        text_paint.setTextAlign(Paint.Align.CENTER);
        text_paint.setColor(color);

        text_paint_add = new Paint();
        text_paint_add.setAntiAlias(true);
        text_paint_add.setTextSize(text_size_add);
        text_paint_add.setTextAlign(Paint.Align.CENTER);
        text_paint_add.setColor(Color.WHITE);
        // An OutOfMemoryError here is swallowed, leaving button_bitmap as it was.
        try {
            button_bitmap = BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.srd5));
        }
        catch(OutOfMemoryError e){
        }
        // Source rectangle covering the whole button bitmap.
        src_image_button = new Rect(0,0, button_bitmap.getWidth(), button_bitmap.getHeight());
    }

    public void setImageUrlAndState(String urlImage, String _state) {
        // If _state is null, split throws; the NullPointerException is caught at the end, so the
        // image is then not requested.
        try {
            url_branch = urlImage;
            state = _state;
            // Only text that splits into two parts on "/" can recolour; non-numeric parts or other
            // shapes keep the previous colour.
            String[] parts = _state.split("/");
            if (parts.length == 2) {
                try {
                    // For "19/20", 19 > 18 so the text turns red; for "18/20" it is the normal
                    // yellow.
                    int stateInt = Integer.parseInt(parts[0]);
                    int totalInt = Integer.parseInt(parts[1]);
                    // turn the text red when above 90 % of the total
                    if (stateInt > (float) totalInt*0.9 )
                        color = 0xFFFF0000;
                    else
                        color = 0xFFFFCD06;
                    text_paint.setColor(color);
                }
                catch (NumberFormatException ex){}
            }

        // Drops the previous picture so it is not shown while the new one loads.
        branch_bitmap = null;
        invalidate();
            ImageCacheManager.getImage(url_branch, new ImageCacheManager.ImageCacheListener() {
            @Override
            public void posReade(Bitmap image, String hash) {
                // Compares against the field, so a reply for an older URL is ignored.
                if(hash.equals(ApiRestClient.hashMD5(url_branch)) ){
                    branch_bitmap = image;
                    src_bitmap_branch = new Rect(0,0, branch_bitmap.getWidth(), branch_bitmap.getHeight());
                    // init rebuilds the paints; text_paint keeps the counter colour because it
                    // reads the color field.
                    init();
                    invalidate();
                }
            }

            });
        }catch (NullPointerException e){}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // radius/2 is integer division, so an odd diameter shifts the centre by half a pixel.
        canvas.drawCircle(ofsetX + radius/2, ofsetY + radius/2, radius/2 - strokeWidth, circle3_paint);
        if (branch_bitmap!= null) {
            canvas.drawBitmap(branch_bitmap, src_bitmap_branch, dest_bitmap_branch, image_paint);
        }
        // An advertisement shows only the picture, without badge, button or caption.
        if (type != SaleModel.RESERVATION_ADVERTISMENT) {
            try {
                    if (!state.equals("-")) {
                    // White fill just inside the badge, then a yellow ring half a stroke wide; the
                    // baseline is lowered by text_size/2.5 to roughly centre the text vertically.
                    canvas.drawCircle(ofsetX + radius_state, ofsetY + radius_state, radius_state - strokeWidth / 2, circle4_paint);
                    canvas.drawCircle(ofsetX + radius_state, ofsetY + radius_state, radius_state - strokeWidth / 4, circle2_paint);
                    canvas.drawText(state, ofsetX + radius_state, ofsetY + radius_state + text_size / 2.5F, text_paint);
                }
            }catch (Throwable e){}

            canvas.drawBitmap(button_bitmap, src_image_button, dest_image_button, image_paint);
            if (texVisible) {
                String textString = getContext().getString(R.string.create_reservation);
                // x is the button's horizontal centre and y the bottom of the square, which serves
                // as the caption's baseline.
                canvas.drawText(textString, ofsetX + radius - radius_button / 2, ofsetY + radius, text_paint_add);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > h) {
            radius = h;
            ofsetX = (w - h)/2;
            ofsetY = 0;
        } else {
            radius = w;
            ofsetX = 0;
            ofsetY = (h - w)/2;
        }
        // Example for 300x300: strokeWidth 12, radius_state 50, radius_button 100, text_size 25,
        // text_size_add 10 and then raised to 20.
        strokeWidth = radius/25F;
        circle1_paint.setStrokeWidth(strokeWidth);
        circle2_paint.setStrokeWidth(strokeWidth/2);
        radius_state = radius/6;
        radius_button = radius/3;
        text_size = (float) radius_state/2;
        text_size_add = (float) radius/30;

        // The caption font never drops below 20 px, so any diameter under 600 ends up at 20.
        if (text_size_add<20){text_size_add=20;}

        text_paint.setTextSize(text_size);
        text_paint_add.setTextSize(text_size_add);

        // The vertical bounds reduce to ofsetY+strokeWidth and ofsetY+radius-strokeWidth, giving
        // the square inset by the stroke.
        dest_bitmap_branch = new RectF(ofsetX + strokeWidth, ofsetY + radius/2F -(radius/2F-strokeWidth), ofsetX + radius - strokeWidth, ofsetY + radius/2F + (radius/2F-strokeWidth));
        // The button sits at the right edge with its bottom text_size_add above the bottom,
        // leaving room for the caption; for 300 px it spans x 200..300 and y 180..280.
        dest_image_button = new RectF(ofsetX + radius - radius_button, ofsetY + radius- radius_button - text_size_add, ofsetX + radius, ofsetY + radius - text_size_add);

    }
    /**
     * Does not force a square: an exact side is kept, an AT_MOST side is capped at 100 and an
     * unconstrained side becomes 100, while onSizeChanged centres a square in whatever results.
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

    /**
     * There is no redraw here, so the new type takes effect at the next invalidate.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setTexVisible(boolean texVisible) {
        // Redraws at once so the caption appears or disappears.
        this.texVisible = texVisible;
        invalidate();
    }
}
