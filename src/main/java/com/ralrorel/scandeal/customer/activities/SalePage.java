/*
 * Shows the user's sale reservations as a horizontally swiped pager of SalesPageFragment cards
 * inside an already inflated view. Construction wires a back control, sizes the pager, then posts
 * "getListOfReservation"; on success the parsed SaleModel list feeds SalePagerAdapter, which can
 * jump to the card whose id matches the one given. The adapter tracks the primary card and shows
 * its text; for state 0 it also schedules showQr one second later through the shared Handler,
 * cancelling any earlier pending call. When a scroll starts, the current card's text is hidden and
 * the tracked position is reset. A failed or error response sends the app to the Home page.
 */
package com.ralrorel.scandeal.customer.activities;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.BranchAdapter;
import com.ralrorel.scandeal.customer.components.CompanyImage;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.models.BranchModel;
import com.ralrorel.scandeal.models.SaleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalePage {
    /**
     * Static, so each new SalePage replaces the view seen by every instance and by pending request
     * callbacks.
     */
    public static View view;

    private ViewPager mPager;

    /**
     * Replaced by each successful response; the adapter reads it by position for both count and
     * content.
     */
    private ArrayList<SaleModel> list = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Holds the single pending delayed showQr call so it can be cancelled when another page
     * becomes primary.
     */
    private Runnable r;

    /**
     * An id of -1 means no sale is preselected once the list loads.
     */
    public SalePage(View view) {
        init(view, -1);
    }

    public SalePage(View view, int id) {
        init(view, id);
    }

    private void init(View view, int id) {
        this.view = view;
        View v = view.findViewById(R.id.sale_include);

        // The detail image doubles as the back control.
        v.findViewById(R.id.account_branch_detail_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        MultiPagerContainer mcontainer = this.view.findViewById(R.id.sales_pager);
        mPager = mcontainer.getViewPager();

        // Resetting the position to -1 makes setPrimaryItem treat the page that settles after the
        // scroll as new, even at the same index, so its text and QR timer run again.
        mcontainer.setOnScrolledListener(new MultiPagerContainer.OnScrolledListener() {
            @Override
            public void onStart() {
                SalePagerAdapter adapter = (SalePagerAdapter) mPager.getAdapter();
                if(adapter != null) {
                    SalesPageFragment fragment = adapter.getCurrent();
                    if (fragment != null) {
                        fragment.showText(false);
                        adapter.resetPosition();
                    }
                }
            }
        });

        ViewGroup.LayoutParams pagerParams = mPager.getLayoutParams();
        // Takes the smaller screen side, so a 1080x1920 display gives 1080 and a pager width of
        // 864.
        int size = (MainActivity.activity.getResources().getDisplayMetrics().heightPixels > MainActivity.activity.getResources().getDisplayMetrics().widthPixels) ? MainActivity.activity.getResources().getDisplayMetrics().widthPixels : MainActivity.activity.getResources().getDisplayMetrics().heightPixels;
        pagerParams.width = (int)(size * 0.8);

        mPager.setLayoutParams(pagerParams);
        mPager.setClipChildren(false);

        getListOfReservation(id);
    }

    /**
     * Besides flipping the pages, it empties the branch list with a zero-length adapter and clears
     * the company image URL.
     */
    public void onBackPressed() {
        ScandealAnimator.flipPageBack(this.view.findViewById(R.id.sales_layout_pager), this.view.findViewById(R.id.sale_include));

        ((ListView)this.view.findViewById(R.id.sale_include).findViewById(R.id.account_list_branches)).setAdapter(new BranchAdapter(MainActivity.activity, new BranchModel[0]));
        ((CompanyImage)this.view.findViewById(R.id.sale_include).findViewById(R.id.account_branch_detail_image)).setImageUrl("");
    }

    private void getListOfReservation(final int id) {
        ApiRestClient.post(MainActivity.activity, "getListOfReservation", new RequestParams(), new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                // If parsing throws partway, the sales mapped before the failure stay in the list
                // and are still shown.
                list = new ArrayList<>();

                try {
                    JSONArray sales = response.getJSONArray("saleReservations");
                    for(int i = 0; i < sales.length(); i++) {
                        SaleModel sale = SaleModel.MapSalesModel(sales.getJSONObject(i));
                        list.add(sale);
                    }
                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                }

                // An empty result shows the no-sales message and calls showSaleList instead of
                // building an adapter.
                if(list.size() > 0) {
                    SalePagerAdapter adapter = new SalePagerAdapter();
                    mPager.setAdapter(adapter);

                    // If no sale has a matching id, the pager stays on item 0.
                    if(id >= 0) {
                        for(int i = 0; i < list.size(); i++) {
                            if(list.get(i).getId() == id) {
                                mPager.setCurrentItem(i);
                                break;
                            }
                        }
                    }

                    // getChildAt takes a child index, not an adapter position, so the null check
                    // guards the lookup.
                    SalesPageFragment fragment = (SalesPageFragment) mPager.getChildAt(mPager.getCurrentItem());
                    if(fragment != null) {
                        fragment.showText(true);
                    }
                } else {
                    view.findViewById(R.id.sales_none_account).setVisibility(View.VISIBLE);
                    MainActivity.activity.showSaleList();
                }
            }

            @Override
            public void onFailure(String message) {
                // Both failure paths run the base handling first, then return to the Home page.
                super.onFailure(message);
                MainActivity.activity.pressButton(LevelPage.Home);
            }

            @Override
            public void requestError(JSONObject errorBody) {
                super.requestError(errorBody);
                MainActivity.activity.pressButton(LevelPage.Home);
            }
        });
    }

    private class SalePagerAdapter extends PagerAdapter {
        /**
         * -1 means no primary page has been recorded yet.
         */
        int position = -1;
        SalesPageFragment current;

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            SalesPageFragment pageFragment = new SalesPageFragment(MainActivity.activity);
            pageFragment.setModel(list.get(position));
            container.addView(pageFragment);
            return pageFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Any Throwable raised while switching pages is caught and ignored.
            try {
                if(this.position != position) {
                    this.position = position;
                    current = (SalesPageFragment) object;
                    current.showText(true);

                    if(r != null) {
                        handler.removeCallbacks(r);
                    }

                    // Only sales in state 0 get the delayed QR display; other states just show
                    // text.
                    if(list.get(position).getState() == 0) {
                        r = new Runnable() {
                            @Override
                            public void run() {
                                current.showQr();
                            }
                        };
                        // The QR appears 1000 ms after the page becomes primary unless another
                        // page takes over first.
                        handler.postDelayed(r, 1000);
                    }
                }
            } catch (Throwable ignored) {}
        }

        /**
         * Null until the first setPrimaryItem call.
         */
        public SalesPageFragment getCurrent() {
            return current;
        }

        public void resetPosition() {
            position = -1;
        }
    }
}
