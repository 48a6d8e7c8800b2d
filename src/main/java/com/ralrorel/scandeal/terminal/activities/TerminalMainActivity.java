/*
 * Runs the terminal screen: a header, a bottom row of mode buttons, and a container
 * (R.id.terminal_main) into which fragments are swapped. onCreate restores PokladnaModel and the
 * API token from saved state, wires the header and button listeners, loads the terminal fragment,
 * and asks for camera permission if it is missing. The TerminalFragment reports through a listener
 * which of the five modes are enabled and which LevelPage it is on. pressButton is the central
 * switch: it unhighlights the mode being left, stores the new level_page, highlights the new one
 * or swaps fragments for Home and Tringelt, and passes the result to the fragment. Back on Home
 * needs a second press within 3 seconds to log out.
 */
package com.ralrorel.scandeal.terminal.activities;

import android.Manifest;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.activities.Header;
import com.ralrorel.scandeal.activities.Help;
import com.ralrorel.scandeal.helpers.ActivityExtend;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.CustomFragment;
import com.ralrorel.scandeal.helpers.FacebookLoginActivity;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.helpers.LoginHelper;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.models.PokladnaModel;
import com.ralrorel.scandeal.pushnotifications.PushBroadcastReceiver;
import com.ralrorel.scandeal.terminal.adapters.TipsListAdapter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminalMainActivity extends ActivityExtend {


    /**
     * Static reference to the most recently created instance, set in onCreate; logout, exit and
     * requestPermission pass it to ApiRestClient and ActivityCompat instead of this.
     */
    protected static TerminalMainActivity activity;

    /**
     * Current mode, starting at Home; pressButton, onBackPressed and onKeyDown read it, and the
     * fragment callbacks in showTerminal and showTipsList overwrite it directly.
     */
    protected LevelPage level_page = LevelPage.Home;
    /**
     * Stays null until showTerminal's fragment callback wraps the created view; each new terminal
     * fragment replaces it.
     */
    private TerminalFragment terminal = null;

    /**
     * Volatile because the Timer thread in exit clears it while the main thread reads and sets it.
     */
    private volatile boolean enableExit = false;

    private View btnAddCredits;
    private View btnCashBack;
    private View btnCerpat;
    private View btnStorno;
    private View btnSale;
    private View btnBanners;
    /**
     * Per-mode enable flags by index: 0 Storno, 1 Sale, 2 Bonus (cash back button), 3 Crepat
     * (cerpat button), 4 AddCredits. All are false until onVerify replaces the array, so every
     * mode button starts hidden and every guarded press is rejected.
     */
    private boolean[] buttons = new boolean[5];

    private Header header;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // Marks this screen as the current one for the push receiver; onResume sets it again on
        // every return.
        PushBroadcastReceiver.activity = "TerminalMainActivity";
        // Restored before the header is built because header.setStrings below reads
        // PokladnaModel.getEmail.
        PokladnaModel.restorePokladnaModel(savedInstanceState);
        ApiRestClient.restoreToken(savedInstanceState);



        activity = this;
        setContentView(R.layout.activity_terminal_main);





        header = findViewById(R.id.terminal_header);
        header.setMode(2);

        // The account area asks for confirmation first; "yes" logs out, "no" only closes the
        // dialog.
        header.setOnClickListenerAccountHeader(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            }
        });

        header.setStrings("",PokladnaModel.getEmail());

        header.setOnClickListenerInfotButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TerminalMainActivity.this, Help.class);
                // Same Help type as the first-run screen opened in onNewIntent.
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        });

        btnAddCredits = findViewById(R.id.terminal_main_btn_add_credits);
        btnCashBack = findViewById(R.id.terminal_main_btn_cash_back);
        btnCerpat = findViewById(R.id.terminal_main_btn_cerpat);
        btnStorno = findViewById(R.id.terminal_main_btn_storno);
        btnSale = findViewById(R.id.terminal_main_btn_sale);
        btnBanners = findViewById(R.id.terminal_main_btn_banners);


        btnBanners.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(TerminalMainActivity.this, BannersSelect.class);
                startActivity(intent);
            }
        });

        btnAddCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressButton(LevelPage.AddCredits);
            }
        });

        btnCashBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressButton(LevelPage.Bonus);
            }
        });

        btnSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressButton(LevelPage.Sale);
            }
        });

        btnCerpat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressButton(LevelPage.Crepat);
            }
        });

        btnStorno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressButton(LevelPage.Storno);
            }
        });


        // The left header button has two roles: in tips mode (favourite icon, set by
        // setHeaderButton(false) when tipping is allowed) it opens the Tringelt list, otherwise it
        // acts as back, which returns to Home.
        header.setOnClickListenerLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (header.isTips())
                    pressButton(LevelPage.Tringelt);
                else
                    onBackPressed();
            }
        });



        // Starts in the Home header state before any fragment exists.
        setHeaderButton(false);

        super.onCreate(savedInstanceState);
        // Handles the launch intent the same way as a later one, so the first_run Help screen also
        // opens on a fresh start, but not again when the activity is recreated.
        if (savedInstanceState == null)
            onNewIntent(getIntent());

        // buttons is still all false here, so this hides all five mode buttons until the fragment
        // reports through onVerify.
        setupButtons();

        showTerminal();

        // Only the banners button depends on PokladnaModel rather than on the buttons array;
        // pressButton hides it and shows it again only on the way to Home.
        if(PokladnaModel.isBannersAllowed()){
            btnBanners.setVisibility(View.VISIBLE);
        }
        else {
            btnBanners.setVisibility(View.GONE);
        }


        //Ak pristup do kamery nie je povoleny, tak si povolenie vyziadaj
        if(!checkPermission()){
            requestPermission();
        }


    }
    /**
     * false means the Home state: if tipping is allowed, the left button shows the favourite icon
     * in tips mode; otherwise it is hidden. true always shows the back arrow with tips mode off.
     * Example: active=false with tipping not allowed passes false to showLeftButton, so the button
     * disappears.
     */
    private void setHeaderButton(boolean active){

        if(!active) {

            if(PokladnaModel.isTringeltAllowed()) {
                header.setLeftIcon(R.drawable.ic_action_favorite);
                header.showTips( true);
                header.showLeftButton(true);
            } else {
                header.setLeftIcon(R.drawable.arrow1);
                header.showLeftButton(active);
                header.showTips(false);
            }
        } else {
            header.setLeftIcon(R.drawable.arrow1);
            header.showLeftButton(active);
            header.showTips( false);
        }
    }

    /**
     * Replaces the container with the terminal layout and adds the transaction to the back stack.
     * When the view is created, the callback resets level_page to Home and builds a fresh
     * TerminalFragment around it with the shared listener, so terminal always tracks the latest
     * terminal view. It then reapplies the current flags.
     */
    private void showTerminal(){
        getFragmentManager().beginTransaction().replace(R.id.terminal_main,
                CustomFragment.CreateFragment(R.layout.fragment_terminal, new CustomFragment.onCreateFragmentDelegate() {
                    @Override
                    public void onResume(View view) {

                    }

                    @Override
                    public void run(View view) {
                        level_page = LevelPage.Home;
                        setHeaderButton(false);

                        terminal = new TerminalFragment(view);
                        terminal.setTerminalListener(listener);
                        setupButtons();
                    }
                })).addToBackStack(null).commit();

    }

    /**
     * The TerminalFragment's channel back to the activity: it sets enabled modes and page, toggles
     * the back arrow, and shows or hides the menu row.
     */
    private TerminalFragment.TerminalListener listener = new TerminalFragment.TerminalListener() {
        @Override
        public void onVerify(boolean[] buttons, LevelPage level_page) {
            // The fragment's array is kept by reference and becomes the source for setupButtons
            // and pressButton's guards.
            TerminalMainActivity.this.buttons = buttons;
            setupButtons();

            // pressButton can reject the page if its flag is false, leaving level_page unchanged;
            // the header check below then uses whichever page actually stuck.
            if (TerminalMainActivity.this.level_page != level_page)
                pressButton(level_page);

            if(TerminalMainActivity.this.level_page == LevelPage.Home)
                setHeaderButton(false);
            else
                setHeaderButton(true);
        }

        @Override
        public void showBack(boolean active) {
            setHeaderButton(active);
        }

        @Override
        public void showMenu(boolean visible) {
            TerminalMainActivity.this.showMenu(visible);
        }
    };

    /**
     * Shows or hides the bottom menu (R.id.terminal_nemu) and resizes the container. Its height is
     * 0, so its vertical share comes from the weight: 965 with the menu and 1085 without it.
     */
    private void showMenu(boolean visible) {
        if(visible){
            findViewById(R.id.terminal_nemu).setVisibility(View.VISIBLE);
            findViewById(R.id.terminal_main).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 965));
        } else {
            findViewById(R.id.terminal_nemu).setVisibility(View.GONE);
            findViewById(R.id.terminal_main).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1085));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        PushBroadcastReceiver.activity = "TerminalMainActivity";
    }


    /**
     * Restores the same state as onCreate and also reapplies the terminal locale, which onCreate
     * does not do.
     */
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        PokladnaModel.restorePokladnaModel(inState);
        ApiRestClient.restoreToken(inState);
        LocaleManager.setTerminalLocale();


    }

    /**
     * Saves the model and token so onCreate and onRestoreInstanceState can rebuild them after the
     * activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PokladnaModel.savePokladnaModel(outState);
        ApiRestClient.saveToken(outState);
    }

    /**
     * Opens Help only when the first_run extra is true; Bundle.getBoolean returns false when the
     * key is absent.
     */
    @Override
    public void onNewIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                boolean firstInstall = extras.getBoolean("first_run");
                if (firstInstall) {
                    Intent intent1 = new Intent(TerminalMainActivity.this, Help.class);
                    intent1.putExtra("type", 0);
                    startActivity(intent1);
                }
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Cancels pending API requests tied to this activity, logs out of Facebook, then hands off to
     * LoginHelper with false; exit passes true instead.
     */
    private void logout() {
        ApiRestClient.cancelRequests(activity);
        FacebookLoginActivity.callFacebookLogout();
        LoginHelper.getInstance(this, false).performLogout(false);
    }


    /**
     * Outside Home, back returns to Home. On Home it does nothing here, because onKeyDown routes
     * back on Home to exit instead.
     */
    @Override
    public void onBackPressed() {

            if(level_page != LevelPage.Home)
                pressButton(LevelPage.Home);

    }

    /**
     * Hides all five mode buttons first and then shows only the flagged ones, so a flag turned
     * false also hides its button. Any exception is swallowed, leaving the visibility as far as it
     * got.
     */
    private void setupButtons(){
        try {
            findViewById(R.id.terminal_main_btn_storno).setVisibility(View.GONE);
            findViewById(R.id.terminal_main_btn_sale).setVisibility(View.GONE);
            findViewById(R.id.terminal_main_btn_cash_back).setVisibility(View.GONE);
            findViewById(R.id.terminal_main_btn_cerpat).setVisibility(View.GONE);
            findViewById(R.id.terminal_main_btn_add_credits).setVisibility(View.GONE);

            if (buttons[0])
                findViewById(R.id.terminal_main_btn_storno).setVisibility(View.VISIBLE);
            if (buttons[1])
                findViewById(R.id.terminal_main_btn_sale).setVisibility(View.VISIBLE);
            if (buttons[2])
                findViewById(R.id.terminal_main_btn_cash_back).setVisibility(View.VISIBLE);
            if (buttons[3])
                findViewById(R.id.terminal_main_btn_cerpat).setVisibility(View.VISIBLE);
            if (buttons[4])
                findViewById(R.id.terminal_main_btn_add_credits).setVisibility(View.VISIBLE);
        } catch (Throwable ignored){}
    }

    /**
     * Switches to a new mode. Example: on Storno, pressing Sale with buttons[1] true resets the
     * Storno icon and turns its text white, sets level_page to Sale, shows the active Sale icon
     * with text in R.color.zlta, and calls terminal.setView(Sale). With buttons[1] false it
     * returns early and level_page stays Storno.
     */
    public void pressButton(LevelPage new_level_page){

        // These run before the guard, so even a rejected press resets the header and hides the
        // banners button.
        setHeaderButton(false);
        btnBanners.setVisibility(View.GONE);

        // Home and Tringelt have no flag and always pass this guard.
        switch (new_level_page) {
            case Storno:
                if (!buttons[0]) return;
                break;
            case Sale:
                if (!buttons[1]) return;
                break;
            case Bonus:
                if (!buttons[2]) return;
                break;
            case Crepat:
                if (!buttons[3]) return;
                break;
            case AddCredits:
                if (!buttons[4]) return;
                break;
        }
        // Reverts the highlight, or the fragment stack, of the page being left.
        switch (level_page) {
            case Storno:
                ((ImageView) findViewById(R.id.terminal_main_btn_storno_icon)).setImageResource(R.drawable.ic_menu_storno);
                ((TextView) findViewById(R.id.terminal_main_btn_storno_text)).setTextColor(Color.WHITE);

                break;
            case Sale:
                ((ImageView) findViewById(R.id.terminal_main_btn_sale_icon)).setImageResource(R.drawable.akcie_icon);
                ((TextView) findViewById(R.id.terminal_main_btn_sale_text)).setTextColor(Color.WHITE);
                break;
            case Bonus:
                ((ImageView) findViewById(R.id.terminal_main_btn_cash_back_icon)).setImageResource(R.drawable.srd);
                ((TextView) findViewById(R.id.terminal_main_btn_cash_back_text)).setTextColor(Color.WHITE);
                break;
            case Crepat:
                ((ImageView) findViewById(R.id.terminal_main_btn_cerpat_icon)).setImageResource(R.drawable.srd_minus);
                ((TextView) findViewById(R.id.terminal_main_btn_cerpat_text)).setTextColor(Color.WHITE);
                break;
            case AddCredits:
                ((ImageView) findViewById(R.id.terminal_main_btn_add_credits_icon)).setImageResource(R.drawable.basket);
                ((TextView) findViewById(R.id.terminal_main_btn_add_credits_text)).setTextColor(Color.WHITE);
                break;
            // Leaving Tringelt clears the back stack and shows the menu again, which showTipsList
            // hid. popBackStack is asynchronous, so the count stays fixed during the loop and one
            // pop is queued per entry.
            case Tringelt:
                try {
                    FragmentManager fm = getFragmentManager();
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        fm.popBackStack();
                    }
                    showMenu(true);
                } catch (Throwable ignored){}
                break;
            case Home:
                break;

        }

        // The new page is stored only after the guard has passed and the old page has been
        // reverted.
        level_page = new_level_page;


        switch (level_page) {
            case Storno:
                ((ImageView) findViewById(R.id.terminal_main_btn_storno_icon)).setImageResource(R.drawable.ic_menu_storno_active);
                ((TextView) findViewById(R.id.terminal_main_btn_storno_text)).setTextColor(getResources().getColor(R.color.zlta));
                break;
            case Sale:
                ((ImageView) findViewById(R.id.terminal_main_btn_sale_icon)).setImageResource(R.drawable.akcie_icon_active);
                ((TextView) findViewById(R.id.terminal_main_btn_sale_text)).setTextColor(getResources().getColor(R.color.zlta));
                break;
            case Bonus:
                ((ImageView) findViewById(R.id.terminal_main_btn_cash_back_icon)).setImageResource(R.drawable.srd_active);
                ((TextView) findViewById(R.id.terminal_main_btn_cash_back_text)).setTextColor(getResources().getColor(R.color.zlta));
                break;
            case Crepat:
                ((ImageView) findViewById(R.id.terminal_main_btn_cerpat_icon)).setImageResource(R.drawable.srd_minus_active);
                ((TextView) findViewById(R.id.terminal_main_btn_cerpat_text)).setTextColor(getResources().getColor(R.color.zlta));
                break;
            case AddCredits:
                ((ImageView) findViewById(R.id.terminal_main_btn_add_credits_icon)).setImageResource(R.drawable.basket_active);
                ((TextView) findViewById(R.id.terminal_main_btn_add_credits_text)).setTextColor(getResources().getColor(R.color.zlta));
                break;
            // On entering Tringelt, the terminal fragment gets its back step first, then the tips
            // list replaces the container; any exception from the fragment is ignored.
            case Tringelt:
                try {
                    terminal.onPressBack();
                } catch (Throwable ignored){}
                showTipsList();
                break;
            // On entering Home, the back stack is cleared and a new terminal fragment is loaded;
            // its callback sets level_page to Home again. Banners visibility is restored from
            // PokladnaModel.
            case Home:
                setHeaderButton(false);
                try {
                    FragmentManager fragmentManager = getFragmentManager();
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                        fragmentManager.popBackStack();
                    }
                    showTerminal();
                } catch (Throwable ignored){}
                if(PokladnaModel.isBannersAllowed()){
                    btnBanners.setVisibility(View.VISIBLE);
                }
                else {
                    btnBanners.setVisibility(View.GONE);
                }
                break;

        }
        // Runs for every accepted press, Home and Tringelt included.
        terminal.setView(level_page);
    }

    /**
     * Double-press exit. The first call sets enableExit, shows a toast and schedules a reset after
     * 3000 ms, both on a Timer thread and on the main Handler. A second call inside that window
     * cancels requests and logs out with true. Example: presses at 0 s and 2 s log out; presses at
     * 0 s and 4 s only show the toast again.
     */
    private void exit() {
        if(enableExit){
            ApiRestClient.cancelRequests(activity);
            LoginHelper.getInstance(this, false).performLogout(true);
        } else {
            enableExit = true;

            final Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    enableExit = false;
                    // The Timer cancels itself after its one task so its thread ends.
                    t.cancel();
                }
            }, 3000);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enableExit = false;
                }
            }, 3000);

            Toast.makeText(this, getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Back on Home goes to exit and is consumed; on any other page it goes to onBackPressed and
     * returns false, reporting the key as not consumed. Other keys fall through to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            switch (level_page) {
                case Home:
                    exit();
                    return true;
                default:
                    onBackPressed();
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the container with the tips list. Once its view exists, the callback marks the page
     * as Tringelt, shows the back arrow, hides the menu, and posts "tringeltList" with empty
     * params. On success it fills today's total from "amount_today" and the list from the "data"
     * array. A JSON error is only logged, leaving the view unfilled.
     */
    private void showTipsList() {
        getFragmentManager().beginTransaction().replace(R.id.terminal_main,
                CustomFragment.CreateFragment(R.layout.fragment_tringelt_list, new CustomFragment.onCreateFragmentDelegate() {
                    @Override
                    public void onResume(View view) {

                    }

                    @Override
                    public void run(final View view) {
                        level_page = LevelPage.Tringelt;
                        setHeaderButton(true);
                        showMenu(false);

                        RequestParams params = new RequestParams();

                        ApiRestClient.post(TerminalMainActivity.this, "tringeltList", params, new ApiResponseHandler(TerminalMainActivity.this) {
                            @Override
                            public void requestSuccess(JSONObject json) {
                                try {
                                    TextView amount = view.findViewById(R.id.terminal_tringelt_amountToday);
                                    amount.setText(json.getString("amount_today"));

                                    JSONArray data = json.getJSONArray("data");
                                    TipsListAdapter adapter = new TipsListAdapter(TerminalMainActivity.this, data);
                                    ListView tipslist = view.findViewById(R.id.terminal_tringeltList);
                                    tipslist.setAdapter(adapter);

                                } catch (JSONException e) {
                                    Log.e("JSON", e.getMessage());
                                }

                            }

                        });
                    }

                })).addToBackStack(null).commit();

    }
    /**
     * Matches the camera request to its result in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    // kontrola povolenia kamery
    public boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    // vyziadaj pristup ku kamere
    private void requestPermission() {

        // When Android says a rationale should be shown, the request is made and the explanation
        // dialog is shown as well; otherwise only the request is made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CAMERA)){
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE);

            showAlertDialog("", getString(R.string.camera_permissions), R.string.ok);
        } else {
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CAMERA},PERMISSION_REQUEST_CODE);
        }
    }

    // ziskaj vysledok, ak uzivatel zakaze alebo povoli appke pristup ku kamere
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denied and shows the same explanation dialog.
                boolean cameraAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!cameraAccepted) {
                    showAlertDialog("", getString(R.string.camera_permissions), R.string.ok);
                }
                break;
        }
    }

}
