/*
 * Lets the user supply a code by typing it or by scanning a QR code, then verifies it. Typed codes
 * are sent by the OK button or the keyboard search action; scanned codes come from a QRReader
 * fragment shown in an included panel. verifyAutomatQr opens network URLs in a browser and posts
 * any other string to the server. A successful reply replaces the main layout with a pay page.
 * When the action is "automat", the user picks an operation and gets a QR code page for it. When
 * the action is "payforitem", the reply's code is posted to payForItem and the QR code page is
 * built from that response. A "no_account" error offers to open the add-account page. The scanner
 * is created once and reused, and level_page switches between Automat and Automat_sub_page so that
 * a back press closes the scanner.
 */
package com.ralrorel.scandeal.customer.activities;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.OperationsAdapter;
import com.ralrorel.scandeal.customer.components.CompanyImage;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.CustomFragment;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.QRReader;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.models.NewBranchesModel;
import com.ralrorel.scandeal.models.OperationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutomatPage {

    private Button mAutomatGenerate;
    private TextView mAutomatName;
    private TextView mAutomatCredits;
    private Spinner mAutomatOperations;
    /**
     * Scanner fragment, created on the first showScanner(true) and reused afterwards; it stays
     * null until then.
     */
    private QRReader camera;

    private EditText mCodeEditText;
    private View view;
    /**
     * Current torch state; only changed while the back camera is in use.
     */
    private boolean flash = false;
    private View include;

    public AutomatPage(View view){
        this.view = view;

        include = view.findViewById(R.id.automat_include);
        include.setVisibility(View.GONE);

        // This button sits in the scanner panel, which only becomes visible after
        // showScanner(true) has created camera. The flash is toggled only for the back camera, and
        // the icon is swapped to match the new state.
        include.findViewById(R.id.camera_flash_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(camera.isBackCam()){
                    if(flash){
                        flash = false;
                        camera.enableFlash(false);
                        ((ImageView)view).setImageResource(R.drawable.flash);
                    }else{
                        flash = true;
                        camera.enableFlash(true);
                        ((ImageView)view).setImageResource(R.drawable.flash_active);
                    }
                }
            }
        });

        this.view.findViewById(R.id.automat_btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanner(true);
            }
        });

        mCodeEditText = this.view.findViewById(R.id.automat_input_code);

        this.view.findViewById(R.id.automat_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // The keyboard's search action runs the same search as the OK button and returns true to
        // consume the event; any other action returns false and is handled normally.
        mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    search();
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * An empty field shows an error and sends nothing. Otherwise the keyboard is hidden and the
     * text is verified; for example, a field holding "ABC123" posts qr=ABC123.
     */
    private void search() {
        if (mCodeEditText.getText().toString().isEmpty()) {
            mCodeEditText.setError(MainActivity.activity.getString(R.string.automat_error));
        }else {
            InputMethodManager imm = (InputMethodManager)MainActivity.activity.getSystemService(MainActivity.activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mCodeEditText.getWindowToken(), 0);
            verifyAutomatQr(mCodeEditText.getText().toString());
        }
    }

    /**
     * Shows the scanner panel in place of the code layout when show is true, and reverses that
     * swap otherwise.
     */
    private void showScanner(boolean show){
        if(show) {
            // The first call creates the reader, puts it into camera_preview and installs its
            // listeners; later calls only set the level again and reuse it.
            if (camera == null) {
                camera = new QRReader();
                camera.setOnStartLister(new QRReader.onStartLister() {
                    @Override
                    public void onStart() {
                        // When the reader starts on a camera other than the back one, the button
                        // row (flash) is hidden, since the flash listener ignores that case.
                        if(!camera.isBackCam()){
                            include.findViewById(R.id.camera_btn_layout).setVisibility(View.INVISIBLE);
                        }
                    }
                });
                MainActivity.activity.getFragmentManager().beginTransaction()
                        .replace(R.id.camera_preview, camera)
                        .commit();
                MainActivity.level_page = LevelPage.Automat_sub_page;

                camera.setScenerLister(new QRReader.ScenerLister() {
                    @Override
                    public void scanResult(String str) {
                        // Each scan result is verified first, then the scanner is closed, which
                        // stops the preview and restores the Automat level.
                        verifyAutomatQr(str);
                        showScanner(false);
                    }
                });
            } else {
                MainActivity.level_page = LevelPage.Automat_sub_page;
            }
            // The preview is restarted on every show and stopped on every hide, so the camera only
            // runs while the panel is visible.
            camera.startCameraPreview();
            view.findViewById(R.id.automat_include).setVisibility(View.VISIBLE);
            view.findViewById(R.id.automat_layout).setVisibility(View.GONE);
        }else{
            MainActivity.level_page = LevelPage.Automat;
            view.findViewById(R.id.automat_include).setVisibility(View.GONE);
            view.findViewById(R.id.automat_layout).setVisibility(View.VISIBLE);
            // Hiding can happen before the scanner was ever opened (for example from
            // onBackPressed), so camera may still be null here.
            if(camera != null) camera.stopCameraPreview();
        }
    }

    /**
     * Back from the scanner sub page closes the scanner.
     */
    public void onBackPressed() {
        showScanner(false);
    }

    /**
     * Strings that URLUtil.isNetworkUrl accepts (http or https) are opened with ACTION_VIEW, and
     * any throw is swallowed. Everything else is posted as qr to verifyAutomatQr.
     */
    private void verifyAutomatQr(String qr) {
        if(URLUtil.isNetworkUrl(qr)) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(qr));
                MainActivity.activity.startActivity(browserIntent);
            } catch (Throwable e) { }
        }else{
            RequestParams rp = new RequestParams();
            rp.put("qr", qr);

            ApiRestClient.post(MainActivity.activity, "verifyAutomatQr", rp, new ApiResponseHandler(MainActivity.activity) {

                @Override
                public void requestSuccess(JSONObject response) {
                    showPayAutomat(response);
                }

                @Override
                public void requestError(final JSONObject response) {
                    try {
                        // optString returns an empty string when error_status is missing, so only
                        // a "no_account" reply takes this branch. getString("message") can still
                        // throw and reach the outer catch.
                        if(response.optString("error_status").equals("no_account")){
                            MainActivity.activity.showAlertDialog(R.string.app_name, response.getString("message"), R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        MainActivity.activity.hideAlertDialog();
                                        // "Yes" builds a branches model from the reply's company
                                        // object and opens the add-account page for it.
                                        MainActivity.activity.showAddAccountPageFromSale(NewBranchesModel.NewMapBranchesModel(response.getJSONObject("company")));
                                    } catch (JSONException e) {
                                        Log.e("JSON", e.getMessage());
                                    }
                                }
                            }, R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.activity.hideAlertDialog();
                                    // "No" and every other error both return to the Automat level
                                    // through pressButton.
                                    MainActivity.activity.pressButton(LevelPage.Automat);
                                }
                            });
                        }else{
                            super.requestError(response);
                            MainActivity.activity.pressButton(LevelPage.Automat);
                        }
                    } catch (JSONException e) { Log.e("JSON",e.getMessage()); }
                }
            });
        }
    }

    /**
     * Replaces the main layout with the pay page for the verified code, filled from the server
     * reply.
     */
    private void showPayAutomat(final JSONObject data){
        FragmentManager manager = MainActivity.activity.getFragmentManager();
        // Queues one pop for each entry on the back stack. popBackStack is asynchronous, so the
        // count does not shrink while the loop runs.
        for(int i = 0; i < manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }

        // The replace is not added to the back stack.
        MainActivity.activity.getFragmentManager().beginTransaction()
                .replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_pay_automat, new CustomFragment.onCreateFragmentDelegate() {

                    @Override
                    public void run(final View view) {
                        // The scanner fragment is replaced here, so its preview is stopped.
                        if(camera != null) camera.stopCameraPreview();

                        mAutomatOperations = view.findViewById(R.id.automat_operations);
                        mAutomatName = view.findViewById(R.id.automat_name);
                        mAutomatCredits = view.findViewById(R.id.automat_credits);
                        mAutomatGenerate = view.findViewById(R.id.automat_generate);
                        try {

                            ((CompanyImage) view.findViewById(R.id.automat_logo)).setImageUrl(data.getString("logo"));
                            mAutomatName.setText(data.getString("name"));
                            mAutomatCredits.setText(data.getString("credits"));

                            // The "action" field chooses the layout. Any value other than
                            // "automat" or "payforitem" leaves only the logo, name and credits
                            // filled, and the button keeps its layout text with no listener.
                            if(data.getString("action").equals("automat")) {
                                JSONArray operationsListJson = data.getJSONArray("operations");

                                List<OperationModel> list = new ArrayList<>();
                                // Each operation's id, name and credits are read as strings into
                                // an OperationModel for the spinner; a missing field aborts the
                                // whole fill into the outer catch.
                                for (int i = 0; i < operationsListJson.length(); i++) {
                                    JSONObject operationJson = operationsListJson.getJSONObject(i);
                                    list.add(new OperationModel(operationJson.getString("id"), operationJson.getString("name"), operationJson.getString("credits")));
                                }

                                OperationsAdapter adapter = new OperationsAdapter(list, MainActivity.activity);
                                mAutomatOperations.setAdapter(adapter);
                                mAutomatOperations.setVisibility(View.VISIBLE);
                                view.findViewById(R.id.automat_label2).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.item_credit).setVisibility(View.VISIBLE);
                                mAutomatGenerate.setText(MainActivity.activity.getString(R.string.automat_generate));
                                mAutomatGenerate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try{
                                        // With an empty spinner, getSelectedItem returns null. The
                                        // getId call then throws NullPointerException before any
                                        // navigation, the exception is caught, and the click does
                                        // nothing.
                                        final OperationModel selectedItem = (OperationModel) mAutomatOperations.getSelectedItem();
                                        selectedItem.getId();
                                        MainActivity.activity.getFragmentManager().beginTransaction()
                                                .replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_fragment_qr_code, new CustomFragment.onCreateFragmentDelegate() {
                                                    @Override
                                                    public void run(View view) {
                                                        // The QR code page is built from the selected
                                                        // operation's id.
                                                        new QRCodePage(view, selectedItem.getId());
                                                    }

                                                    @Override
                                                    public void onResume(View view) { }
                                                })).commit();
                                        }catch (NullPointerException e){}
                                    }
                                });
                            } else if(data.getString("action").equals("payforitem")) {
                                mAutomatOperations.setVisibility(View.GONE);
                                view.findViewById(R.id.automat_label2).setVisibility(View.GONE);
                                TextView itemCredit = view.findViewById(R.id.item_credit);
                                // For a single item, the operations picker is hidden and the
                                // item's price is shown in item_credit instead.
                                itemCredit.setText(data.getString("item_credit"));
                                itemCredit.setVisibility(View.VISIBLE);
                                mAutomatGenerate.setText(MainActivity.activity.getString(R.string.cerpat));
                                mAutomatGenerate.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            RequestParams rp = new RequestParams();
                                            // The reply's code is posted as hash. If code is
                                            // missing, the JSONException is swallowed and no
                                            // request is sent.
                                            rp.put("hash", data.getString("code"));
                                            ApiRestClient.post(MainActivity.activity, "payForItem", rp,
                                                    new ApiResponseHandler(MainActivity.activity) {
                                                @Override
                                                public void requestSuccess(final JSONObject response) {
                                                    try {
                                                        MainActivity.activity.getFragmentManager().beginTransaction()
                                                                .replace(R.id.main_layout, CustomFragment.CreateFragment(R.layout.page_fragment_qr_code, new CustomFragment.onCreateFragmentDelegate() {
                                                                    @Override
                                                                    public void run(View view) {
                                                                        // The QR code page is built from the payForItem
                                                                        // response itself.
                                                                        new QRCodePage(view, response);
                                                                    }

                                                                    @Override
                                                                    public void onResume(View view) {
                                                                    }
                                                                })).commit();
                                                    } catch (NullPointerException e) {}
                                                }
                                            });
                                        } catch (JSONException e) {}
                                    }
                                });
                            }
                        } catch (JSONException e) { Log.e("Automat",e.getMessage()); }
                    }

                    @Override
                    public void onResume(View view) { }
                })).commit();
    }
}
