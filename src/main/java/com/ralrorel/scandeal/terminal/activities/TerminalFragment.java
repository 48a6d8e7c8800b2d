/*
 * Runs a QR-scanning terminal screen inside an existing view. The record button opens a camera
 * scanner. A scanned code is posted to the server for verification, and the reply sets the
 * message, the page titles, the actions the host may offer and the page to open by default. The
 * host then calls setView with a page, which shows that page's widgets and attaches the matching
 * confirm handler. Each confirm handler posts the stored qr, plus the typed amount on three pages,
 * and on success onPressBack resets the screen to home. The qr field is shared by verification and
 * every confirm handler, and setTerminalListener must be called before scanning or going back,
 * because both paths call the listener.
 */
package com.ralrorel.scandeal.terminal.activities;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.Helper;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.QRReader;
import com.ralrorel.scandeal.helpers.RequestParams;

import org.json.JSONObject;

public class TerminalFragment {
    /**
     * Root view passed to the constructor; every widget is looked up beneath it.
     */
    private final View view;
    /**
     * Camera overlay container, hidden at construction and made visible only while scanning.
     */
    private final View include;
    /**
     * Created on the first scan and kept afterwards; later scans restart its preview instead of
     * building a new one.
     */
    private QRReader camera = null;
    /**
     * Current torch state for the flash toggle; it only changes while the back camera is in use.
     */
    private boolean flash = false;

    private Button record;
    private Button confirm;
    private TextView message;
    private TextView title;
    private EditText input;
    private TerminalListener listener;

    /**
     * Titles for the five action pages, filled from the btn object of a verifyQr reply; each is
     * overwritten only when its key is present, so a key missing from a later reply keeps the
     * earlier title, and all are empty before the first reply.
     */
    private String title_storno = "";
    private String title_sale = "";
    private String title_bonus = "";
    private String title_draw = "";
    private String title_subscribe = "";

    /**
     * Padding read from the layout once; it is reapplied after every confirm background change
     * because setBackgroundResource replaces the view's padding with the drawable's own.
     */
    private final int paddingBottom;
    private final int paddingTop;

    public TerminalFragment(View view){
        this.view = view;
        include = view.findViewById(R.id.terminal_include);
        include.setVisibility(View.GONE);
        // Does nothing on the front camera; otherwise flips flash, switches the torch to match and
        // swaps the button icon.
        include.findViewById(R.id.camera_flash_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(camera.isBackCam()){
                    if(flash){
                        flash = false;
                        camera.enableFlash(false);
                        ((ImageView)view).setImageResource(R.drawable.flash);
                    }else {
                        flash = true;
                        camera.enableFlash(true);
                        ((ImageView)view).setImageResource(R.drawable.flash_active);
                    }
                }
            }
        });
        record = view.findViewById(R.id.terminal_btn_record);
        confirm = view.findViewById(R.id.terminal_btn_confirm);
        message = view.findViewById(R.id.terminal_message);
        title = view.findViewById(R.id.terminal_title);
        input = view.findViewById(R.id.terminal_input);
        // Opens the scanner only when the activity's checkPermission returns true, otherwise shows
        // the camera-permission alert.
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 if(TerminalMainActivity.activity.checkPermission())
                    showScanner(true);
                 else
                    TerminalMainActivity.activity.showAlertDialog("", Helper.getString(R.string.camera_permissions),R.string.ok);

            }
        });


        paddingBottom = confirm.getPaddingBottom();
        paddingTop = confirm.getPaddingTop();
        // Before each text change the confirm button goes back to the pokladna style with teal
        // text, replacing the white-text style that setView gives amount pages; clearing the input
        // with setText("") also fires this.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                confirm.setBackgroundResource(R.drawable.scandeal_button_pokladna);
                confirm.setTextColor(0xFF016361);
                confirm.setPadding(0,paddingTop,0,paddingBottom);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Returns to the home state: scanner hidden, only record visible, texts cleared, confirm
     * detached and restyled, qr emptied; reached after each successful confirm and from setView
     * for pages without an action.
     */
    public void onPressBack(){
        showScanner(false);
        record.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.GONE);
        input.setVisibility(View.GONE);
        title.setText("");
        message.setText("");
        // A fresh boolean[6] is all false, so the host is told to offer no action and to show
        // Home.
        listener.onVerify(new boolean[6],LevelPage.Home);
        confirm.setOnClickListener(null);
        confirm.setBackgroundResource(R.drawable.scandeal_button_pokladna);
        confirm.setTextColor(0xFF016361);
        confirm.setPadding(0,paddingTop,0,paddingBottom);
        // Emptying qr limits a scanned code to one scan-and-confirm cycle.
        qr = "";
    }

    private void showScanner(boolean show){
        if(show) {
            // Marks the activity as being on the QRCode level before the overlay appears.
            TerminalMainActivity.activity.level_page = LevelPage.QRCode;
            // First call creates the reader, registers its start and scan listeners and puts it
            // into camera_preview with a fragment transaction; later calls only restart the
            // preview.
            if(camera == null) {
                camera = new QRReader();
                camera.setOnStartLister(new QRReader.onStartLister() {
                    @Override
                    public void onStart() {
                        // On a front camera the flash button layout is hidden, matching the toggle
                        // that ignores clicks there.
                        if (!camera.isBackCam())
                            include.findViewById(R.id.camera_btn_layout).setVisibility(View.INVISIBLE);
                    }
                });
                TerminalMainActivity.activity.getFragmentManager().beginTransaction()
                        .replace(R.id.camera_preview, camera)
                        .commit();

                camera.setScenerLister(new QRReader.ScenerLister() {
                    @Override
                    public void scanResult(String text) {
                        // qr must be set before verifyQr(), because the request reads this field
                        // rather than a parameter.
                        qr = text;
                        verifyQr();

                        // The scanner closes right after verification is requested, so the
                        // terminal layout is on screen when the reply fills in the message.
                        showScanner(false);
                    }
                });
            }else{
                camera.startCameraPreview();
            }

            // Overlay and terminal layout are swapped, and the host hides its menu and shows its
            // back control while scanning; the else branch reverses all four.
            view.findViewById(R.id.terminal_include).setVisibility(View.VISIBLE);
            view.findViewById(R.id.terminal_layout).setVisibility(View.GONE);
            listener.showMenu(false);
            listener.showBack(true);
        }else{
            view.findViewById(R.id.terminal_include).setVisibility(View.GONE);
            view.findViewById(R.id.terminal_layout).setVisibility(View.VISIBLE);
            listener.showMenu(true);
            listener.showBack(false);
            // Only the preview stops; the reader stays in its container, which is why the next
            // show just calls startCameraPreview.
            camera.stopCameraPreview();
        }
    }

    /**
     * Sends the current qr to verifyQr and turns the reply into a message, titles, action flags
     * and a default page for the host.
     */
    private void verifyQr(){
        RequestParams params = new RequestParams();
        params.put("qr",qr);
        ApiRestClient.post(TerminalMainActivity.activity, "verifyQr", params, new ApiResponseHandler(TerminalMainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject res) {
                try {
                    LevelPage def_page = LevelPage.Home;
                    // Indices 0 to 4 hold storno, sale, bonus, draw and subscribe; nothing here
                    // sets index 5.
                    boolean[] btn_show = new boolean[6];

                    if(res.has("message"))
                        message.setText(res.getString("message"));
                    else
                        message.setText("");
                    // A flag is set only when its key exists and is true, so a reply without btn
                    // leaves every flag false and the default page Home.
                    if(res.has("btn")){
                        JSONObject btn = res.getJSONObject("btn");
                        if(btn.has("btn_storno") && btn.getBoolean("btn_storno"))
                            btn_show[0] = true;
                        if(btn.has("btn_sale") && btn.getBoolean("btn_sale"))
                            btn_show[1] = true;
                        if(btn.has("btn_bonus") && btn.getBoolean("btn_bonus"))
                            btn_show[2] = true;
                        if(btn.has("btn_draw") && btn.getBoolean("btn_draw"))
                            btn_show[3] = true;
                        if(btn.has("btn_subscribe") && btn.getBoolean("btn_subscribe"))
                            btn_show[4] = true;

                        if(btn.has("title_storno"))
                            title_storno = btn.getString("title_storno");
                        if(btn.has("title_sale"))
                            title_sale = btn.getString("title_sale");
                        if(btn.has("title_bonus"))
                            title_bonus = btn.getString("title_bonus");
                        if(btn.has("title_draw"))
                            title_draw = btn.getString("title_draw");
                        if(btn.has("title_subscribe"))
                            title_subscribe = btn.getString("title_subscribe");
                        // Maps btn_def to a page: 1 Storno, 2 Sale, 3 Bonus, 4 Crepat, 5
                        // AddCredits; for example btn_def 4 opens Crepat, while 0, 6 or any other
                        // number leaves Home.
                        if(btn.has("btn_def")){
                            switch (btn.getInt("btn_def")){
                                case 1:
                                    def_page = LevelPage.Storno;
                                    break;
                                case 2:
                                    def_page = LevelPage.Sale;
                                    break;
                                case 3:
                                    def_page = LevelPage.Bonus;
                                    break;
                                case 4:
                                    def_page = LevelPage.Crepat;
                                    break;
                                case 5:
                                    def_page = LevelPage.AddCredits;
                                    break;
                            }
                        }
                    }

                    // Message and titles are stored before this call, so a setView made by the
                    // listener already sees the new titles.
                    listener.onVerify(btn_show,def_page);

                } catch (Throwable throwable) {

                }
            }
        });
    }



    public void setTerminalListener(TerminalListener terminalListener){
        listener = terminalListener;
    }

    /**
     * Two passes over the page: the first sets visibility and button style, the second sets the
     * title and attaches the confirm handler; any page without an action goes back home through
     * onPressBack.
     */
    public void setView(LevelPage page){
        try {
            switch (page){
                case Storno :
                // Storno and Sale need no amount, so the input stays hidden and the confirm button
                // keeps its current style.
                case Sale :
                    confirm.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    input.setVisibility(View.GONE);
                    message.setVisibility(View.VISIBLE);
                    record.setVisibility(View.GONE);
                    break;
                case Bonus :
                case Crepat :
                // Amount pages show the input and switch confirm to the normal drawable with white
                // text until typing restyles it.
                case AddCredits :
                    confirm.setVisibility(View.VISIBLE);
                    title.setVisibility(View.VISIBLE);
                    input.setVisibility(View.VISIBLE);
                    message.setVisibility(View.VISIBLE);
                    record.setVisibility(View.GONE);
                    confirm.setBackgroundResource(R.drawable.scandeal_button_normal);
                    confirm.setTextColor(Color.WHITE);
                    confirm.setPadding(0,paddingTop,0,paddingBottom);
                    break;
                default:
                    onPressBack();
                    break;
            }

            switch (page){
                case Storno :
                    title.setText(title_storno);
                    confirm.setOnClickListener(confirmStorno);
                    break;
                case Sale :
                    title.setText(title_sale);
                    confirm.setOnClickListener(confirmSale);
                    break;
                case Bonus :
                    title.setText(title_bonus);
                    confirm.setOnClickListener(confirmBonus);
                    break;
                case Crepat :
                    // Crepat uses the draw title and AddCredits the subscribe title, following the
                    // key names in the verifyQr reply.
                    title.setText(title_draw);
                    confirm.setOnClickListener(confirmDraw);
                    break;
                case AddCredits :
                    title.setText(title_subscribe);
                    confirm.setOnClickListener(confirmSubscribe);
                    break;
                default:
                    onPressBack();
                    break;
            }
        }catch (Throwable th){

        }
    }

    /**
     * Code from the latest scan; written in scanResult, read by verifyQr and every confirm
     * handler, cleared by onPressBack.
     */
    private String qr = "";
    /**
     * Posts the scanned code to performStorno; on success the screen returns home.
     */
    View.OnClickListener confirmStorno = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            RequestParams params = new RequestParams();
            params.put("qr", qr);
            ApiRestClient.post(TerminalMainActivity.activity, "performStorno", params, new ApiResponseHandler(TerminalMainActivity.activity) {
                @Override
                public void requestSuccess(JSONObject res) {
                    // Each confirm handler calls the base handler first and then returns home.
                    // verifyQr does not call the base handler.
                    super.requestSuccess(res);
                    onPressBack();
                }
            });
        }
    };
    /**
     * Posts the scanned code to verifySaleQr; on success the screen returns home.
     */
    View.OnClickListener confirmSale = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            RequestParams params = new RequestParams();
            params.put("qr", qr);
            ApiRestClient.post(TerminalMainActivity.activity, "verifySaleQr", params, new ApiResponseHandler(TerminalMainActivity.activity) {
                @Override
                public void requestSuccess(JSONObject res) {
                    super.requestSuccess(res);
                    onPressBack();
                }
            });
        }
    };
    /**
     * Posts the code and the input text, sent unparsed as price, to cashback; on success the input
     * is cleared before going home.
     */
    View.OnClickListener confirmBonus = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            RequestParams params = new RequestParams();
            params.put("qr", qr);
            params.put("price",input.getText().toString());
            ApiRestClient.post(TerminalMainActivity.activity, "cashback", params, new ApiResponseHandler(TerminalMainActivity.activity) {
                @Override
                public void requestSuccess(JSONObject res) {
                    super.requestSuccess(res);
                    input.setText("");
                    onPressBack();
                }
            });
        }
    };
    /**
     * Posts the code and the input text as price to payWithQr, then clears the input and returns
     * home on success.
     */
    View.OnClickListener confirmDraw = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            RequestParams params = new RequestParams();
            params.put("qr", qr);
            params.put("price",input.getText().toString());
            ApiRestClient.post(TerminalMainActivity.activity, "payWithQr", params, new ApiResponseHandler(TerminalMainActivity.activity) {
                @Override
                public void requestSuccess(JSONObject res) {
                    super.requestSuccess(res);
                    input.setText("");
                    onPressBack();
                }
            });
        }
    };
    /**
     * Posts the input text as price and the scanned code to addCreditsToCustomer, then clears the
     * input and returns home on success.
     */
    View.OnClickListener confirmSubscribe = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            RequestParams params = new RequestParams();
            params.put("price",input.getText().toString());
            params.put("qr", qr);
            ApiRestClient.post(TerminalMainActivity.activity, "addCreditsToCustomer", params, new ApiResponseHandler(TerminalMainActivity.activity) {
                @Override
                public void requestSuccess(JSONObject res) {
                    super.requestSuccess(res);
                    input.setText("");
                    onPressBack();
                }
            });
        }
    };
    /**
     * onVerify receives the five action flags from verifyQr plus one extra slot, and the page to
     * open by default.
     */
    interface TerminalListener{
        /**
         * Also called from onPressBack with all flags false and Home, so the host receives both
         * verification results and resets through this one method.
         */
        void onVerify(boolean[] buttons,LevelPage def_page);
        /**
         * Receives false while the scanner is shown and true once it closes.
         */
        void showMenu(boolean show);
        /**
         * Always receives the opposite of showMenu: true while scanning, false otherwise.
         */
        void showBack(boolean show);
    }
}
