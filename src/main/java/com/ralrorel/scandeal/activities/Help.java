/*
 * Shows a swipeable help tutorial whose page set is chosen by the int extra "type", from 0 to 5.
 * onCreate reads that value into the type field, sizes the PagerDots indicator to the matching
 * image array and wires a ViewPager whose adapter reports the same length. For each page the
 * adapter builds a TutorialPage, and setPage looks up the title, text and image at that index in
 * the arrays for the current type, styles the title and loads the image with Glide. Selecting a
 * page moves the highlighted dot, and pages cross-fade while swiping.
 */
package com.ralrorel.scandeal.activities;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.pushnotifications.PushBroadcastReceiver;

public class Help extends AppCompatActivity {
	private final static String TAG = Help.class.getSimpleName();
	/**
	 * Chosen help set, from 0 to 5. It stays 0 when the launching intent carries no extras, which
	 * shows the pokladna set. It is read by onCreate, getCount and setPage.
	 */
	private int type;

	/**
	 * The image, text and title arrays run in parallel for each help set. setPage indexes all of
	 * them with the same page number, and getCount uses the image array length, so each text or
	 * title array for a type needs at least as many entries as its image array.
	 */
	private int[] HELP_POKLADNA_IMAGE =
	{
		R.drawable.help_pokladna_1,
		R.drawable.help_pokladna_2,
		R.drawable.help_pokladna_3,
		R.drawable.help_pokladna_4,
		R.drawable.help_pokladna_5

	};

	private int[] HELP_CUSTOMER_IMAGE_1 =
	{
		R.drawable.help_customer_1,
		R.drawable.help_customer_2,
		R.drawable.help_customer_3,
		R.drawable.help_customer_4,
		R.drawable.help_customer_5
	};
	private int[] HELP_CUSTOMER_IMAGE_2 =
	{
		R.drawable.help_customer_offers_1,
		R.drawable.help_customer_offers_2,
		R.drawable.help_customer_offers_3,
		R.drawable.help_customer_offers_4,
		R.drawable.help_customer_offers_5
	};
	private int[] HELP_CUSTOMER_IMAGE_3 =
	{
		R.drawable.help_customer_accounts_1,
		R.drawable.help_customer_accounts_2,
		R.drawable.help_customer_accounts_3,
		R.drawable.help_customer_accounts_4,
		R.drawable.help_customer_accounts_5
	};
	private int[] HELP_CUSTOMER_IMAGE_4 =
	{
		R.drawable.help_customer_scanner
	};
	private int[] HELP_CUSTOMER_IMAGE_5 =
	{
		R.drawable.help_customer_settings_1
	};

	private int[] HELP_CUSTOMER_TEXT_1=
	{
		R.string.help_customer_text_1_1,
		R.string.help_customer_text_1_2,
		R.string.help_customer_text_1_3,
		R.string.help_customer_text_1_4,
		R.string.help_customer_text_1_5
	};

	private int[] HELP_CUSTOMER_TEXT_2=
	{
		R.string.help_customer_text_2_1,
		R.string.help_customer_text_2_2,
		R.string.help_customer_text_2_3,
		R.string.help_customer_text_2_4,
		R.string.help_customer_text_2_5
	};
	private int[] HELP_CUSTOMER_TEXT_3=
	{
		R.string.help_customer_text_3_1,
		R.string.help_customer_text_3_2,
		R.string.help_customer_text_3_3,
		R.string.help_customer_text_3_4,
		R.string.help_customer_text_3_5
	};
	private int[] HELP_CUSTOMER_TEXT_4=
	{
		R.string.help_customer_text_4
	};
	private int[] HELP_CUSTOMER_TEXT_5=
	{
		R.string.help_customer_text_5
	};

	/**
	 * Paired by index with HELP_POKLADNA_TEXT_TITLE, so entry 0 is shown under R.string.scan and
	 * entry 4 under R.string.tringelt.
	 */
	private int[] HELP_POKLADNA_TEXT =
	{
		R.string.help_pokladna_7,
		R.string.help_pokladna_2,
		R.string.help_pokladna_5,
		R.string.help_pokladna_3,
		R.string.help_pokladna_6
	};
	private int[] HELP_POKLADNA_TEXT_TITLE =
	{
		R.string.scan,
		R.string.draw,
		R.string.storno,
		R.string.sale,
		R.string.tringelt
	};

	/**
	 * Titles are looked up per page only for type 1. Types 2 to 5 use
	 * R.string.help_customer_title_empty for every page.
	 */
	private int[] HELP_CUSTOMER_TITLE_1 =
	{
		R.string.help_customer_title_1_1,
		R.string.help_customer_title_empty,
		R.string.account,
		R.string.sale,
		R.string.help
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this screen's name in the receiver's static activity field.
		PushBroadcastReceiver.activity="Help";
		setTitle(R.string.help_activity);
		setContentView(R.layout.activity_help);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		// getInt returns 0 when the key is missing, the same result as when there are no extras.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getInt("type");
		}

		final PagerDots dots;
		dots = findViewById(R.id.help_pager_dot);
		// Sets the dot count to the page count that getCount will report. Any type outside 0 to 5
		// leaves zero dots, matching the zero pages the adapter returns.
		switch (type) {
			case 0:
				dots.setCount(HELP_POKLADNA_IMAGE.length);
				break;
			case 1:
				dots.setCount(HELP_CUSTOMER_IMAGE_1.length);
				break;
			case 2:
				dots.setCount(HELP_CUSTOMER_IMAGE_2.length);
				break;
			case 3:
				dots.setCount(HELP_CUSTOMER_IMAGE_3.length);
				break;
			case 4:
				dots.setCount(HELP_CUSTOMER_IMAGE_4.length);
				break;
			case 5:
				dots.setCount(HELP_CUSTOMER_IMAGE_5.length);
				break;
			default:
				break;
		}
		ViewPager pager = findViewById(R.id.help_pager);

		HelpPagerAdapter adapter = new HelpPagerAdapter();
		// Cross-fades pages. Alpha falls linearly with distance from the centre, so a page at
		// position 0.25 is drawn at 0.75 alpha, and a page a full width away or further is
		// invisible.
		pager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View view, float position) {
				if (position < -1) { // [-Infinite, -1)
					// This page is way off-screen to the left.
					view.setAlpha(0);
				} else if (position <= 1) { // [-1,1]
					view.setAlpha(1 - Math.abs(position));
				} else { // (1,+Infinity]
					// This page is way off-screen to the right.
					view.setAlpha(0);
				}
			}
		});
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the indicator in step with the pager, since the dot index equals the page
				// index.
				dots.selectDot(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		pager.setAdapter(adapter);

	}





	/**
	 * Supplies one TutorialPage per page of the current help set. instantiateItem returns the page
	 * view itself as the key object, which is why isViewFromObject compares by identity.
	 */
	private class HelpPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The lengths are 5 for types 0 to 3 and 1 for types 4 and 5. Any other type yields 0
			// pages.
			switch (type)
			{
				case 0:
					return HELP_POKLADNA_IMAGE.length;
				case 1:
					return HELP_CUSTOMER_IMAGE_1.length;
				case 2:
					return HELP_CUSTOMER_IMAGE_2.length;
				case 3:
					return HELP_CUSTOMER_IMAGE_3.length;
				case 4:
					return HELP_CUSTOMER_IMAGE_4.length;
				case 5:
					return HELP_CUSTOMER_IMAGE_5.length;
			}
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			TutorialPage page = new TutorialPage(Help.this);
			page.setPage(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}


	}

	/**
	 * One tutorial page: a FrameLayout holding the inflated help_page layout, whose help_label and
	 * help_image views setPage fills.
	 */
	private class TutorialPage extends FrameLayout {

		private View	view;

		public TutorialPage(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initView();
		}

		public TutorialPage(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}

		public TutorialPage(Context context) {
			super(context);
			initView();
		}

		private void initView() {
			// Keeps the inflated root in view so that setPage can find its child views.
			addView(view = inflate(getContext(), R.layout.help_page, null));
		}



		/**
		 * Fills this page for index page of the current help set. page must be below that set's
		 * length, or the array lookups throw ArrayIndexOutOfBoundsException. The work runs while
		 * holding the activity's monitor.
		 */
		public void setPage(int page) {
      try {
        synchronized (Help.this) {
          int title = -1;
          int text = -1;
          int image = -1;

          switch (type) {
            case 0:
              title = HELP_POKLADNA_TEXT_TITLE[page];
              text = HELP_POKLADNA_TEXT[page];
              image = HELP_POKLADNA_IMAGE[page];
              break;
            case 1:
              title = HELP_CUSTOMER_TITLE_1[page];
              text = HELP_CUSTOMER_TEXT_1[page];
              image = HELP_CUSTOMER_IMAGE_1[page];
              break;
            case 2:
              title = R.string.help_customer_title_empty;
              text = HELP_CUSTOMER_TEXT_2[page];
              image = HELP_CUSTOMER_IMAGE_2[page];
              break;
            case 3:
              title = R.string.help_customer_title_empty;
              text = HELP_CUSTOMER_TEXT_3[page];
              image = HELP_CUSTOMER_IMAGE_3[page];
              break;
            case 4:
              title = R.string.help_customer_title_empty;
              text = HELP_CUSTOMER_TEXT_4[page];
              image = HELP_CUSTOMER_IMAGE_4[page];
              break;
            case 5:
              title = R.string.help_customer_title_empty;
              text = HELP_CUSTOMER_TEXT_5[page];
              image = HELP_CUSTOMER_IMAGE_5[page];
              break;
            // For any other type the activity is closed and the page is left unfilled.
            default:
              finish();
              return;
          }

          Resources r = getResources();
          // The label is the styled title, a separator, then the body text. When the title string
          // is empty, only the body text is added.
          SpannableStringBuilder label = new SpannableStringBuilder();
          String titleTest = r.getString(title);
          if (titleTest.length() > 0) {
            label.append(titleTest);
            // The first page of the customer set gets a smaller title (1.4x) followed by a plain
            // space. Every other titled page gets 1.5x and " - ", so title "Sale" with body "Text"
            // reads "Sale - Text" with only "Sale" enlarged.
            if (type == 1 && page == 0) {
              label.setSpan(new RelativeSizeSpan(1.4f), 0, titleTest.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              label.append(" ");
            } else {
              label.setSpan(new RelativeSizeSpan(1.5f), 0, titleTest.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              label.append(" - ");
            }
            // Every span covers only the title's characters and is EXCLUSIVE_EXCLUSIVE, so the
            // separator and body text appended after it keep the default size and colour.
            label.setSpan(new ForegroundColorSpan(0xff1e6e6e), 0, titleTest.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          label.append(r.getString(text));
          ((TextView) view.findViewById(R.id.help_label)).setText(label);

          // Glide loads the drawable resource id into this page's image view, with the request
          // bound to this activity.
          Glide.with(Help.this).load(image).into((ImageView) view.findViewById(R.id.help_image));
        }
      }
      catch (OutOfMemoryError e)
      {
        // An OutOfMemoryError while building the page is only logged, and the page keeps whatever
        // was set before the failure.
        Log.e(TAG,"Failed image loading");
      }

		}

	}

/**
 * The action bar's up arrow, enabled in onCreate, just closes this screen.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home:
                finish();
            return true;
    }
    return super.onOptionsItemSelected(item);
}

}
