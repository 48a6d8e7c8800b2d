/*
 * Runs the customer main screen: a bottom bar of five tab buttons, a header, and a content area
 * (main_layout) whose fragment is replaced through the FragmentManager for the home, QR, sales,
 * reservation, accounts, add-account, automat and settings pages. The static level_page records
 * which page is showing, and the back key, the help button, the search toggle and the teardown in
 * pressButton all branch on it. A search panel, opened and closed by showSearch, slides the header
 * down and fades the content. While it is open, search_flag is false and its list is filled page
 * by page by getListOfSales or getListOfBranchesWithoutAccount, chosen by the current level. Push
 * payloads (onNewIntent) and web view results (onActivityResult) jump straight to a given page,
 * and run_animation blocks navigation and the back key while a panel animation runs.
 */
package com.ralrorel.scandeal.customer.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.activities.Header;
import com.ralrorel.scandeal.activities.Help;
import com.ralrorel.scandeal.customer.adapters.AddAccountAdapter;
import com.ralrorel.scandeal.customer.adapters.SalesAdapter;
import com.ralrorel.scandeal.helpers.ActivityExtend;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.CustomFragment;
import com.ralrorel.scandeal.helpers.FacebookLoginActivity;
import com.ralrorel.scandeal.helpers.ImageCacheManager;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.helpers.LoginHelper;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.helpers.WebAppInterface;
import com.ralrorel.scandeal.location.LocationManagerService;
import com.ralrorel.scandeal.models.NewBranchesModel;
import com.ralrorel.scandeal.models.SaleModel;
import com.ralrorel.scandeal.models.UserModel;
import com.ralrorel.scandeal.pushnotifications.PushBroadcastReceiver;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityExtend {

    /**
     * Request code whose results onActivityResult acts on; results from any other request code
     * pass through without effect.
     */
    public static final int WEBVIEW_RESULT = 10;

    /**
     * Current instance, set in onCreate and used as the context for API calls, request cancelling
     * and permission requests.
     */
    public static MainActivity activity;
    /**
     * Page currently shown. It is static, so it keeps its value across instances in the same
     * process; pressButton, the show methods, the back key handler and the search close animation
     * all write it.
     */
    public static LevelPage level_page = LevelPage.Home;

    /**
     * Longer side of the screen in pixels, set in onCreate whatever the orientation.
     */
    public static int height = 0;
    /**
     * True while the search panel is closed and false while it is open. It flips only in the end
     * callback of a showSearch animation, never at its start.
     */
    private static boolean search_flag = true;

    public Header header;

    private View button_home;
    private View button_accounts; 
    private View button_sale;
    private View button_automat; 
    protected View button_settings;
    /**
     * Set to true once startFromPush has begun handling a push payload.
     */
    public boolean startFromPush = false;
    /**
     * Long screen side divided by short side. A 1920x1080 screen gives about 1.78; a 1024x768
     * screen gives about 1.33, and any value below 1.4 picks the page_create_rezervation_1_3
     * layout.
     */
    public double ratio = 0;


    /**
     * Controllers for the pages built in main_layout; each one is null when its page is not
     * showing, and the back key and pressButton check for null before calling them.
     */
    private AutomatPage automatPage = null;
    private SalePage salePage = null;
    private AccountsPage accountsPage = null;
    private SettingsPage settingsPage = null;
    private AddAccountPage addAccountPage = null;
    private CreateReservationPage createReservationPage = null;
    /**
     * Set when the QR fragment is built from the home page and cleared when pressButton leaves
     * Home or QRCode.
     */
    private QRCodePage qrCodePage;
    /**
     * True only when the last list response held exactly offsetLimit items, meaning another page
     * may exist. Each fetch clears it first, so repeated scroll callbacks before the response
     * arrive cannot start a second request.
     */
    private boolean loadingMore = false;
    /**
     * Page size: a response of exactly this many rows enables loading the next page.
     */
    private int offsetLimit = 10;
    /**
     * Page index sent as "offset". Zero means the response replaces the list adapter and any
     * higher value appends. It is reset by a new search and when the panel closes.
     */
    private int numOfPage = 0;

    /**
     * Armed by the first back press on Home; a second press while it is true exits. Two timers
     * clear it after 3000 ms, and any other back press clears it at once.
     */
    private boolean enableExit = false;
    /**
     * True from start to end of a search panel animation; while set, pressButton returns at once
     * and the back key is consumed with no action.
     */
    private boolean run_animation = false;
    /**
     * Sets up the screen. User data and the API token are restored first because refresHeader
     * reads UserModel before the method ends. The tab and header listeners are wired next, and
     * then the launch intent picks the first page. super.onCreate runs near the end, after the
     * layout and listeners, followed by the location permission request.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Tells the push receiver which activity is in front; onResume sets the same value again.
        PushBroadcastReceiver.activity = "MainActivity";
        UserModel.restoreUserModel(savedInstanceState);
        ApiRestClient.restoreToken(savedInstanceState);

        setContentView(R.layout.activity_main);


        activity = this;

        // Normalises to portrait terms so height is always the long side. A landscape 1920x1080
        // display still gives width 1080 and height 1920.
        int width;
        if(getResources().getDisplayMetrics().heightPixels > activity.getResources().getDisplayMetrics().widthPixels){
            width = activity.getResources().getDisplayMetrics().widthPixels;
            height = activity.getResources().getDisplayMetrics().heightPixels;

        }else{
            width = activity.getResources().getDisplayMetrics().heightPixels;
            height = activity.getResources().getDisplayMetrics().widthPixels;
        }
        ratio = (double) height / (double) width;

        button_settings = findViewById(R.id.main_btn_settings);
        button_automat = findViewById(R.id.main_btn_automat);
        button_home = findViewById(R.id.main_btn_home);
        button_accounts = findViewById(R.id.main_btn_accounts);
        button_sale = findViewById(R.id.main_btn_akcie);

        // Each tab is wired only if its view exists in the layout; pressButton returns early
        // without showing a page when any of the five is missing.
        if(button_settings != null){
            button_settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressButton(LevelPage.Settings);
                }
            });
        }
        if(button_automat != null){
            button_automat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressButton(LevelPage.Automat);
                }
            });
        }
        if(button_home != null){
            button_home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressButton(LevelPage.Home);
                }
            });
        }
        if(button_accounts != null){
            button_accounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressButton(LevelPage.Accounts);
                }
            });
        }
        if(button_sale != null){
            button_sale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressButton(LevelPage.Sale);
                }
            });
        }

        // refresHeader fills the user's names into the header; mode 0 is the mode pressButton also
        // restores when it leaves a tabbed page.
        header = findViewById(R.id.main_header);
        refresHeader();
        header.setMode(0);
        // The header centre button asks to confirm logout when Settings is showing, and on every
        // other page it navigates to Settings.
        header.setOnClickListenerCenterButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LevelPage.Settings == level_page) {
                    showAlertDialog("", R.string.logout_message, R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    }, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideAlertDialog();
                        }
                    });
                }else{
                    pressButton(LevelPage.Settings);
                }
            }
        });
        // The header account button opens the search panel and loads the list that matches the
        // page group: branches for the accounts levels, sales for the sale and reservation levels.
        // When the panel is already open it only closes it. With the panel closed on any other
        // level, such as Home, nothing happens.
        header.setOnClickListenerAccountHeader(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(search_flag){
                // Only this showSearch call is governed by the condition. The sales group below is
                // checked separately, and the two groups share no level, so at most one panel
                // opens.
                if (level_page == LevelPage.Accounts || level_page == LevelPage.AddAccount || level_page == LevelPage.AddAccount_sub_page || level_page == LevelPage.Accounts_sub_page)
                     showSearch(new animationListener() {
                                    @Override
                                    public void presAnimation() {
                                        // do nothing

                                    }
                                    @Override
                                    public void posAnimation() {
                                        // The list is fetched in the end callback, after
                                        // search_flag has become false and the list is visible.
                                        MainActivity.this.getListOfBranchesWithoutAccount();

                                    }

                                });
                if (level_page == LevelPage.Sale || level_page == LevelPage.CreateReservation || level_page == LevelPage.CreateReservation_sub_page|| level_page == LevelPage.Sale_sub_page ) {
                    showSearch(new animationListener() {
                    @Override
                    public void presAnimation() {
                          // do nothing
                         }
                    @Override
                    public void posAnimation() {
                    getListOfSales();
                    }
                        });
                  }

                }else{
                    showSearch();
                }
            }
        });

        // Opens Help with a type number per page group: 1 for Home and QRCode, 2 for sales and
        // reservations, 3 for accounts, 4 for automat, 5 for settings. A level not listed opens
        // nothing.
        header.setOnClickListenerInfotButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (level_page){
                    case Home:
                        case QRCode:
                        Intent i = new Intent(MainActivity.this, Help.class);
                        i.putExtra("type", 1);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(i);
                        break;
                    case Sale:
                        case Sale_sub_page:
                        case CreateReservation:
                        case CreateReservation_sub_page:
                        Intent intent = new Intent(MainActivity.this, Help.class);
                        intent.putExtra("type", 2);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(intent);
                        break;
                    case Accounts:
                        case Accounts_sub_page:
                        case AddAccount:
                        case AddAccount_sub_page:
                        Intent help = new Intent(MainActivity.this, Help.class);
                        help.putExtra("type", 3);
                        help.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(help);
                        break;
                    case Automat_sub_page:
                    case Automat:
                        Intent in = new Intent(MainActivity.this, Help.class);
                        in.putExtra("type", 4);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(in);
                        break;
                    case Settings_sub_page:
                        case Settings:
                        Intent settings = new Intent(MainActivity.this, Help.class);
                        settings.putExtra("type", 5);
                        settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(settings);
                        break;
                }

            }
        });
        ((ListView) findViewById(R.id.search_list)).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Infinite scroll. When the last row is visible and the previous response was a full
            // page, the page index goes up and the list for the current group is fetched again.
            // For example, with 10 rows, first visible 3 and 7 visible, 3 + 7 equals 10 and the
            // next page is requested.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount && loadingMore && (level_page == LevelPage.Accounts || level_page == LevelPage.AddAccount || level_page == LevelPage.AddAccount_sub_page || level_page == LevelPage.Accounts_sub_page)) {
                    MainActivity.this.numOfPage++;
                    getListOfBranchesWithoutAccount();
                }if (firstVisibleItem + visibleItemCount == totalItemCount && loadingMore && (level_page == LevelPage.Sale || level_page == LevelPage.CreateReservation || level_page == LevelPage.CreateReservation_sub_page|| level_page == LevelPage.Sale_sub_page )) {
                    MainActivity.this.numOfPage++;
                    getListOfSales();
                }
            }
        });
        // The search button and the keyboard search action (set up below) both go through
        // search(), which restarts from page zero.
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               search();
            }
        });

        // The add_button icon marks the panel as closed; showSearch swaps it for minus_button
        // while the panel is open and restores it on close.
        header.setCenterIcon(R.drawable.ic_lock_power_off);
         header.setButtonIcon(R.drawable.add_button);
        // Passes the raw display width in pixels to ScandealAnimator, taken in the current
        // orientation and not normalised as above.
        ScandealAnimator.setWidthOfset(getResources().getDisplayMetrics().widthPixels);
        ImageCacheManager.init(this);

        // Launch extras go through the same bundle handler as later intents, so a push that starts
        // the app opens its target page. Without extras the app opens on Home.
        if(getIntent().getExtras() != null)
            onNewIntent(getIntent().getExtras());
        else
            pressButton(LevelPage.Home);

        ((TextView) findViewById(R.id.search_input)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Only the IME search action is consumed; other editor actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        super.onCreate(savedInstanceState);
        // Asks for fine location at start when it is not granted; any exception from the check or
        // the request is ignored.
        try {
            if (!MainActivity.this.checkPermissionLocation())
                MainActivity.this.requestPermissionLocation();
        }catch (Throwable tr){}

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only WEBVIEW_RESULT is handled, and the result code, a WebAppInterface action, picks
        // where to go next. The complaint and account actions both open accounts and differ only
        // in the complaint flag. The reservations, accounts, home and settings actions are plain
        // tab presses, and the transaction result shows the QR page with JSON from "data".
        if (requestCode == WEBVIEW_RESULT) {
            try {
                
                switch (resultCode) {
                    case WebAppInterface.ACTION_GoToReservations: {
                    MainActivity.this.pressButton(LevelPage.Sale);
                    }break;
                    case WebAppInterface.ACTION_GoToCompliant: {
                        // Pops the stacked fragment, for example the QR page, and then highlights
                        // the accounts tab by hand instead of going through pressButton. The
                        // teardown in pressButton therefore does not run;
                        // showAccountsPageFromAddAccounts sets level_page itself.
                        MainActivity.this.getFragmentManager().popBackStack();
                        header.setMode(1);
                        MainActivity.this.resetButton();
                        ((ImageView)MainActivity.this.findViewById(R.id.main_icon_accounts)).setImageResource(R.drawable.accounts_icon_active);
                        ((TextView)MainActivity.this.findViewById(R.id.main_label_accounts)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                        MainActivity.this.button_accounts.setBackgroundColor(Color.parseColor("#014746"));
                        // The id extra defaults to -1 when absent; the true flag is what separates
                        // this case from GoToAccount below.
                        MainActivity.this.showAccountsPageFromAddAccounts(data.getIntExtra("id",-1), true);
                    }break;
                    case WebAppInterface.ACTION_GoToAccounts: {
                        MainActivity.this.pressButton(LevelPage.Accounts);
                    }break;
                    case WebAppInterface.ACTION_GoToReservation: {
                        MainActivity.this.getFragmentManager().popBackStack();
                        header.setMode(1);
                        MainActivity.this.resetButton();
                        // Same pattern as the complaint case but for the sales tab, with
                        // showSaleFromCreateReservation opening the sales page for the returned
                        // id.
                        MainActivity.this.button_sale.setBackgroundColor(Color.parseColor("#014746"));
                        ((ImageView)MainActivity.this.findViewById(R.id.main_icon_akcie)).setImageResource(R.drawable.akcie_icon_active);
                        ((TextView)MainActivity.this.findViewById(R.id.main_label_akcie)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                        MainActivity.this.showSaleFromCreateReservation(data.getIntExtra("id",-1));
                        }break;
                    case WebAppInterface.ACTION_GoToAccount: {
                        MainActivity.this.getFragmentManager().popBackStack();
                        header.setMode(1);
                        MainActivity.this.resetButton();
                        ((ImageView)MainActivity.this.findViewById(R.id.main_icon_accounts)).setImageResource(R.drawable.accounts_icon_active);
                        ((TextView)MainActivity.this.findViewById(R.id.main_label_accounts)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                        MainActivity.this.button_accounts.setBackgroundColor(Color.parseColor("#014746"));
                        MainActivity.this.showAccountsPageFromAddAccounts(data.getIntExtra("id",-1), false);
                    }break;
                    // Replaces the content with a QR fragment built from the "data" JSON without
                    // touching level_page or the back stack. If that JSON fails to parse, the
                    // error is swallowed and the fragment shows without a QRCodePage.
                    case WebAppInterface.ACTION_GoToTransactionResult: {
                        MainActivity.this.resetButton();
                        activity.getFragmentManager().beginTransaction().
                                replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_fragment_qr_code, new CustomFragment.onCreateFragmentDelegate() {
                                    @Override
                                    public void run(final View v) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(data.getStringExtra("data"));
                                            new QRCodePage(v, jsonObject);
                                        } catch (Throwable tr) {
                                        }
                                    }

                                    @Override
                                    public void onResume(View v) {

                                    }
                                })).commit();
                    }break;
                    case WebAppInterface.ACTION_ShowSale: {
                        MainActivity.this.getFragmentManager().popBackStack();
                        // The JSON is parsed after the back stack pop but before any tab change. A
                        // parse failure drops into the outer catch, which leaves the tabs
                        // untouched and skips the message dialog below.
                        SaleModel model = SaleModel.MapSalesModel(new JSONObject(data.getStringExtra("data")));
                        header.setMode(1);
                        MainActivity.this.resetButton();
                        MainActivity.this.button_sale.setBackgroundColor(Color.parseColor("#014746"));
                        ((ImageView)MainActivity.this.findViewById(R.id.main_icon_akcie)).setImageResource(R.drawable.akcie_icon_active);
                        ((TextView)MainActivity.this.findViewById(R.id.main_label_akcie)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                        MainActivity.this.showCreateReservationPage(model);
                    }break;
                    case WebAppInterface.ACTION_GoToHome:{
                       MainActivity.this.pressButton(LevelPage.Home);
                    }break;
                    case WebAppInterface.ACTION_GoToSettings:{
                      MainActivity.this.pressButton(LevelPage.Settings);
                    }break;
                }
                // After any action, an optional "message" extra is shown in a dialog with the
                // "title" extra. If data itself is null, the first read throws and the outer catch
                // swallows it.
                if (data.getStringExtra("message") != null) {
                    MainActivity.this.showAlertDialog(data.getStringExtra("title"), data.getStringExtra("message"), MainActivity.this.getString(R.string.ok));
                }
            }catch (Throwable t){

            }
        }

    }


    /**
     * Calls showSearch, which toggles the panel, so this is meant for use while the panel is
     * closed: it opens and then loads the first page of branches. Called with the panel open, it
     * would close it and still fire a fetch.
     */
    public void showNewAccountsList(){
        showSearch(new animationListener() {
            @Override
            public void presAnimation() {
         // do nothing
            }
            @Override
            public void posAnimation() {
                MainActivity.this.getListOfBranchesWithoutAccount();

            }
        });
    }

    /**
     * Same as showNewAccountsList, but the list loaded after the panel opens is the sales list.
     */
    public void showSaleList(){
        showSearch(new animationListener() {
            @Override
            public void presAnimation() {
                // do nothing
            }
            @Override
            public void posAnimation() {
                MainActivity.this.getListOfSales();
            }

        });
    }

    /**
     * Reapplies the tab labels from resources after the locale changes, then rebuilds the settings
     * page through pressButton. If the settings form holds unsaved edits, that call shows the
     * discard dialog first.
     */
    public void changeLocale(){
        ((TextView) findViewById(R.id.main_label_accounts)).setText(R.string.account);
        ((TextView) findViewById(R.id.main_label_akcie)).setText(R.string.sale);
        ((TextView) findViewById(R.id.main_label_automat)).setText(R.string.automat);
        ((TextView) findViewById(R.id.main_label_settings)).setText(R.string.settings);
        MainActivity.this.pressButton(LevelPage.Settings);
        header.refreshDrawableState();
    }

    /**
     * Starting from page zero makes the response replace the list instead of appending to it.
     * Levels outside both groups fetch nothing.
     */
    private  void search (){

       MainActivity.this.numOfPage = 0;
       if (level_page == LevelPage.Accounts || level_page == LevelPage.AddAccount || level_page == LevelPage.AddAccount_sub_page || level_page == LevelPage.Accounts_sub_page)
           getListOfBranchesWithoutAccount();
       if (level_page == LevelPage.Sale || level_page == LevelPage.CreateReservation || level_page == LevelPage.CreateReservation_sub_page || level_page == LevelPage.Sale_sub_page)
           getListOfSales();

    }
    /**
     * Restores the same user and token state as onCreate, then reapplies the user's locale.
     */
    @Override
     public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        UserModel.restoreUserModel(savedInstanceState);
        ApiRestClient.restoreToken(savedInstanceState);
        LocaleManager.setUserLocale();

    }

    /**
     * Saves the user and token so onCreate and onRestoreInstanceState can restore them after the
     * process is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        UserModel.saveUserModel(savedInstanceState);
        ApiRestClient.saveToken(savedInstanceState);
    }

    /**
     * Puts all five tabs in the inactive look. Home has no icon or label swap, so only its
     * background is cleared.
     */
    private void resetButton(){
        button_home.setBackgroundColor(Color.TRANSPARENT);
        button_settings.setBackgroundColor(Color.TRANSPARENT);
        ((ImageView)findViewById(R.id.main_icon_settings)).setImageResource(R.drawable.settings_icon);
        ((TextView)findViewById(R.id.main_label_settings)).setTextColor(Color.WHITE);
        button_accounts.setBackgroundColor(Color.TRANSPARENT);
        ((ImageView)findViewById(R.id.main_icon_accounts)).setImageResource(R.drawable.accounts_icon);
        ((TextView)findViewById(R.id.main_label_accounts)).setTextColor(Color.WHITE);
        button_sale.setBackgroundColor(Color.TRANSPARENT);
        ((ImageView)findViewById(R.id.main_icon_akcie)).setImageResource(R.drawable.akcie_icon);
        ((TextView)findViewById(R.id.main_label_akcie)).setTextColor(Color.WHITE);
        button_automat.setBackgroundColor(Color.TRANSPARENT);
        ((ImageView)findViewById(R.id.main_icon_automat)).setImageResource(R.drawable.automat_icon);
        ((TextView)findViewById(R.id.main_label_automat)).setTextColor(Color.WHITE);
    }

    /**
     * Handles a push payload keyed by "id_action". 0 shows the title and message, or opens
     * data.link in a viewer, and then goes Home. 1 opens an account in complaint mode. 2 opens the
     * reservation page for the enclosed sale. 3 opens the add-account page for "new_branch". Any
     * other value, or a JSON error, goes Home.
     */
    private void startFromPush(String data){
        startFromPush = true;
        try{
            JSONObject jsonObject = new JSONObject(data);

            int id_action = jsonObject.getInt("id_action");
            this.resetButton();
            switch (id_action){
                case 0:
                     // The link stays empty when data or link is missing, and the alert path is
                     // taken instead of opening a viewer.
                     String link = "";

                    try{
                     link = jsonObject.getJSONObject("data").getString("link");
                    }catch (Exception ex){
                        Log.e("", ex.getMessage());
                    }
                    if (link.equals("")){
                        MainActivity.this.showAlertDialog(jsonObject.getString("title"),jsonObject.getString("message"), R.string.ok);
                    }else{
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }catch (ActivityNotFoundException ex){
                            Log.e("", ex.getMessage());
                        }
                    }
                    pressButton(LevelPage.Home);
                    break;
                case 1:
                    // Drops any stacked fragment before the accounts page replaces the content;
                    // the tab is highlighted by hand, as in onActivityResult.
                    this.getFragmentManager().popBackStack();
                    header.setMode(1);
                    ((ImageView)findViewById(R.id.main_icon_accounts)).setImageResource(R.drawable.accounts_icon_active);
                    ((TextView)findViewById(R.id.main_label_accounts)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                    this.button_accounts.setBackgroundColor(Color.parseColor("#014746"));
                    showAccountsPageFromAddAccounts(jsonObject.getInt("id_account"), true);

                    break;
                case 2:
                    this.getFragmentManager().popBackStack();
                    SaleModel model = SaleModel.MapSalesModel(jsonObject.getJSONObject("sale"));
                    header.setMode(1);
                    // Unlike the ShowSale result in onActivityResult, this path does not call
                    // resetButton first.
                    this.button_sale.setBackgroundColor(Color.parseColor("#014746"));
                    ((ImageView)findViewById(R.id.main_icon_akcie)).setImageResource(R.drawable.akcie_icon_active);
                    ((TextView)findViewById(R.id.main_label_akcie)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                    showCreateReservationPage(model);
                    break;
                case 3: {
                    this.getFragmentManager().popBackStack();
                    // No tab is highlighted here; showAddAccountPageFromSale itself clears the
                    // sale, settings and home looks.
                    NewBranchesModel amodel = NewBranchesModel.NewMapBranchesModel(jsonObject.getJSONObject("new_branch"));
                    header.setMode(1);
                    showAddAccountPageFromSale(amodel);
                }   break;
                default:
                    pressButton(LevelPage.Home);
            }

        }catch (JSONException ex){
            Log.e("JSON", ex.getMessage());
          pressButton(LevelPage.Home);
        }
    }
    /**
     * Delivers extras of an intent sent to the running activity through the same bundle handler
     * used at launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        onNewIntent(intent.getExtras());
    }

    /**
     * A "data" string is treated as a push payload, and otherwise the app goes Home. A null bundle
     * changes nothing. Independently, first_run set to true opens Help type 1 on top of whichever
     * page was chosen.
     */
    private void onNewIntent(Bundle bundle){
        if(bundle != null) {
            try{
                if(bundle.getString("data") != null)
                    startFromPush(bundle.getString("data"));
                else
                    pressButton(LevelPage.Home);
            }catch (NullPointerException e){
                pressButton(LevelPage.Home);
            }
            try{
                if (bundle.getBoolean("first_run", false)){
                    Intent i = new Intent(this, Help.class);
                    i.putExtra("type", 1);
                    startActivity(i);
                }
            }catch (NullPointerException e){}
        }
    }
    /**
     * Shows the title with the first name when getPravny_vztah returns 0, and the title with
     * getName otherwise. It does nothing before the header is found.
     */
    public void refresHeader(){
        if (header != null)
            if (UserModel.getPravny_vztah() == 0)
                header.setStrings(UserModel.getTitle(),UserModel.getFirstname());
            else
                header.setStrings(UserModel.getTitle(),UserModel.getName());
    }

    /**
     * Back key handling. During a panel animation the key is consumed with no action. With the
     * panel open, it only closes the panel. Otherwise a sub page steps back to its parent level, a
     * top page goes Home, and Home starts the double-press exit. Other keys fall through to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
              if(!run_animation) {
               if (!search_flag) {
                   showSearch();
                   return true;
               }else {
                   switch (level_page) {
                       case Home:
                           exit();
                           return true;
                       case Sale:
                           pressButton(LevelPage.Home);
                           break;
                       case Sale_sub_page:
                           // level_page is set to the parent level before the page's own back
                           // handler runs, so that handler already sees the parent level.
                           MainActivity.level_page = LevelPage.Sale;

                           if (salePage != null)
                               salePage.onBackPressed();

                           break;
                       case CreateReservation:
                           pressButton(LevelPage.Sale);

                           break;
                       case CreateReservation_sub_page:
                           MainActivity.level_page = LevelPage.CreateReservation;
                           if (createReservationPage != null)
                               createReservationPage.onBackPressed();
                           break;
                       case Automat_sub_page:
                           MainActivity.level_page = LevelPage.Automat;
                           if (automatPage != null)
                               automatPage.onBackPressed();
                           break;
                       case Accounts_sub_page:
                           if (accountsPage != null) {
                               MainActivity.level_page = LevelPage.Accounts;
                               // This calls onBackPressed on the AccountsPage class, not on the
                               // accountsPage instance; the instance is only checked for null.
                               AccountsPage.onBackPressed();

                           }
                           break;
                       case Accounts:
                           pressButton(LevelPage.Home);
                           // Leaving Accounts by back also hides the header's left button, which
                           // pressButton alone does not do.
                           header.showLeftButton(false);
                           break;
                       case Automat:
                           pressButton(LevelPage.Home);
                           break;
                       case AddAccount_sub_page:
                           MainActivity.level_page = LevelPage.AddAccount;
                           if (addAccountPage != null)
                               addAccountPage.onBackPressed();
                           break;
                       case AddAccount:
                           pressButton(LevelPage.Home);
                           break;
                       // With unsaved settings edits, Yes discards them and goes Home and No keeps
                       // the user on Settings. Without edits, or with no settings page, it goes
                       // straight Home.
                       case Settings:
                           if (settingsPage != null) {
                               if (settingsPage.isEdited()) {
                                   AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                                   dialog.setMessage(R.string.settings_save_change);
                                   dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {

                                           if (settingsPage != null)
                                               settingsPage.discardChanges();
                                           pressButton(LevelPage.Home);
                                       }
                                   });
                                   dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                       }
                                   });
                                   dialog.create().show();
                               } else
                                   pressButton(LevelPage.Home);
                           } else
                               pressButton(LevelPage.Home);
                           break;
                       case Settings_sub_page:
                           if (settingsPage != null) {
                               MainActivity.level_page = LevelPage.Settings;
                               settingsPage.onBackPressed();
                           }
                           break;
                       // A level missing from this switch does nothing here, but the key is still
                       // consumed below.
                       case QRCode:
                           MainActivity.level_page = LevelPage.Home;
                           if (qrCodePage != null)
                               qrCodePage.onBackPressed();


                   }
                   // Any back press that was not the first one on Home ends the exit window, so
                   // two presses must be consecutive on Home to exit.
                   enableExit = false;

                   return true;
               }
              }else
                   return true;

         }
		return super.onKeyDown(keyCode, event);
    }

    /**
     * The first call arms enableExit and shows a hint toast. A second call while it is armed
     * cancels requests, syncs the image cache, stops the QR page, clears the Facebook flag and
     * logs out with performLogout(true).
     */
    private void exit(){
        if (enableExit){
            ApiRestClient.cancelRequests(MainActivity.activity);
            ImageCacheManager.synchronizedCache();
            QRCodePage.stop();
            UserModel.setFacebookLogged(false);
            LoginHelper.getInstance(this, false).performLogout(true);
        }else{
            enableExit = true;
            // The Timer clears the flag from its own thread and the Handler clears it on the
            // thread that created it; either one ends the window after 3000 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    enableExit = false;
                }
            },3000);
            Handler h = new Handler();
             h.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     enableExit = false;
                  }
                 }, 3000);
            Toast.makeText(this,getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
            }
    }

     /**
      * Logout from the settings centre button: it cancels pending requests, logs out of Facebook,
      * and calls performLogout with false, whereas exit passes true.
      */
     private void logout(){
         ApiRestClient.cancelRequests(MainActivity.activity);
         FacebookLoginActivity.callFacebookLogout();
         LoginHelper.getInstance(this, false).performLogout(false);
     }
    /**
     * Main tab navigation; the parameter shadows the static field, so MainActivity.level_page
     * means the page being left and level_page means the target. With the panel open it only
     * closes the panel, and the caller must press again. Otherwise it guards unsaved settings,
     * clears the back stack, resets the tabs, tears down the old page and shows the target. Any
     * exception is swallowed.
     */
    public void   pressButton(final LevelPage level_page) {
         try {
           if (run_animation)
               return;

           // The target is dropped here; only the panel closes, with empty callbacks.
           if (!search_flag){
                        showSearch(new animationListener() {
                            @Override
                            public void presAnimation() {
                                // do nothing
                            }

                            @Override
                            public void posAnimation() {
                                // do nothing
                            }

                        });

           }else {
                        // Pending requests belonging to the page being left are cancelled before
                        // anything is rebuilt.
                        ApiRestClient.cancelRequests(this);
                        // Answering Yes discards the edits and repeats this call with the same
                        // target; answering No keeps the current page and nothing below runs.
                        if (settingsPage != null) {
                            if (settingsPage.isEdited()) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                                dialog.setMessage(R.string.settings_save_change);
                                dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (settingsPage != null)
                                            settingsPage.discardChanges();
                                        MainActivity.this.pressButton(level_page);
                                    }
                                });
                                dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.create().show();
                                return;
                            }
                        }
                        // A null name with the inclusive flag pops every entry, so a QR or other
                        // stacked fragment cannot survive a tab change.
                        getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        // At this point the back stack has already been cleared, but no page is
                        // shown and level_page is unchanged.
                        if (button_settings == null || button_automat == null || button_home == null || button_accounts == null || button_sale == null)
                            return;

                        QRCodePage.stop();

                        // Same reset as resetButton, written out again here.
                        MainActivity.this.button_home.setBackgroundColor(Color.TRANSPARENT);
                        MainActivity.this.button_settings.setBackgroundColor(Color.TRANSPARENT);
                        ((ImageView) MainActivity.this.findViewById(R.id.main_icon_settings)).setImageResource(R.drawable.settings_icon);
                        ((TextView) MainActivity.this.findViewById(R.id.main_label_settings)).setTextColor(Color.WHITE);
                        MainActivity.this.button_accounts.setBackgroundColor(Color.TRANSPARENT);
                        ((ImageView) MainActivity.this.findViewById(R.id.main_icon_accounts)).setImageResource(R.drawable.accounts_icon);
                        ((TextView) MainActivity.this.findViewById(R.id.main_label_accounts)).setTextColor(Color.WHITE);
                        MainActivity.this.button_sale.setBackgroundColor(Color.TRANSPARENT);
                        ((ImageView) MainActivity.this.findViewById(R.id.main_icon_akcie)).setImageResource(R.drawable.akcie_icon);
                        ((TextView) MainActivity.this.findViewById(R.id.main_label_akcie)).setTextColor(Color.WHITE);
                        MainActivity.this.button_automat.setBackgroundColor(Color.TRANSPARENT);
                        ((ImageView) MainActivity.this.findViewById(R.id.main_icon_automat)).setImageResource(R.drawable.automat_icon);
                        ((TextView) MainActivity.this.findViewById(R.id.main_label_automat)).setTextColor(Color.WHITE);

                        // Tears down the page being left: the controller is dropped and the header
                        // goes back to mode 0. The automat and settings sub pages get their own
                        // back handler. Levels not listed, such as Sale_sub_page and
                        // AddAccount_sub_page, keep their controller.
                        switch (MainActivity.level_page) {
                            case Home:
                            case QRCode:
                                ApiRestClient.cancelRequests(this);
                                QRCodePage.stop();
                                qrCodePage = null;
                                break;
                            case Sale:
                                header.setMode(0);
                                // SalesPageFragment.codePaid is also set to true by
                                // showSaleFromCreateReservation.
                                SalesPageFragment.codePaid = true;
                                salePage = null;
                                break;
                            case CreateReservation:
                                createReservationPage = null;
                                header.setMode(0);
                                break;
                            case CreateReservation_sub_page:
                                createReservationPage = null;
                                break;
                            case Automat_sub_page:
                                if (automatPage != null)
                                    automatPage.onBackPressed();
                                break;
                            case Accounts:
                                header.setMode(0);
                                accountsPage = null;
                                break;
                            case Accounts_sub_page:
                                header.setMode(0);
                                accountsPage = null;
                                break;
                            case AddAccount:
                                addAccountPage = null;
                                header.setMode(0);
                                break;
                            case Settings:
                                header.setMode(0);
                                settingsPage = null;
                                break;
                            case Settings_sub_page:
                                if (settingsPage != null)
                                    settingsPage.onBackPressed();
                                break;
                        }
                        // The target is stored before the show methods run; most of them store it
                        // again.
                        MainActivity.level_page = level_page;
                        // Only the five tab levels build a page. Any other target only clears the
                        // tabs and back stack and records the level.
                        switch (level_page) {
                            case Home:
                                MainActivity.this.showHomePage();
                                // Home gets only the active background; its icon and label are
                                // never swapped.
                                MainActivity.this.button_home.setBackgroundColor(Color.parseColor("#014746"));
                                break;
                            case Sale:
                                header.setMode(1);
                                MainActivity.this.button_sale.setBackgroundColor(Color.parseColor("#014746"));
                                ((ImageView) MainActivity.this.findViewById(R.id.main_icon_akcie)).setImageResource(R.drawable.akcie_icon_active);
                                ((TextView) MainActivity.this.findViewById(R.id.main_label_akcie)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                                MainActivity.this.showSalePage();
                                break;
                            case Accounts:
                                header.setMode(1);
                                ((ImageView) MainActivity.this.findViewById(R.id.main_icon_accounts)).setImageResource(R.drawable.accounts_icon_active);
                                ((TextView) MainActivity.this.findViewById(R.id.main_label_accounts)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                                MainActivity.this.button_accounts.setBackgroundColor(Color.parseColor("#014746"));
                                MainActivity.this.showAccountsPage();
                                break;
                            case Automat:
                                ((ImageView) MainActivity.this.findViewById(R.id.main_icon_automat)).setImageResource(R.drawable.automat_icon_active);
                                ((TextView) MainActivity.this.findViewById(R.id.main_label_automat)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                                MainActivity.this.button_automat.setBackgroundColor(Color.parseColor("#014746"));
                                MainActivity.this.showAutomatPage();
                                break;
                            case Settings:
                                ((ImageView) MainActivity.this.findViewById(R.id.main_icon_settings)).setImageResource(R.drawable.settings_icon_active);
                                ((TextView) MainActivity.this.findViewById(R.id.main_label_settings)).setTextColor(MainActivity.this.getResources().getColor(R.color.zlta));
                                // Settings uses header mode 3, Sale and Accounts use mode 1, and
                                // Automat leaves the mode as set by the teardown above.
                                header.setMode(3);
                                MainActivity.this.button_settings.setBackgroundColor(Color.parseColor("#014746"));
                                MainActivity.this.showSettingsPage();
                                break;
                        }
                    }
            }catch (Throwable tr){}
    }


    /**
     * Marks Home active and Settings inactive without changing the page, the level or the other
     * tabs.
     */
    public void pressButtonQrCode(){
        button_settings.setBackgroundColor(Color.TRANSPARENT);
        ((ImageView) MainActivity.this.findViewById(R.id.main_icon_settings)).setImageResource(R.drawable.settings_icon);
        ((TextView) MainActivity.this.findViewById(R.id.main_label_settings)).setTextColor(Color.WHITE);
        button_home.setBackgroundColor(Color.parseColor("#014746"));

    }
    /**
     * Drops every page controller except qrCodePage, which pressButton clears, and builds the home
     * fragment. Its pulsing circle opens the QR fragment on the back stack, so back returns here.
     * When home resumes with QRCodePage.state at 1, the layout spins in once.
     */
    private void showHomePage() {
        automatPage = null;
        accountsPage = null;
        settingsPage = null;
        salePage = null;
        addAccountPage = null;
        createReservationPage = null;
        MainActivity.this.getFragmentManager().beginTransaction().
        replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_home, new CustomFragment.onCreateFragmentDelegate() {
            @Override
            public void run(View v) {
                ImageView qr_code_button = v.findViewById(R.id.home_circle);
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.blink);
                qr_code_button.startAnimation(myFadeInAnimation);

                qr_code_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.getFragmentManager().beginTransaction().
                                replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_fragment_qr_code, new CustomFragment.onCreateFragmentDelegate() {
                                    @Override
                                    public void run(final View v) {
                                        MainActivity.level_page = LevelPage.QRCode;
                                        // State 1 marks that the QR page was opened from home; the
                                        // home fragment's onResume reads it and sets it back to 0.
                                        QRCodePage.state = 1;
                                        qrCodePage = new QRCodePage(v);
                                    }

                                    @Override
                                    public void onResume(View v) {

                                    }
                                })).addToBackStack(null).commit();
                    }
                });


            }

            @Override
            public void onResume(View v) {
                // Returning from the QR page finds state 1, rotates home_layout around Y from 270
                // to 360 degrees in 200 ms, and resets the state so the spin does not repeat.
                if (QRCodePage.state == 1) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(v.findViewById(R.id.home_layout), View.ROTATION_Y, 270.0f, 360.0f);
                    animation.setDuration(200);
                    animation.start();
                    QRCodePage.state = 0;

                }
            }

        })).commit();


    }

    /**
     * The SettingsPage controller is created when the fragment view is built, so settingsPage
     * stays null until then, and pressButton's unsaved-edit check skips it in the meantime.
     */
    private void showSettingsPage(){
        MainActivity.level_page = LevelPage.Settings;
        MainActivity.this.getFragmentManager().beginTransaction().
                replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_settings, new CustomFragment.onCreateFragmentDelegate() {
                    @Override
                    public void run(View v) {
                        settingsPage = new SettingsPage(v);
                    }

                    @Override
                    public void onResume(View v) {

                    }
                })).commit();


    }

    /**
     * Builds the automat page only when camera permission is granted; otherwise it asks for the
     * permission and leaves main_layout as it is.
     */
    private void showAutomatPage() {
        if(checkPermissionCamera()) {
            MainActivity.level_page = LevelPage.Automat;
            MainActivity.this.getFragmentManager().beginTransaction().
                    replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_automat, new CustomFragment.onCreateFragmentDelegate() {
                        @Override
                        public void run(View v) {
                            automatPage = new AutomatPage(v);
                        }

                        @Override
                        public void onResume(View v) {

                        }
                    })).commit();
        }else {
            this.requestPermissionCamera();
        }
    }

    /**
     * Plain accounts page with no preselected account, in contrast to
     * showAccountsPageFromAddAccounts.
     */
    private void showAccountsPage() {
        MainActivity.level_page = LevelPage.Accounts;
        MainActivity.this.getFragmentManager().beginTransaction().
                replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_accounts, new CustomFragment.onCreateFragmentDelegate() {
                    @Override
                    public void run(View v) {
                        accountsPage = new AccountsPage(v);
                    }

                    @Override
                    public void onResume(View v) {

                    }

                })).commit();


    }
    /**
     * Opens the accounts page for one account id, with complaint passed on to AccountsPage. With
     * the panel open, the page is built in the close animation's end callback, after search_flag
     * is true again. Otherwise it replaces the content at once.
     */
    public void showAccountsPageFromAddAccounts(final int id, final boolean complaint) {
        MainActivity.level_page = LevelPage.Accounts;
        if(!search_flag){
            MainActivity.this.showSearch(new MainActivity.animationListener() {
                @Override
                public void presAnimation() {
                    // do nothing
                }

                @Override
                public void posAnimation() {
                    MainActivity.this.getFragmentManager().beginTransaction().
                            replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_accounts, new CustomFragment.onCreateFragmentDelegate() {
                                @Override
                                public void run(View v) {
                                    accountsPage = new AccountsPage(v, id, complaint);
                                }

                                @Override
                                public void onResume(View v) {

                                }

                            })).commit();
                }

            });
        }else{


            MainActivity.this.getFragmentManager().beginTransaction().
                    replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_accounts, new CustomFragment.onCreateFragmentDelegate() {
                        @Override
                        public void run(View v) {
                            accountsPage = new AccountsPage(v, id, complaint);
                        }

                        @Override
                        public void onResume(View v) {

                        }

                    })).commit();
        }
    }

    /**
     * Opens the reservation form for a sale. With the panel open, the fragment is replaced in the
     * close animation's start callback while the content fades back in. The level set here becomes
     * Sale again in the close end callback. With the panel closed, level_page is not changed.
     */
    public void showCreateReservationPage(final SaleModel model) {
        if(!search_flag) {
        MainActivity.level_page = LevelPage.CreateReservation;
        MainActivity.this.showSearch(new MainActivity.animationListener() {
            @Override
            public void presAnimation() {
                int id = R.layout.page_create_rezervation;
                // ratio is long side divided by short side; 1024x768 gives about 1.33 and picks
                // the 1_3 layout, while 1920x1080 gives about 1.78 and keeps the default.
                if (ratio < 1.4){
                    id = R.layout.page_create_rezervation_1_3;
                }

                MainActivity.this.getFragmentManager().beginTransaction().
                        replace(R.id.main_layout, CustomFragment.CreateFragment(id, new CustomFragment.onCreateFragmentDelegate() {
                            @Override
                            public void run(View v) {
                                createReservationPage = new CreateReservationPage(v,model);
                            }

                            @Override
                            public void onResume(View v) {

                            }

                        })).commit();
            }
            @Override
            public void posAnimation() {
                // do nothing
            }

        });
        }else{
            MainActivity.this.getFragmentManager().beginTransaction().
                    replace(R.id.main_layout, CustomFragment.CreateFragment(ratio < 1.4 ? R.layout.page_create_rezervation_1_3 : R.layout.page_create_rezervation, new CustomFragment.onCreateFragmentDelegate() {
                        @Override
                        public void run(View v) {
                            createReservationPage = new CreateReservationPage(v,model);
                        }

                        @Override
                        public void onResume(View v) {

                        }
                    })).commit();

        }

    }

    /**
     * Opens the sales page focused on one id. Like pressButton when leaving Sale, it sets codePaid
     * to true. When the panel is open, the page is built only after it has closed.
     */
    public void showSaleFromCreateReservation(final int id) {
        SalesPageFragment.codePaid = true;
        MainActivity.level_page = LevelPage.Sale;
        if(!search_flag){
            MainActivity.this.showSearch(new MainActivity.animationListener() {
                @Override
                public void presAnimation() {
                    // do nothing
                }

                @Override
                public void posAnimation() {
                    MainActivity.this.getFragmentManager().beginTransaction().
                            replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_sale, new CustomFragment.onCreateFragmentDelegate() {
                                @Override
                                public void run(View v) {
                                salePage = new SalePage(v, id);
                                }

                                @Override
                                public void onResume(View v) {
                                  }

                            })).commit();
                }

            });
        }else{
                MainActivity.this.getFragmentManager().beginTransaction().
                    replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_sale, new CustomFragment.onCreateFragmentDelegate() {
                        @Override
                        public void run(View v) {
                            salePage = new SalePage(v,id);
                        }

                        @Override
                        public void onResume(View v) {

                        }
                    })).commit();
        }
    }

    /**
     * Switches from the reservation flow to the add-account page with mode 1 for AddAccountPage,
     * whereas showAddAccountPage passes 0. It clears the sale, settings and home looks by hand,
     * pops one back stack entry, and leaves the panel state as it is.
     */
    public void showAddAccountPageFromSale(final NewBranchesModel model) {
        createReservationPage = null;
        MainActivity.this.button_sale.setBackgroundColor(Color.TRANSPARENT);
        MainActivity.this.button_settings.setBackgroundColor(Color.TRANSPARENT);
        MainActivity.this.button_home.setBackgroundColor(Color.TRANSPARENT);
        ((ImageView) MainActivity.this.findViewById(R.id.main_icon_akcie)).setImageResource(R.drawable.akcie_icon);
        ((ImageView) MainActivity.this.findViewById(R.id.main_icon_settings)).setImageResource(R.drawable.settings_icon);
        ((TextView) MainActivity.this.findViewById(R.id.main_label_akcie)).setTextColor(Color.WHITE);
        MainActivity.level_page = LevelPage.AddAccount;

        MainActivity.this.getFragmentManager().popBackStack();
        MainActivity.this.getFragmentManager().beginTransaction().
                replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_add_account, new CustomFragment.onCreateFragmentDelegate() {
                    @Override
                    public void run(View v) {
                        addAccountPage = new AddAccountPage(v,model,1);
                    }

                    @Override
                    public void onResume(View v) {

                    }
                })).commit();


    }

    /**
     * Always calls showSearch, which toggles, so it is meant to run while the panel is open. The
     * fragment is replaced as the close animation starts, and the level AddAccount set here
     * becomes Accounts once the animation ends.
     */
    public void  showAddAccountPage(final NewBranchesModel model){
            MainActivity.level_page = LevelPage.AddAccount;
            MainActivity.this.showSearch(new MainActivity.animationListener() {
                @Override
                public void presAnimation() {
                    MainActivity.this.getFragmentManager().beginTransaction().
                            replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_add_account, new CustomFragment.onCreateFragmentDelegate() {
                                @Override
                                public void run(View v) {
                                    addAccountPage = new AddAccountPage(v,model,0);
                                }

                                @Override
                                public void onResume(View v) {

                                }

                            })).commit();
                }
                @Override
                public void posAnimation() {
                    // do nothing
                }

            });

    }



    /**
     * Plain sales page with no preselected sale.
     */
    private void showSalePage(){
        MainActivity.level_page = LevelPage.Sale;
        MainActivity.this.getFragmentManager().beginTransaction().
                replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_sale, new CustomFragment.onCreateFragmentDelegate() {
                    @Override
                    public void run(View v) {
                        salePage = new SalePage(v);
                    }

                    @Override
                    public void onResume(View v) {

                    }
                })).commit();


    }

    /**
     * presAnimation runs from the AnimatorSet start callback and posAnimation from its end
     * callback; showSearch skips both when the listener is null.
     */
    interface animationListener{
        public void presAnimation();
        public void posAnimation();
    }

    /**
     * Toggles the panel with no callbacks.
     */
    private void showSearch(){
        MainActivity.this.showSearch(null);
    }

    // Toggles the search panel: slides the header down and fades the main layout out, or the reverse.
    private void showSearch(final animationListener search_listener){

        // Opening branch, sized from the long screen side. For 1920 pixels, the list height
        // becomes 0.61 * 1920 = 1171.2, the header slides to Y = 0.7 * 1920 = 1344,
        // search_list_layout scales in Y to 1171.2, and main_layout fades from 1 to 0.
        if(search_flag){

                        MainActivity.this.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
                        MainActivity.this.findViewById(R.id.search_list_layout).setVisibility(View.VISIBLE);
                        float  proc= 0.61F;
                        float width;
                        // Whichever display side is larger is used, so both orientations give the
                        // same numbers.
                        if(getResources().getDisplayMetrics().heightPixels < MainActivity.this.getResources().getDisplayMetrics().widthPixels)
                            width = MainActivity.this.getResources().getDisplayMetrics().widthPixels;
                        else
                            width = MainActivity.this.getResources().getDisplayMetrics().heightPixels;

                        float height = proc * width;
                        float offset = (float) (0.7 * (double) width);
                        ViewGroup.LayoutParams layoutParams = MainActivity.this.findViewById(R.id.search_list).getLayoutParams();
                        layoutParams.height = (int)height;
                        MainActivity.this.findViewById(R.id.search_list).setLayoutParams(layoutParams);

                        // No start value is given, so the scale animates from its current value to
                        // the target.
                        ObjectAnimator anim1 = ObjectAnimator.ofFloat(MainActivity.this.findViewById(R.id.search_list_layout), View.SCALE_Y,height);
                                                           anim1.setDuration(500);

                        ObjectAnimator anim5 = ObjectAnimator.ofFloat(MainActivity.this.findViewById(R.id.main_layout), View.ALPHA,1F,0F);
                        anim5.setDuration(500);


                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(MainActivity.this.header,View.Y,offset);
                        anim2.setDuration(500);


                       
                           
                                AnimatorSet animSetXY = new AnimatorSet();
                                // All three animators run together for 500 ms under one
                                // accelerate-decelerate curve, and the listener below is attached
                                // to the set as a whole.
                                animSetXY.play(anim1).with(anim2).with(anim5);
                                animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
                                animSetXY.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                    // The flag is raised as soon as the set starts, which blocks
                                    // pressButton and the back key until the end callback clears
                                    // it.
                                    MainActivity.this.run_animation= true;
                                    MainActivity.this.header.setButtonIcon(R.drawable.minus_button);
                                      if(search_listener !=null)
                                     search_listener.presAnimation();


                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                    MainActivity.this.run_animation = false;
                                    // search_flag becomes false only here, so the posAnimation
                                    // callback already sees the panel as open.
                                    MainActivity.search_flag= false;
                                    MainActivity.this.findViewById(R.id.search_list).setVisibility(View.VISIBLE);
                                    MainActivity.this.header.setShowLine(true);
                                     if(search_listener !=null)
                                      search_listener.posAnimation();

                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        animSetXY.start(); 

                 


        }else {

                        // Closing branch: clears the query and page index first, so a later fetch
                        // starts from page zero with an empty search.
                        TextView search_input = findViewById(R.id.search_input);
                        search_input.setText("");
                        MainActivity.this.numOfPage = 0;
                        float proc = (float) (getResources().getDisplayMetrics().heightPixels < MainActivity.this.getResources().getDisplayMetrics().widthPixels ? MainActivity.this.getResources().getDisplayMetrics().widthPixels : MainActivity.this.getResources().getDisplayMetrics().heightPixels );
                        // Inverse of the opening scale: for a long side of 1920 the target is 1 /
                        // 1171.2, about 0.000854.
                        ObjectAnimator anim1 = ObjectAnimator.ofFloat(MainActivity.this.findViewById(R.id.search_list_layout), View.SCALE_Y, 1F/(float)(proc*0.61));
                        anim1.setDuration(500);
                        ObjectAnimator anim2 = ObjectAnimator.ofFloat(MainActivity.this.header,View.Y,0);
                        anim2.setDuration(500);

                        ObjectAnimator anim5 = ObjectAnimator.ofFloat(MainActivity.this.findViewById(R.id.main_layout), View.ALPHA,0F,1F);
                        anim5.setDuration(500);
                        AnimatorSet animSetXY = new AnimatorSet();
                        animSetXY.play(anim1).with(anim2).with(anim5);
                        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
                        animSetXY.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                MainActivity.this.run_animation = true;
                                MainActivity.this.findViewById(R.id.search_list).setVisibility(View.INVISIBLE);
                                MainActivity.this.header.setButtonIcon(R.drawable.add_button);
                                MainActivity.this.header.setShowLine(false);
                                     if(search_listener !=null)
                                  search_listener.presAnimation();
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                MainActivity.this.run_animation = false;
                                MainActivity.search_flag= true;
                                MainActivity.this.findViewById(R.id.search_layout).setVisibility(View.INVISIBLE);
                                MainActivity.this.findViewById(R.id.search_list).setVisibility(View.INVISIBLE);
                                // An add-account or reservation page reached from the panel falls
                                // back to its parent level once the panel is closed.
                                if (level_page == LevelPage.AddAccount)
                                    level_page = LevelPage.Accounts;
                                if (level_page == LevelPage.CreateReservation)
                                    level_page = LevelPage.Sale;
                                // Clears the pagination flag and gives the list an empty
                                // SalesAdapter, so scrolling cannot fetch and the next opening
                                // starts with an empty list.
                                loadingMore = false;
                                SalesAdapter salesAdapter = new SalesAdapter(MainActivity.this, new ArrayList<SaleModel>());
                                ((ListView)findViewById(R.id.search_list)).setAdapter(salesAdapter);
                                if(search_listener !=null)
                                     search_listener.posAnimation();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        animSetXY.start();
                  
        }


    }
    /**
     * After the base teardown it sets result code 1 with returnValue 2 in the result intent and
     * calls finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("returnValue",2);
        setResult(1,returnIntent);
        finish();
    }

    /**
     * Fetches one page of sales for the current position and query. It sends lat and lon as
     * strings, actual_location, the page index as offset and the search text. Page zero replaces
     * the list adapter; later pages are appended when the list still holds a SalesAdapter.
     */
    private void getListOfSales(){
        // Cleared before the request, so scroll events cannot start another fetch until a full
        // page has come back.
        this.loadingMore = false;

        RequestParams params = new RequestParams();
        params.put("lat",String.valueOf(LocationManagerService.getLatitude(true)));
        params.put("lon",String.valueOf(LocationManagerService.getLongitude(true)));
        params.put("actual_location",LocationManagerService.getActual());
        params.put("offset",this.numOfPage);
        params.put("search",((TextView) findViewById(R.id.search_input)).getText().toString());
        ApiRestClient.post(activity,"getListOfSales", params, new ApiResponseHandler(activity){

            @Override
            public void requestSuccess(JSONObject jsonObject) {
                ArrayList<SaleModel> sales = new ArrayList<SaleModel>();
                SalesAdapter salesAdapter;
                try {
                    JSONArray responseArray = jsonObject.getJSONArray("sales");

                    for (int i = 0; i < responseArray.length(); i++) {
                        sales.add(SaleModel.MapSalesModel(responseArray.getJSONObject(i)));
                        // Checked on every pass of the loop: ten items set the flag ten times, and
                        // an empty array never sets it, which ends pagination.
                        if (responseArray.length() == MainActivity.this.offsetLimit)
                            MainActivity.this.loadingMore = true;
                    }
                } catch (JSONException ex) {
                    Log.e("JSON", ex.getMessage());
                }
                 if(MainActivity.this.numOfPage == 0){
                     salesAdapter = new SalesAdapter(MainActivity.this, sales);
                     ((ListView)findViewById(R.id.search_list)).setAdapter(salesAdapter);
                 }else{
                     // Appends a later page; for example, page 1 adds the second ten rows. If the
                     // list meanwhile holds a different adapter type, the response is dropped and
                     // the index goes back to zero.
                     ListAdapter adapter = ((ListView) findViewById(R.id.search_list)).getAdapter();
                     if (adapter instanceof  SalesAdapter)
                         ((SalesAdapter)adapter).addItems(sales);
                     else
                         MainActivity.this.numOfPage = 0;

                 }
            }


        });

    }

    /**
     * Same flow as getListOfSales, but it posts to getListOfBranchesWithoutAccount, reads
     * "branches" and fills an AddAccountAdapter.
     */
    private void getListOfBranchesWithoutAccount(){
        this.loadingMore = false;
        RequestParams params = new RequestParams();
        params.put("lat",String.valueOf(LocationManagerService.getLatitude(true)));
        params.put("lon",String.valueOf(LocationManagerService.getLongitude(true)));
        params.put("actual_location",LocationManagerService.getActual());
        params.put("offset",this.numOfPage);
        params.put("search",((TextView) findViewById(R.id.search_input)).getText().toString());
        ApiRestClient.post(activity,"getListOfBranchesWithoutAccount", params, new ApiResponseHandler(activity){

            @Override
            public void requestSuccess(JSONObject jsonObject) {
                ArrayList<NewBranchesModel> listOfBranches = new ArrayList<NewBranchesModel>();
                AddAccountAdapter accountAdapter;
                try {
                    JSONArray responseArray = jsonObject.getJSONArray("branches");

                    for (int i = 0; i < responseArray.length(); i++) {
                        listOfBranches.add(NewBranchesModel.NewMapBranchesModel(responseArray.getJSONObject(i)));
                    }
                    // Here the full-page check runs once after the loop; an array of exactly
                    // offsetLimit entries enables the next page.
                    if (responseArray.length() == MainActivity.this.offsetLimit)
                        MainActivity.this.loadingMore = true;
                } catch (JSONException ex) {
                    Log.e("JSON", ex.getMessage());
                }

                if(MainActivity.this.numOfPage == 0){
                    accountAdapter = new AddAccountAdapter(MainActivity.this, listOfBranches);
                    ((ListView)findViewById(R.id.search_list)).setAdapter(accountAdapter);
                }else{
                    // Rows are appended only while the list still holds an AddAccountAdapter;
                    // otherwise the page index goes back to zero and this page is dropped.
                    ListAdapter adapter = ((ListView) findViewById(R.id.search_list)).getAdapter();
                    if (adapter instanceof  AddAccountAdapter)
                        ((AddAccountAdapter)adapter).addItems(listOfBranches);
                    else
                        MainActivity.this.numOfPage = 0;

                }

            }


        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the onCreate setting each time the activity comes back to the front.
        PushBroadcastReceiver.activity = "MainActivity";
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Read by showAutomatPage before it builds the automat page.
     */
    public boolean checkPermissionCamera(){
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * The camera and location requests share this code, so their results arrive under the same
     * value.
     */
    private static final int PERMISSION_REQUEST_CODE = 111;
    /**
     * Both branches request the camera permission; when Android reports that a rationale should be
     * shown, the camera_permissions text is also shown in a dialog.
     */
    private void requestPermissionCamera(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.CAMERA)){
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE);
            showAlertDialog("",getString(R.string.camera_permissions) ,R.string.ok);
        } else  {
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE);
        }
    }
    public boolean checkPermissionLocation(){
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Requests location only when no rationale is due, that is, on a first request or after the
     * user chose not to be asked again. When a rationale is due, nothing is requested.
     */
    private void requestPermissionLocation(){
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.ACCESS_FINE_LOCATION)){
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Results for both camera and location arrive here under PERMISSION_REQUEST_CODE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
             case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                  int locationAccepted  = grantResults[0];
                 }
                break;
        }
    }
}
