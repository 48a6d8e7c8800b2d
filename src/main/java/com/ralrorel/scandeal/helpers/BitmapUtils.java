package com.ralrorel.scandeal.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Crops a bitmap to a centred circle, keeping its aspect ratio.
 */
public class BitmapUtils
{
  /**
   * Returns bitmap in circle shape
   */
  public static Bitmap getRoundedBitmap(Bitmap bitmap)
  {
    int height = bitmap.getHeight();
    int width  = bitmap.getWidth();

    // determine offsets
    int top     = 0;
    int left    = 0;
    int targetW = width;
    int targetH = height;
    // The destination box is widened on the long side so the image keeps its aspect ratio and
    // overflows the canvas evenly. For example, 1000x600 gives left 200 and targetW 600*200/600 =
    // 200, so it is drawn over -200..800 by 0..600. A square image takes the else branch with both
    // offsets 0.
    if (width > height)
    {
      // horizontal image
      left    = (width - height) / 2;
      targetW = 600 * left / height;
      targetH = 0;
    }
    else
    {
      // vertical image
      top     = (height - width) / 2;
      targetH = 600 * top / width;
      targetW = 0;
    }

    // create new bitmap
    Bitmap output = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint   = new Paint();

    // define source rectangle
    Rect rectSrc = new Rect(
      0, 0,
      bitmap.getWidth(),
      bitmap.getHeight()
    );
    // define target rectangle
    RectF rectCircle = new RectF(
      0, 0,
      600,
      600
    );
    // move the image depending on old aspect
    RectF rectTarget = new RectF(
      0 - targetW, 0 - targetH,
      600 + targetW, 600 + targetH
    );

    // draw the new bitmap
    paint.setAntiAlias(true);
    paint.setDither(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(0xff424242);
    // The opaque oval must be drawn first. SRC_IN then keeps bitmap pixels only inside it, leaving
    // the corners transparent.
    canvas.drawOval(rectCircle, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rectSrc, rectTarget, paint);

    return output;
  }

  /**
   * Returns bitmap in circle shape
   */
  public static Bitmap getRoundedBitmapMini(Bitmap bitmap)
  {
    int height = bitmap.getHeight();
    int width  = bitmap.getWidth();

    // determine offsets
    int top     = 0;
    int left    = 0;
    int targetW = width;
    int targetH = height;
    // Same scheme at 150 px. Integer division can trim a pixel: 300x200 gives targetW 150*50/200 =
    // 37, a width of 224 instead of 225.
    if (width > height)
    {
      // horizontal image
      left    = (width - height) / 2;
      targetW = 150 * left / height;
      targetH = 0;
    }
    else
    {
      // vertical image
      top     = (height - width) / 2;
      targetH = 150 * top / width;
      targetW = 0;
    }

    // create new bitmap
    Bitmap output = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint   = new Paint();

    // define source rectangle
    Rect rectSrc = new Rect(
      0, 0,
      bitmap.getWidth(),
      bitmap.getHeight()
    );
    // define target rectangle
    RectF rectCircle = new RectF(
      0, 0,
      150,
      150
    );
    // move the image depending on old aspect
    RectF rectTarget = new RectF(
      0 - targetW, 0 - targetH,
      150 + targetW, 150 + targetH
    );

    // draw the new bitmap
    paint.setAntiAlias(true);
    paint.setDither(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(0xff424242);
    canvas.drawOval(rectCircle, paint);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rectSrc, rectTarget, paint);

    return output;
  }
}
