/*
 * A FrameLayout whose first child must be a ViewPager. It forwards every touch on the container to
 * the pager, shifted so the gesture starts at the container's centre, so swipes anywhere in the
 * container move the pager. It also listens to the pager: the first nonzero scroll offset since
 * the pager last settled calls OnScrolledListener.onStart once, and it redraws while the pager is
 * not idle.
 */
package com.ralrorel.scandeal.customer.activities;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Trieda pre vnoreny pager
 */
public class MultiPagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

  /**
   * True while the pager's scroll state is not idle; onPageScrolled then calls invalidate.
   */
  boolean mNeedsRedraw = false;
  /**
   * A default no-op listener, so onStart can call it without a null check.
   */
  private OnScrolledListener onScrolledListener = new OnScrolledListener()
  {
    @Override
    public void onStart(){}
  };
  private ViewPager mPager;
  private Point mCenter = new Point();
  private Point mInitialTouch = new Point();
  /**
   * True when the next nonzero scroll offset should call the listener; a zero offset sets it
   * again.
   */
  private boolean start = true;

  /**
   * Konstruktor triedy MultiPagerContainer
   */
  public MultiPagerContainer(Context context)
  {
    super(context);
    init();
  }

  /**
   * Konstruktor triedy MultiPagerContainer
   */
  public MultiPagerContainer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  /**
   * Konstruktor triedy MultiPagerContainer
   */
  public MultiPagerContainer(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    // Clipping is turned off so children can draw outside their own bounds.
    setClipChildren(false);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    try
    {
      // A failed cast or a missing child (which makes the listener call throw) becomes an
      // IllegalStateException.
      mPager = (ViewPager) getChildAt(0);
      mPager.setOnPageChangeListener(this);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
    }
  }

  /**
   * Metoda pre ziskanie viewPageru triedy MultiPagerContainer
   */
  public ViewPager getViewPager()
  {
    return mPager;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldW, int oldH)
  {
    mCenter.x = w / 2;
    mCenter.y = h / 2;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The offset is set on ACTION_DOWN and reused for the rest of the gesture. For example, with a
    // 400x200 container the centre is (200,100); a down at (350,40) shifts by (-150,60), and a
    // later move to (300,40) arrives as (150,100).
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      mInitialTouch.x = (int) event.getX();
      mInitialTouch.y = (int) event.getY();
    }
    event.offsetLocation(
        mCenter.x - mInitialTouch.x,
        mCenter.y - mInitialTouch.y
    );
    return mPager.dispatchTouchEvent(event);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    // A zero pixel offset means the pager has settled on a page, which re-arms the start callback.
    if(positionOffsetPixels == 0)
    {
      onEnd();
    }
    else
    {
      onStart();
    }
    if (mNeedsRedraw)
      invalidate();
  }

  @Override
  public void onPageSelected(int position)
  {

  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
    mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
  }

  public void setOnScrolledListener(OnScrolledListener listener)
  {
    onScrolledListener = listener;
  }

  private void onStart()
  {
    if(start)
    {
      onScrolledListener.onStart();
      start = false;
    }
  }

  private void onEnd()
  {
    start = true;
  }

  public interface OnScrolledListener
  {
    void onStart();
  }
}
