/*
 * Sizes a SurfaceView to a 3:4 width-to-height box that fits inside the space its parent offers,
 * keeping whichever dimension is the limiting one and rounding the other to the nearest pixel.
 */
package com.ralrorel.scandeal.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class CameraPreview extends SurfaceView
{
  private final static double ASPECT_RATIO = 0.75;

  public CameraPreview(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public CameraPreview(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CameraPreview(Context context)
  {
    super(context);
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int w = View.MeasureSpec.getSize(widthMeasureSpec);
    int h = View.MeasureSpec.getSize(heightMeasureSpec);

    // Example: 1080x1920 gives 1080 > 1440 false, so the height becomes 1080/0.75 rounded, 1440;
    // 1200x1200 gives a width of 900.
    if (w > h * ASPECT_RATIO)
    {
      // keep full height
      w = (int)(h * ASPECT_RATIO + 0.5);
    }
    else
    {
      // keep full width
      h = (int)(w / ASPECT_RATIO + 0.5);
    }

    setMeasuredDimension(w, h);
  }
}
