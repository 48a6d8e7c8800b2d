/*
 * Drives the accounts screen: fetches the user's company accounts from the server, shows one card
 * per account in a paged ViewPager, and fills the info area for whichever account is the pager's
 * primary page. From there it can flip to a company's branch list or complaints list, or slide in
 * a panel of recent transactions whose rows open a QR code. The sub-screen on show is tracked in
 * the static flag_position, which onBackPressed reads to undo one step at a time. The static view,
 * animation_flag and enable_animation let the static methods act on the same layout and keep the
 * slide animation from overlapping itself. The selected account lives in model, which the pager
 * adapter sets and which setModel, showText and both list requests read.
 */
package com.ralrorel.scandeal.customer.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.WriterException;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.BranchAdapter;
import com.ralrorel.scandeal.customer.adapters.ComplaintsAdapter;
import com.ralrorel.scandeal.customer.components.CompanyImage;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.QrBitmapEncoder;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.helpers.ScandealFormater;
import com.ralrorel.scandeal.location.LocationManagerService;
import com.ralrorel.scandeal.models.AccountModel;
import com.ralrorel.scandeal.models.BranchModel;
import com.ralrorel.scandeal.models.ComplaintModel;
import com.ralrorel.scandeal.models.TransactionModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construction wires every listener and starts the account request straight away. The layout is
 * published through the static view, so later static calls act on the most recently constructed
 * page.
 */
public class AccountsPage {

    /**
     * The inner ViewPager of the MultiPagerContainer. Its adapter is only set once the account
     * list has arrived and is non-empty.
     */
    private ViewPager mPager;
    /**
     * Only appended to, and only by the fetch response. fetchAccounts runs once per instance, from
     * init, so entries are not duplicated; the adapter's page count and indexes come straight from
     * this list.
     */
    private ArrayList<AccountModel> list = new ArrayList<AccountModel>();
    /**
     * Static so the static back and slide methods can reach the layout; each construction replaces
     * it.
     */
    public static View view;
    /**
     * When true, the complaints list opens automatically the first time the account with the
     * matching id becomes the primary page. It is then cleared so this happens only once.
     */
    private boolean complaints = false;
    /**
     * Id of the account to preselect. -1 means none, since the fetch only searches the list when
     * id is zero or more.
     */
    private int id = -1;
    /**
     * Starts as an empty model and is replaced in setPrimaryItem, so the branch and complaint
     * requests use the account on screen when the button is pressed.
     */
    private AccountModel model = new AccountModel();
    /**
     * Guard against overlapping slides: cleared right after a set starts and restored on end or
     * cancel, so calls made while a slide runs are ignored.
     */
    private static boolean enable_animation = true;
    /**
     * 0 the pager, 1 the recent transactions panel, 2 the complaints box, 3 the buy credit block
     * over the transactions panel, 4 the branch list, 5 a transaction's QR code.
     */
    public static int flag_position;
    /**
     * Direction of the next animationLastTrans call: true means the panel is hidden and the next
     * call slides it in, false means it slides out. It flips only when a slide ends or is
     * cancelled.
     */
    private static boolean animation_flag;
    /**
     * Distance in pixels the pager layout moves down to uncover the transactions panel.
     */
    private static int shift;

    /**
     * No preselected account and no automatic complaints list.
     */
    public AccountsPage(View view) {
        init(view);
    }

    /**
     * Preselects the account whose id matches and, when compl is true, opens its complaints once
     * that account is shown.
     */
    public AccountsPage(View view, int id, boolean compl) {
        init(view);
        this.complaints = compl;
        this.id = id;
    }

    private void init(View view) {
        AccountsPage.view = view;
        // The branch list include starts hidden; showListOfBranchesForCompany flips it in.
        view.findViewById(R.id.account_include).setVisibility(View.GONE);
        // Tapping the company image in the branch header acts like back, which with flag_position
        // 4 flips the branch list away.
        AccountsPage.view.findViewById(R.id.account_branch_detail_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        MultiPagerContainer Mcontainer = AccountsPage.view.findViewById(R.id.accounts_pager);
        mPager = Mcontainer.getViewPager();
        // When a scroll starts, the info text fades out and the adapter's remembered position is
        // cleared. The next setPrimaryItem then refreshes the info even if the user settles back
        // on the same page.
        Mcontainer.setOnScrolledListener(new MultiPagerContainer.OnScrolledListener() {
            @Override
            public void onStart() {

                AccountPagerAdapter adapter = ((AccountPagerAdapter)mPager.getAdapter());
                // Null until the fetch has returned a non-empty list, in which case there is
                // nothing to hide or reset.
                if (adapter != null) {
                    showText(false);
                    adapter.resetPosition();

                }
            }

        });
        ViewGroup.LayoutParams layoutParams = mPager.getLayoutParams();
        // Shorter screen side, of which the pager takes 80% as its width. For a 1080 by 1920
        // display, min is 1080 and the width becomes 864 pixels.
        int min = (MainActivity.activity.getResources().getDisplayMetrics().heightPixels>MainActivity.activity.getResources().getDisplayMetrics().widthPixels?MainActivity.activity.getResources().getDisplayMetrics().widthPixels:MainActivity.activity.getResources().getDisplayMetrics().heightPixels);
        layoutParams.width = (int)(((double)min)*0.8);
        mPager.setLayoutParams(layoutParams);
        ((ListView) AccountsPage.view.findViewById(R.id.account_list_last_tran)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                // A tapped transaction replaces the transactions panel with its QR code; flag 5
                // makes back return to the panel.
                AccountsPage.flag_position =  5;
                TransactionModel transaction = (TransactionModel) parent.getItemAtPosition(position);
                QrBitmapEncoder QrBE = new QrBitmapEncoder();
                int min = (MainActivity.activity.getResources().getDisplayMetrics().heightPixels>MainActivity.activity.getResources().getDisplayMetrics().widthPixels?MainActivity.activity.getResources().getDisplayMetrics().widthPixels:MainActivity.activity.getResources().getDisplayMetrics().heightPixels);
                // The QR side is two thirds of the shorter screen side, e.g. 1080 / 1.5 = 720
                // pixels square.
                int smallerDimension = (int)(((double)min)/1.5);
                try{
                    Bitmap bitmap = QrBE.encodeAsBitmap(transaction.getQr(), smallerDimension, smallerDimension);

                    ((ImageView) AccountsPage.view.findViewById(R.id.account_qrcode)).setImageBitmap(bitmap);
                    ((TextView) AccountsPage.view.findViewById(R.id.last_tran_name)).setText(transaction.getTitle());
                    ((TextView) AccountsPage.view.findViewById(R.id.last_tran_credits)).setText(transaction.getPriceString());
                    // The timestamp is in seconds. Multiplying by the long literal 1000L gives
                    // milliseconds and keeps the product in long arithmetic.
                    long timestamp = transaction.getTimestamp() * 1000L;
                    ((TextView) AccountsPage.view.findViewById(R.id.last_tran_date)).setText(ScandealFormater.longStringFormat(MainActivity.activity,timestamp));
                    // The views swap only after every field is filled. An encoding failure is
                    // logged and the transactions panel stays in place.
                    ScandealAnimator.hideAndShow(AccountsPage.view.findViewById(R.id.account_last_trans), AccountsPage.view.findViewById(R.id.account_qrcode_layout));
                }
                catch (WriterException e){
                    Log.e("AccountsPage",e.getMessage());
                }
            }
        });
        // Lets the pager draw neighbouring pages outside its narrowed bounds.
        mPager.setClipChildren(false);
        // A new page starts with the transactions panel hidden, so the first toggle slides it in.
        animation_flag = true;
		// Longer screen side times 0.8, e.g. 1920 * 0.8 = 1536 pixels on a 1080 by 1920 display.
		shift = (int)( ((double)(MainActivity.activity.getResources().getDisplayMetrics().heightPixels<MainActivity.activity.getResources().getDisplayMetrics().widthPixels?MainActivity.activity.getResources().getDisplayMetrics().widthPixels:MainActivity.activity.getResources().getDisplayMetrics().heightPixels))*0.8);
        // The pager has no adapter until this request's success handler runs.
        fetchAccounts();

        AccountsPage.view.findViewById(R.id.accounts_in_branches_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListOfBranchesForCompany();
            }
        });

    }

    /**
     * Toggles the transactions panel by sliding the pager down by shift while fading the panel in,
     * or back up while fading it out, over 500 ms. The listener gets presAnimation at start and
     * posAnimation at a normal end. It is called without a null check. A cancelled run restores
     * the flags but skips posAnimation.
     */
    public static void animationLastTrans(final ScandealAnimator.AnimationListener listener){

                if(animation_flag){
					
					
                /*
                *   otocenie na poslednu transakciu
                * */
					if(enable_animation){
						// Set at start rather than end, so back handling already sees the panel as
						// open while it slides in.
						AccountsPage.flag_position = 1;
						ObjectAnimator animYUp = ObjectAnimator.ofFloat(view.findViewById(R.id.accounts_layout_pager), View.Y,0, shift);
						ObjectAnimator animAlphaUp = ObjectAnimator.ofFloat(view.findViewById(R.id.account_last_trans), View.ALPHA, 0, 1);
						AnimatorSet set = new AnimatorSet();
						set.setDuration(500);
						set.play(animYUp).with(animAlphaUp);
						set.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								// The panel is made visible before its alpha rises, since a GONE
								// panel would not show the fade.
								AccountsPage.view.findViewById(R.id.account_last_trans).setVisibility(View.VISIBLE);
								listener.presAnimation();
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The direction flips only on end or cancel, so a toggle requested
								// mid-slide cannot reverse a half-finished animation.
								AccountsPage.animation_flag = false;
								AccountsPage.enable_animation = true;
								listener.posAnimation();
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								AccountsPage.animation_flag = false;
								AccountsPage.enable_animation = true;
							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						});
						set.start();
						// Cleared after start; the listener restores it when the set finishes.
						enable_animation = false;
					}
                }
                else {
                    /*
                    *   otocenie z poslednej transakcie
                    * */
					if(enable_animation){
						// Returns to 0 immediately, before the slide back completes.
						AccountsPage.flag_position = 0;
						ObjectAnimator animYDown = ObjectAnimator.ofFloat(view.findViewById(R.id.accounts_layout_pager), View.Y,shift, 0);
						ObjectAnimator animAlphaDown = ObjectAnimator.ofFloat(view.findViewById(R.id.account_last_trans), View.ALPHA, 1, 0);
						AnimatorSet set = new AnimatorSet();
						set.setDuration(500);
						set.play(animYDown).with(animAlphaDown);
						set.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
                                listener.presAnimation();
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								listener.posAnimation();
								AccountsPage.animation_flag = true;
								AccountsPage.enable_animation = true;
								// The panel leaves the layout only after its fade-out has
								// finished.
								AccountsPage.view.findViewById(R.id.account_last_trans).setVisibility(View.GONE);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								// Unlike the end handler, cancel leaves the panel visible and does
								// not call posAnimation.
								AccountsPage.animation_flag = true;
								AccountsPage.enable_animation = true;
							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						});
						set.start();
						enable_animation = false;
					}
                }
    }

    /*
    *   onBackPressed pre Account Activity...
    *
    * */
    public static void onBackPressed(){
        /*
        *   zabezpecuje navrat spat z okien
        * */
        switch (AccountsPage.flag_position){
            // Each case undoes one step and sets flag_position to the screen beneath it. 4 and 2
            // flip the branch list or complaints box back to the pager, 1 slides the transactions
            // panel away, and 3 and 5 return from the buy credit block or QR code to the panel; 0
            // does nothing.
            case  4:
                AccountsPage.flag_position = 0;
                // After the flip back, the branch list gets an empty adapter, so the previous
                // company's branches do not show while a later flip brings it in.
                ScandealAnimator.flipPageBack(view.findViewById(R.id.accounts_layout_pager), view.findViewById(R.id.account_include));
                ((ListView)view.findViewById(R.id.account_include).findViewById(R.id.account_list_branches)).setAdapter(new ComplaintsAdapter(MainActivity.activity,new ArrayList<ComplaintModel>()));
                break;
            case  2:
                AccountsPage.flag_position = 0;
                ScandealAnimator.flipPageBack(view.findViewById(R.id.accounts_layout_pager), view.findViewById(R.id.complaints_box));
                break;
            case  1:
                // animationLastTrans sets flag_position to 0 itself when it starts the slide back.
                // While a slide is still running, the call is ignored.
                AccountsPage.animationLastTrans(new ScandealAnimator.AnimationListener() {
                    @Override
                    public void posAnimation() {

                    }

                    @Override
                    public void presAnimation() {

                    }
                });
                break;
            case 3:
                AccountsPage.flag_position = 1;
                ScandealAnimator.flipPageBack(view.findViewById(R.id.account_last_trans), view.findViewById(R.id.buy_credit_block));
                // Cases 3 and 5 also set level_page to Accounts_sub_page, matching the
                // transactions panel they return to.
                MainActivity.level_page = LevelPage.Accounts_sub_page;
                break;
            case 5:
                AccountsPage.flag_position = 1;
                ScandealAnimator.hideAndShow(view.findViewById(R.id.account_qrcode_layout), view.findViewById(R.id.account_last_trans));
                MainActivity.level_page = LevelPage.Accounts_sub_page;
                break;
            default:
                break;
        }
    }

    /**
     * On success with at least one account, the adapter is attached and the preselected id, if
     * any, is scrolled to. With none, a no-accounts notice shows and the activity's new-accounts
     * list opens. Either kind of failure sends the user to Home after the base handler runs.
     */
    private void fetchAccounts(){
        ApiRestClient.post(MainActivity.activity,"newAcclist",null, new ApiResponseHandler(MainActivity.activity){

            @Override
            public void requestSuccess(JSONObject json) {
                try {
                    JSONArray companiesJSON = json.getJSONArray("companies");
                    // A JSONException stops the loop, but accounts mapped before it stay in list
                    // and are still shown.
                    for(int i = 0; i < companiesJSON.length(); i++){
                        list.add(AccountModel.MapAccountModel(companiesJSON.getJSONObject(i)));
                    }
                }
                catch (JSONException e){
                    Log.e("JSON",e.getMessage());
                }

                if(list.size()>0){
                    AccountPagerAdapter adapter = new AccountPagerAdapter();
                    mPager.setAdapter(adapter);
                    // Linear search in which the first match wins; with no match the pager stays
                    // on page 0.
                    if(id>=0){
                        for(int i = 0; i< list.size();i++){
                            if(list.get(i).getId() == id){
                                mPager.setCurrentItem(i);
                                break;
                            }
                        }
                    }
                    // Reads model, which setPrimaryItem replaces when the pager picks its primary
                    // page.
                    showText(true);
                }
                else {
                    AccountsPage.view.findViewById(R.id.accounts_none_account).setVisibility(View.VISIBLE);
                    MainActivity.activity.showNewAccountsList();
                }
            }

            @Override
            public void onFailure(String content) {
                // Base handling runs first, then navigation to Home.
                super.onFailure(content);
                MainActivity.activity.pressButton(LevelPage.Home);
            }

            @Override
            public void requestError(JSONObject response) {
                super.requestError(response);
                MainActivity.activity.pressButton(LevelPage.Home);
            }
        });

    }
    
    /**
     * Shows the selected company's header and requests its branches, with the device location when
     * available. Any exception while building or sending the request is caught and dropped,
     * leaving the screen unchanged.
     */
    private void showListOfBranchesForCompany(){
        try {
            ((CompanyImage)view.findViewById(R.id.account_branch_detail_image)).setImageUrl(model.getLogo());

            ((TextView)view.findViewById(R.id.account_branch_detail_name)).setText(model.getName());
            ((TextView)view.findViewById(R.id.account_company_detail_web)).setText(model.getWeb());
            // Both the name and the web text open model.getWeb() in a browser. model is read at
            // tap time, so the link follows the account selected then.
            view.findViewById(R.id.account_branch_detail_name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                    MainActivity.activity.startActivity(browserIntent);
                }
            });
            view.findViewById(R.id.account_company_detail_web).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                    MainActivity.activity.startActivity(browserIntent);
                }
            });
            RequestParams requestParams = new RequestParams();
            requestParams.put("id_company", "" + model.getId());
            // Location values are added in order until one throws. The rest are skipped and the
            // request goes out with whatever was added.
            try {
                requestParams.put("lat", "" + LocationManagerService.getLatitude(true));
                requestParams.put("lon", "" + LocationManagerService.getLongitude(true));
                requestParams.put("actual_location", "" + LocationManagerService.getActual());
            }catch (Throwable e){
                // location is optional for this request
            }

            ApiRestClient.post(MainActivity.activity,"getListOfBranchesForCompany",requestParams, new ApiResponseHandler(MainActivity.activity){
                @Override
                public void requestSuccess(JSONObject response) {
                    // This local list shadows the account list field and holds only this company's
                    // branches.
                    final ArrayList<BranchModel> list = new ArrayList<>();
                    try {
                        JSONArray branchesJSON = response.getJSONArray("branches");
                        // An empty result only clears the list view. No flip happens and
                        // flag_position is unchanged, so the user stays on the pager.
                        if(branchesJSON.length()==0){
                            BranchAdapter adapter = new BranchAdapter(MainActivity.activity, new BranchModel[]{});
                            ListView listView = AccountsPage.view.findViewById(R.id.account_include).findViewById(R.id.account_list_branches);
                            listView.setAdapter(adapter);
                            return;
                        }
                        // As with accounts, a JSONException keeps the branches already mapped, and
                        // the page still flips.
                        for(int i = 0; i < branchesJSON.length(); i++){
                            list.add(BranchModel.MapBranchModel(branchesJSON.getJSONObject(i)));
                        }
                    }
                    catch (JSONException e){
                        Log.e("JSON",e.getMessage());
                    }
                    MainActivity.level_page = LevelPage.Accounts_sub_page;
                    // The adapter is attached in posAnimation, after the flip ends, so the rows
                    // appear on the page once it is fully shown.
                    ScandealAnimator.flipPage(AccountsPage.view.findViewById(R.id.account_include), AccountsPage.view.findViewById(R.id.accounts_layout_pager), new ScandealAnimator.AnimationListener() {
                        @Override
                        public void posAnimation() {
                            BranchAdapter adapter = new BranchAdapter(MainActivity.activity,list.toArray(new BranchModel[list.size()]));
                            ListView listView = AccountsPage.view.findViewById(R.id.account_include).findViewById(R.id.account_list_branches);
                            listView.setAdapter(adapter);

                        }

                        @Override
                        public void presAnimation() {

                        }
                    });

                    // Set right after the flip starts, so a back press during the flip already
                    // maps to case 4.
                    AccountsPage.flag_position = 4;
                }
            });

        }catch (Throwable e){

        }

    }

    /**
     * Fetches complaints for the selected company and flips the complaints box over the pager. If
     * the response cannot be parsed, nothing is shown and flag_position is unchanged; other
     * exceptions are swallowed.
     */
    private void showListOfComplaints(){
        try {
            /*
            *prehodi do inej stranky s inym adapterom ..
            * */
            RequestParams requestParams = new RequestParams();
            requestParams.put("id_company", "" + model.getId());

            ApiRestClient.post(MainActivity.activity,"getListOfComplaint",requestParams, new ApiResponseHandler(MainActivity.activity){
                @Override
                public void requestSuccess(JSONObject response) {
                    try {
                        // This local list shadows the boolean field of the same name.
                        ArrayList<ComplaintModel> complaints = new ArrayList<>();
                        JSONArray complaintsJSON = response.getJSONArray("complaints");
                        for(int i = 0; i < complaintsJSON.length(); i++){
                            complaints.add(ComplaintModel.MapComplaintModel(complaintsJSON.getJSONObject(i)));
                        }

                        ComplaintsAdapter adapter = new ComplaintsAdapter(MainActivity.activity, complaints);
                        ListView listView = AccountsPage.view.findViewById(R.id.complaints_list);
                        listView.setAdapter(adapter);
                        // The level and flag are set before the flip, so a back press from then on
                        // maps to case 2.
                        MainActivity.level_page = LevelPage.Accounts_sub_page;
                        AccountsPage.flag_position = 2;
                        ScandealAnimator.flipPage(AccountsPage.view.findViewById(R.id.complaints_box), AccountsPage.view.findViewById(R.id.accounts_layout_pager));
                    }
                    catch (JSONException e){
                        Log.e("JSON",e.getMessage());
                    }
                }
            });

        }catch (Throwable t){

        }
    }

    /**
     * Each page object is the view itself: instantiateItem adds an AccountPageFragment to the
     * container and returns it, isViewFromObject compares by identity, and destroyItem removes it.
     */
    private class AccountPagerAdapter extends PagerAdapter {
        /**
         * Last position handled by setPrimaryItem. -1 means none yet, or that a scroll started and
         * the next call must refresh.
         */
        int position = -1;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AccountPageFragment view = new AccountPageFragment(MainActivity.activity);
            view.setModel(list.get(position));
            container.addView(view);
            return view;
        }

        /**
         * ViewPager can call this many times for the same page; the position check limits the
         * refresh to real changes.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // Any error during the refresh is caught and ignored.
            try {
                if(this.position  != position) {
                    // The model comes from the pager's current item rather than the position
                    // argument.
                    model = list.get(mPager.getCurrentItem());
                    this.position = position;
                    showText(true);
                    setModel();
                    // Opens complaints once for the preselected account. Clearing the flag stops
                    // it reopening when the user scrolls back.
                    if (complaints && id == model.getId()) {
                        showListOfComplaints();
                        complaints = false;
                    }
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        public void resetPosition(){this.position = -1;};
    }

    /**
     * Fills the info area from model. The complaint button, the two extra rows and the credits are
     * each either shown or cleared, so nothing from the previous account lingers.
     */
    private void setModel(){

        // INVISIBLE rather than GONE keeps the button's space, and the click listener is only set
        // when it is visible.
        if(model.hasComplaints()){
            view.findViewById(R.id.accounts_compl).setVisibility(View.VISIBLE);
            view.findViewById(R.id.accounts_compl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showListOfComplaints();
                }
            });
        }
        else {
            view.findViewById(R.id.accounts_compl).setVisibility(View.INVISIBLE);
        }
        /*
        *
        * extras
        * */
        List<String[]> extras = model.getExtras();
        // Only the first two extras are shown. Index 0 of an entry is the key and index 1 the
        // value, which gets a leading space; a missing row is cleared to empty text.
        if(extras.size()>0){
            String[] extra1 = extras.get(0);
            ((TextView) view.findViewById(R.id.account_extra1_key)).setText(extra1[0]);
            ((TextView) view.findViewById(R.id.account_extra1_value)).setText(" "+extra1[1]);
        }
        else{
            ((TextView) view.findViewById(R.id.account_extra1_key)).setText("");
            ((TextView) view.findViewById(R.id.account_extra1_value)).setText("");
        }

        if(extras.size()>1){
            String[] extra2 = extras.get(1);
            ((TextView) view.findViewById(R.id.account_extra2_key)).setText(extra2[0]);
            ((TextView) view.findViewById(R.id.account_extra2_value)).setText(" "+extra2[1]);
        }
        else{
            ((TextView) view.findViewById(R.id.account_extra2_key)).setText("");
            ((TextView) view.findViewById(R.id.account_extra2_value)).setText("");
        }
        /*
        *
        * credity ...
        * */

        if(model.getCredits()!=0){
            ((TextView) view.findViewById(R.id.accounts_credits)).setText(ScandealFormater.formatDouble(model.getCredits()));
            // Credits and their label appear only for a non-zero amount. Exactly 0 hides both
            // while keeping their space.
            view.findViewById(R.id.accounts_credits).setVisibility(View.VISIBLE);
            view.findViewById(R.id.accounts_info_label1).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.accounts_credits).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.accounts_info_label1).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Fading in first sets the name from model and takes 200 ms; fading out takes 100 ms.
     */
    private void showText(boolean show) {
        if (show) {
            ((TextView) view.findViewById(R.id.account_company_name)).setText(model.getName());
            ObjectAnimator animAlphaUp = ObjectAnimator.ofFloat(view.findViewById(R.id.account_layout_info), View.ALPHA, 0, 1);
            ObjectAnimator animAlphaUp2 = ObjectAnimator.ofFloat(view.findViewById(R.id.account_company_name), View.ALPHA, 0, 1);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(200);
            set.play(animAlphaUp).with(animAlphaUp2);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility is set as the fade-in starts, so hidden views become visible
                    // while their alpha rises.
                    AccountsPage.view.findViewById(R.id.account_layout_info).setVisibility(View.VISIBLE);
                    AccountsPage.view.findViewById(R.id.account_company_name).setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        }
        else{
            // The fade-out only drops alpha to 0 and leaves visibility unchanged, so the views
            // keep their space and can fade in again.
            ObjectAnimator animAlphaDown = ObjectAnimator.ofFloat(view.findViewById(R.id.account_layout_info), View.ALPHA, 1, 0);
            ObjectAnimator animAlphaDown2 = ObjectAnimator.ofFloat(view.findViewById(R.id.account_company_name), View.ALPHA, 1, 0);
            AnimatorSet set2 = new AnimatorSet();
            set2.setDuration(100);
            set2.play(animAlphaDown).with(animAlphaDown2);
            set2.start();
        }
    }
}
