/*
 * Draws a custom screen header as a View: a filled band across the top, a centered oval tab
 * hanging below it, optional left and right icon buttons, captions, and a center element chosen by
 * mode 0, 1, 2 or 3. onSizeChanged computes all geometry once per size change, and both onDraw and
 * the touch listener read it, so hit areas line up with what is drawn. setMode switches colors,
 * and in modes 0 and 3 it starts an async avatar fetch whose result replaces the placeholder
 * bitmap on the UI thread. A self-reposting Runnable pulses a ring's alpha and redraws the view
 * every 120 ms for as long as it stays queued.
 */
package com.ralrorel.scandeal.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.BitmapUtils;
import com.ralrorel.scandeal.models.UserModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Header extends View
{
	// renderer
	private int width, height;
	/**
	 * Set to one ninth of the view width in onSizeChanged; the oval, the center button, the avatar
	 * circle and the caption offsets are all scaled from it.
	 */
	private int radius;
	private Paint back_paint, line_paint, circle_paint, circle_paint1, paint_bitmap, text_paint, text_paint2, line2_paint;
	private Bitmap bitmap_left_icon, bitmap_right_icon, bitmap_header_oval, bitmap_header_oval2, bitmap_button, center_icon, bitmap_avatar;
	private Rect src_header_oval_rect, src_add_button_rect, src_avatar_rect, src_header_oval2_rect, src_left_icon, src_center_icon, src_right_icon;
	private RectF dest_back_button, dest_info_button, oval_rect, dest_button_rect, dest_avatar_rect;
	private String leftText = "", rightText = "";
	// animation
	int alfa = 100;
	boolean alfa_b = true;
	// init
	private int mode = 0;
	/**
	 * Bottom edge of the filled band in pixels; the strip below it, down to the view height, is
	 * left for the oval tab.
	 */
	private int height_header;
	private View.OnClickListener onClickListenerMainHeader = null, onClickListenerAccountHeader = null, onClickListenerBackButton = null;
	private View.OnClickListener onClickListenerInfoButton = null;
	private boolean enableBack = false;
	private boolean showLine = false;
	private boolean showInfo = true;
	private float text_size = 0;
	/**
	 * download_avatar stays true once a fetched avatar is installed, so later mode changes skip
	 * the network; tray_download_avatar is true while a fetch is running.
	 */
	private boolean download_avatar = false, tray_download_avatar = false;

	// constructor
	public Header(Context context) {
		super(context);
		init();
	}
	public Header(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}
	public Header(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
		init();
	}

	// rendering methods
	private void init(){
		dest_back_button = new RectF();
		dest_info_button = new RectF();
		oval_rect = new RectF();
		dest_button_rect = new RectF();
		dest_avatar_rect = new RectF();
		src_header_oval_rect = new Rect();
		src_add_button_rect = new Rect();
		src_avatar_rect = new Rect();
		src_header_oval2_rect = new Rect();
		src_left_icon = new Rect();
		src_right_icon = new Rect();
		src_center_icon = new Rect();

		// These decodes run during construction so the source rects below can be sized from them.
		bitmap_header_oval = BitmapFactory.decodeResource(getResources(), R.drawable.user_header);
		bitmap_header_oval2 = BitmapFactory.decodeResource(getResources(), R.drawable.user_header2);
		bitmap_right_icon = BitmapFactory.decodeResource(getResources(), R.drawable.info_icon);

		// Placeholder avatar, rounded the same way fetched ones are, so mode 0 has something to
		// draw before a network result arrives or when none does.
		bitmap_avatar = BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), com.facebook.login.R.drawable.com_facebook_profile_picture_blank_square));

		back_paint = new Paint();
		line_paint = new Paint();
		back_paint.setAntiAlias(true);
		// Called before the other paints exist; it touches only back_paint and line_paint, created
		// just above, and in mode 0 it also starts the avatar fetch.
		onChangeMode();
		back_paint.setStyle(Paint.Style.FILL);

		line_paint.setAntiAlias(true);
		line_paint.setStyle(Paint.Style.STROKE);
		line_paint.setStrokeWidth(7f);

		line2_paint = new Paint();
		line2_paint.setAntiAlias(true);
		line2_paint.setColor(0xff0f7977);
		line2_paint.setStyle(Paint.Style.STROKE);
		line2_paint.setStrokeWidth(4f);

		circle_paint = new Paint();
		circle_paint.setAntiAlias(true);
		circle_paint.setColor(0xfff1c90f);
		circle_paint.setStyle(Paint.Style.STROKE);
		circle_paint.setStrokeWidth(2f);

		circle_paint1 = new Paint();
		circle_paint1.setAntiAlias(true);
		circle_paint1.setColor(0x00ffffff);
		circle_paint1.setStyle(Paint.Style.STROKE);
		circle_paint1.setAlpha(0);
		circle_paint1.setStrokeWidth(8f);

		paint_bitmap = new Paint();
		paint_bitmap.setAntiAlias(true);

		text_paint = new Paint();
		text_paint.setAntiAlias(true);
		text_paint.setColor(0xffffffff);

		text_paint2 = new Paint();
		text_paint2.setAntiAlias(true);
		// text_size is still 0 here; the real size is set in onSizeChanged once the height is
		// known.
		text_paint2.setTextSize(text_size);
		text_paint2.setTextAlign(Paint.Align.CENTER);
		text_paint2.setColor(0xffffffff);

		src_header_oval_rect = new Rect(0, 0, bitmap_header_oval.getWidth(), bitmap_header_oval.getHeight());
		src_header_oval2_rect = new Rect(0, 0, bitmap_header_oval2.getWidth(), bitmap_header_oval2.getHeight());
		src_avatar_rect = new Rect(0, 0, bitmap_avatar.getWidth(), bitmap_avatar.getHeight());
		src_right_icon = new Rect(0, 0, bitmap_right_icon.getWidth(), bitmap_right_icon.getHeight());

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only the down event is examined, so a tap fires on touch rather than on release,
				// and returning true below makes the view consume every event of the gesture.
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
					float y = motionEvent.getY();
					float x = motionEvent.getX();

					// avatar or logo button
					if (y > dest_avatar_rect.top && y < dest_avatar_rect.bottom && x < dest_avatar_rect.right && x > dest_avatar_rect.left){
						// The avatar area is tested in every mode: modes 0 and 3 send it to the
						// center-button listener, and any other mode sends it to the account
						// listener. The comparisons are strict, so a touch exactly on an edge
						// misses.
						if (mode == 0 || mode == 3){
							if (onClickListenerMainHeader != null){
								onClickListenerMainHeader.onClick(view);
								view.playSoundEffect(SoundEffectConstants.CLICK);
							}
						}
						else if (onClickListenerAccountHeader != null) {
							view.playSoundEffect(SoundEffectConstants.CLICK);
							onClickListenerAccountHeader.onClick(view);
						}
					}

					// back
					if (enableBack && y > dest_back_button.top && y < dest_back_button.bottom && x < dest_back_button.right && x > dest_back_button.left && onClickListenerBackButton != null){
						// Reached only when the left button is enabled, the same condition under
						// which onDraw draws its icon.
						onClickListenerBackButton.onClick(view);
						view.playSoundEffect(SoundEffectConstants.CLICK);
					}

					// info menu button
					if (y > dest_info_button.top && y < dest_info_button.bottom && x < dest_info_button.right && x > dest_info_button.left && onClickListenerInfoButton != null) {
						onClickListenerInfoButton.onClick(view);
						view.playSoundEffect(SoundEffectConstants.CLICK);
					}
				}
				return true;
			}
		});

		// animator
		removeCallbacks(animator);
		// Removing first leaves at most one copy queued, since each run posts itself again; the
		// animator field is already set because field initializers run before the constructor body
		// that calls init.
		post(animator);
	}

	/**
	 * Modes 0 and 3 share a translucent band and fetch the avatar outside the layout editor; mode
	 * 2 also loads the power-off icon as its default button bitmap.
	 */
	private void onChangeMode(){
		if (mode == 0 || mode == 3){
			line_paint.setColor(0x330b7575);

			back_paint.setColor(0x336adada);

			if (!isInEditMode()) downloadAvatar();
		}
		else if (mode == 1){
			back_paint.setColor(0xff129290);

			line_paint.setColor(0xff0f7977);
		}
		else if (mode == 2){
			back_paint.setColor(0xff129290);

			line_paint.setColor(0xff0f7977);

			bitmap_button = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lock_power_off);
			src_add_button_rect = new Rect(0, 0, bitmap_button.getWidth(), bitmap_button.getHeight());
		}
	}

	/**
	 * Resets showLine, so a caller that wants the top line in mode 1 must call setShowLine after
	 * setMode.
	 */
	public void setMode(int _mode){
		mode = _mode;

		showLine = false;

		onChangeMode();

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;

		// Worked example: a 1080 x 240 view with a 200 x 50 oval bitmap gives radius 120, ratio1
		// 2*50/200 = 0.5 and height_header 240 - 60 = 180; the oval then spans x 420..660 and y
		// 180..240.
		radius = w / 9;

		// ratio1 is twice the oval bitmap's height-to-width ratio, so the oval box, 2*radius wide
		// and radius*ratio1 tall, keeps the bitmap's proportions.
		float ratio1 = 1.0f * bitmap_header_oval.getHeight() / bitmap_header_oval.getWidth()*2;

		height_header = (int)(height - radius*ratio1);

		oval_rect.set(width / 2 - radius, height_header, width / 2 + radius, height_header + radius*ratio1);

		// The left and right buttons are squares as tall as the band, placed in its two corners.
		dest_back_button.set(0, 0, height_header, height_header);
		// In the example the avatar box is 144 px square, x 468..612 and y 53..197, centered 5 px
		// below the view's middle; the center button box uses 0.7 instead of 0.6 and has no
		// offset.
		dest_avatar_rect.set((float)(width / 2 - radius*0.6), (float)(height / 2 + 5 - radius*0.6), (float)(width / 2 + radius*0.6), (float)(height / 2 + 5 + radius*0.6));
		dest_button_rect.set((float)(width / 2 - radius*0.7), (float)(height / 2 - radius*0.7), (float)(width / 2 + radius*0.7), (float)(height / 2 + radius*0.7));
		dest_info_button.set(width - height_header, 0, width, height_header);

		// Integer division, so a 240 px height gives 24; captions then use 36 and text_paint2 uses
		// 24.
		text_size = (height / 10);

		text_paint.setTextSize(text_size*1.5f);
		text_paint2.setTextSize(text_size);
	}

	/**
	 * The height is one eighth of the longer screen side, so the header keeps the same height in
	 * portrait and landscape.
	 */
	protected void onMeasure(int w, int h) {
		super.onMeasure(w, h);

		int height;
		if (getResources().getDisplayMetrics().heightPixels < getResources().getDisplayMetrics().widthPixels){
			height = getResources().getDisplayMetrics().widthPixels;
		}
		else {
			height = getResources().getDisplayMetrics().heightPixels;
		}
		setMeasuredDimension(w, height / 8);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// background
		canvas.drawRect(0, 0, width, height_header, back_paint);

		// src_left_icon stays empty until setLeftIcon supplies a bitmap, so the null check also
		// covers that case.
		if (enableBack && bitmap_left_icon != null){
			canvas.drawBitmap(bitmap_left_icon, src_left_icon, dest_back_button, paint_bitmap);
		}

		if (showInfo && bitmap_right_icon != null){
			canvas.drawBitmap(bitmap_right_icon, src_right_icon, dest_info_button, paint_bitmap);
		}

		// Mode 0 draws the oval, the avatar with a yellow ring of the same center and radius, both
		// captions, and the band's bottom line broken where the oval hangs.
		if (mode == 0){
			if (bitmap_header_oval != null)
				canvas.drawBitmap(bitmap_header_oval, src_header_oval_rect, oval_rect, paint_bitmap);

			canvas.drawBitmap(bitmap_avatar, src_avatar_rect, dest_avatar_rect, paint_bitmap);
			canvas.drawCircle(width / 2f, height / 2 + 5f, (float)(radius*0.6), circle_paint);

			// The right text is left-aligned and the left text right-aligned, both 0.8 radius from
			// the center, so they grow away from the oval; the baseline sits 10 px above the
			// band's bottom.
			if (rightText != null && !rightText.equals("")){
				text_paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(rightText, (float)(width / 2 + radius*0.8), height_header - 10, text_paint);
			}
			// The lines below stop at width - 5.5*radius and resume at width - 3.5*radius; with
			// width about 9*radius these are the oval's edges (420 and 660 in the 1080 px
			// example), up to rounding of radius.
			if (leftText != null && !leftText.equals("")){
				text_paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(leftText, (float)(width / 2 - radius*0.8), height_header - 10, text_paint);
			}

			// left line
			canvas.drawLine(0, height_header + 2, (float)(width - radius*5.5), height_header + 2, line_paint);
			// right line
			canvas.drawLine((float)(width - radius*3.5), height_header + 2, width, height_header + 2, line_paint);
		}
		else if (mode == 3){
			if (bitmap_header_oval != null)
				canvas.drawBitmap(bitmap_header_oval, src_header_oval_rect, oval_rect, paint_bitmap);

			// center_icon has no null check here, so setCenterIcon must be called before the view
			// is drawn in mode 3.
			canvas.drawBitmap(center_icon, src_center_icon, dest_button_rect, paint_bitmap);

			if (rightText != null && !rightText.equals("")){
				text_paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(rightText, (float)(width / 2 + radius*0.8), height_header - 10, text_paint);
			}

			text_paint.setTextAlign(Paint.Align.RIGHT);
			// In this mode the left caption is always the logout string, and leftText is not used.
			canvas.drawText(getContext().getResources().getString(R.string.logout), (float)(width / 2 - radius*0.8), height_header - 10, text_paint);

			// left line
			canvas.drawLine(0, height_header + 2, (float)(width - radius*5.5), height_header + 2, line_paint);
			// right line
			canvas.drawLine((float)(width - radius*3.5), height_header + 2, width, height_header + 2, line_paint);
		}
		else if (mode == 1){
			// Mode 1 draws the alternate oval, the center button and the pulsing ring; each band
			// line reaches 4 px further toward the oval than in other modes, and showLine adds a
			// thin line at the top.
			if (bitmap_header_oval2 != null)
				canvas.drawBitmap(bitmap_header_oval2, src_header_oval2_rect, oval_rect, paint_bitmap);
			if (bitmap_button != null)
				canvas.drawBitmap(bitmap_button, src_add_button_rect, dest_button_rect, paint_bitmap);

			// header bottom lines
			canvas.drawLine(0, height_header + 2, (float)(width - radius*5.5 + 4.0), height_header + 2, line_paint);
			canvas.drawLine((float)(width - radius*3.5 - 4.0), height_header + 2, width, height_header + 2, line_paint);
			if (showLine)
				// top line
				canvas.drawLine(0, 2, width, 2, line2_paint);

			// pulsing ring around the center button
			canvas.drawCircle(dest_button_rect.centerX(), dest_button_rect.centerY(), (float)(radius*0.7), circle_paint1);
		}
		else if (mode == 2){
			if (bitmap_header_oval2 != null)
				canvas.drawBitmap(bitmap_header_oval2, src_header_oval2_rect, oval_rect, paint_bitmap);

			if (bitmap_button != null)
				canvas.drawBitmap(bitmap_button, src_add_button_rect, dest_button_rect, paint_bitmap);

			if (rightText != null && !rightText.equals("")){
				text_paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(rightText, (float)(width / 2 + radius*0.8), height_header - 10, text_paint);
			}
			if (leftText != null && !leftText.equals("")){
				text_paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(leftText, (float)(width / 2 - radius*0.8), height_header - 10, text_paint);
			}

			// Without tips, the back string is centered at x = height_header, the right edge of
			// the left button square, and drawn larger; with tips, another string is drawn at
			// normal size, centered over that square near the band's bottom.
			if (enableBack) {
				if (!tips) {
					text_paint2.setTextSize(text_size*1.5f);
					canvas.drawText(getContext().getResources().getString(R.string.back), height_header, height_header / 2f + 10, text_paint2);
				}
				else {
					text_paint2.setTextSize(text_size);
					canvas.drawText(getContext().getResources().getString(R.string.tringelt), (height_header) / 2f, height_header - 10, text_paint2);
				}
			}

			// header bottom lines
			canvas.drawLine(0, height_header + 2, (float)(width - radius*5.5), height_header + 2, line_paint);
			canvas.drawLine((float)(width - radius*3.5), height_header + 2, width, height_header + 2, line_paint);
		}
	}

	/**
	 * The worker uses the stored avatar URL when it is non-empty, or else builds a 100 x 100
	 * picture URL from the logged-in account's id; a NullPointerException from missing user data
	 * returns null and nothing changes.
	 */
	private synchronized void downloadAvatar(){
		if (!download_avatar && !tray_download_avatar){
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... voids) {
					try {
						if (!UserModel.getAvatar().equals("")){
							Bitmap new_bitmap = null;

							// Set on the worker thread before the request. It is cleared when the
							// fetch ends, so a failed one can be tried again.
							tray_download_avatar = true;
							try (InputStream in = new URL(UserModel.getAvatar()).openConnection().getInputStream()) {
								new_bitmap = BitmapFactory.decodeStream(in);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Both I/O exceptions are printed and swallowed, so a failed request
							// still reaches this return with new_bitmap null.
							return BitmapUtils.getRoundedBitmap(new_bitmap);
						}
						else if (UserModel.getFacebookUser() != null){
							Bitmap new_bitmap = null;

							tray_download_avatar = true;
							try (InputStream in = new URL("https://graph.facebook.com/v3.0/" + UserModel.getFacebookUser().getString("id") + "/picture?height=100&type=normal&width=100").openConnection().getInputStream()) {
								new_bitmap = BitmapFactory.decodeStream(in);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Throwable e) {
								e.printStackTrace();
							}

							return BitmapUtils.getRoundedBitmap(new_bitmap);
						}
					} catch (NullPointerException ex){}

					return null;
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					// onPostExecute runs on the UI thread, so swapping bitmap_avatar here happens
					// between draws rather than during one.
					tray_download_avatar = false;
					if (bitmap != null){
						bitmap_avatar = bitmap;

						if (bitmap_avatar != null){
							download_avatar = true;
							// The fetched bitmap can differ in size from the placeholder, so the
							// source rect is rebuilt before the next draw.
							src_avatar_rect = new Rect(0, 0, bitmap_avatar.getWidth(), bitmap_avatar.getHeight());
						}

						invalidate();
					}
				}
			}.execute();
		}
	}

	/**
	 * Traced from the start value 100 while rising: 110 is clamped to 100 and the direction flips,
	 * then 90, 80 … 10 clamps and flips again, so one full cycle is 18 steps, about 2.2 s.
	 */
	private Runnable animator = new Runnable() {

		@Override
		public void run() {
			if (alfa_b) alfa += 10;
			else alfa -= 10;

			if (alfa >= 100){
				alfa_b = false;
				alfa = 100;
			}

			if (alfa <= 10){
				alfa_b = true;
				alfa = 10;
			}

			circle_paint1.setAlpha(alfa);

			// Reposting keeps the loop alive, so the whole view is redrawn every 120 ms in every
			// mode, though only mode 1 draws the ring.
			postDelayed(this, 120);

			invalidate();
		}
	};

	// interface methods
	public void setStrings(String left, String right){
		// A null or empty string hides that caption in modes 0 and 2; mode 3 draws only the right
		// one.
		rightText = right;
		leftText = left;

		invalidate();
	}
	public void setOnClickListenerCenterButton(OnClickListener listener){
		onClickListenerMainHeader = listener;
	}
	public void setOnClickListenerAccountHeader(OnClickListener listener){
		onClickListenerAccountHeader = listener;
	}
	public void setOnClickListenerLeftButton(OnClickListener listener){
		onClickListenerBackButton = listener;
	}
	public void setOnClickListenerInfotButton(OnClickListener listener){
		onClickListenerInfoButton = listener;
	}

	public void showLeftButton(boolean show){
		enableBack = show;

		invalidate();
	}

	/**
	 * Chooses which string mode 2 draws by the left button; it has no effect in other modes.
	 */
	private boolean tips = false;
	public void showTips(boolean _tips){
		tips = _tips;

		invalidate();
	}

	public boolean isTips(){
		return tips;
	}

	/**
	 * The icon is drawn only when showLeftButton(true) is also in effect.
	 */
	public void setLeftIcon(int id){
		bitmap_left_icon = BitmapFactory.decodeResource(getResources(), id);
		src_left_icon = new Rect(0, 0, bitmap_left_icon.getWidth(), bitmap_left_icon.getHeight());

		invalidate();
	}
	public void setCenterIcon(int id){
		center_icon = BitmapFactory.decodeResource(getResources(), id);
		src_center_icon = new Rect(0, 0, center_icon.getWidth(), center_icon.getHeight());

		invalidate();
	}
	/**
	 * Replaces the center button bitmap used in modes 1 and 2, including the default that
	 * setMode(2) loads; a later setMode(2) loads that default again.
	 */
	public void setButtonIcon(int id){
		bitmap_button = BitmapFactory.decodeResource(getResources(), id);
		src_add_button_rect = new Rect(0, 0, bitmap_button.getWidth(), bitmap_button.getHeight());

		invalidate();
	}
	public void setShowLine(boolean show){
		showLine = show;

		invalidate();
	}
	/**
	 * Only drawing reads this flag; the touch listener tests the info area without it.
	 */
	public void setShowInfo(boolean show){
		showInfo = show;

		invalidate();
	}
}
