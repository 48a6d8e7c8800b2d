/*
 * Maps one sale offer from JSON into a model via MapSalesModel and exposes it through getters,
 * with setters for the advertise URL and the webview flag. Required keys sit in an outer try
 * block. The first missing or mistyped one logs its message under the "JSON" tag and leaves it and
 * every later field at its default. state and the last five keys are optional, each read in its
 * own try, so a failure there affects only that field.
 */
package com.ralrorel.scandeal.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleModel {

    public static int RESERVATION_WITH_CREDIT = 1;
    public static int RESERVATION_WITHOUT_CREDIT = 0;
    public static int RESERVATION_ADVERTISMENT = 2;
    public static int RESERVATION_WITH_TOKEN = 3;

    private int id;
    private double amount;
    private String duration_begin;
    private String duration_end;
    private String logo;
    private String name;
    private String description;
    private String sold;
    private int state;
    private String foto;
    private String hash;
    private String web;
    private String company;
    private int reservation;
    private int type;
    private double cash_back;
    private int allow_cancel;
    private String shareSubject;
    /**
     * shareData and advertise_url start as empty strings while shareSubject and web start null, so
     * a required key that fails early leaves the first two "" and the last two null.
     */
    private String shareData = "";
    private String advertise_url = "";
    private boolean open_in_webview = false;

    public int getId() {
        return id;
    }

    public double getAmount() { return amount; }

    public String getLogo() { return logo; }

    public String getDuration_begin() { return duration_begin; }

    public String getDuration_end() { return duration_end; }

    public String getDescription() { return description; }

    public String getName() { return name; }

    public String getSold() { return sold; }

    public int getState() { return state; }

    public String getFoto() {
        return foto;
    }

    public String getHash() {
        return hash;
    }

    public String getWeb() {
        return web;
    }

    public String getCompany() {
        return company;
    }

    public int getReservation() {
        return reservation;
    }

    public int getType() {
        return type;
    }

    public double getCashback(){
        return cash_back;
    }

    /**
     * Returns the raw int from "allow_cancel" despite the is prefix.
     */
    public int isAllow_cancel(){
        return allow_cancel;
    }

    public String getShareSubject(){ return shareSubject; };

    public String getShareData() { return shareData; }

    public String getAdvertiseUrl() {
        return advertise_url;
    }

    /**
     * Lets a caller replace, after mapping, the URL read from JSON.
     */
    public void setAdvertiseUrl(String adv_url) { this.advertise_url = adv_url; }

    public boolean isOpenInWebview() { return open_in_webview; }

    public void setOpen_in_webview(boolean open_on_webview) { this.open_in_webview = open_on_webview; }

    public static SaleModel MapSalesModel(JSONObject json) {
        SaleModel model = new SaleModel();
        try {
            model.id = json.getInt("id");
            model.amount = json.getDouble("amount");
            model.duration_begin = json.getString("duration_begin_text");
            model.duration_end = json.getString("duration_end_text");
            model.logo = json.getString("logo");
            model.name = json.getString("name");
            model.foto = json.getString("foto");
            model.description = json.getString("description");
            model.sold = json.getString("sold");
            model.hash = json.getString("hash");
            model.company = json.getString("company");
            model.reservation = json.getInt("reservation");
            model.type = json.getInt("type");
            try {
                // A missing or non-int state is ignored and the field keeps 0.
                model.state = json.getInt("state");
            } catch (JSONException e){}
            // Example: JSON without "cashback" stops the outer block here, so cash_back and
            // allow_cancel stay 0 and open_in_webview stays false. shareData and advertise_url
            // stay "", and shareSubject and web stay null.
            model.cash_back = json.getDouble("cashback");
            model.allow_cancel = json.getInt("allow_cancel");
            try {
                model.shareSubject = json.getString("share_subject");
            } catch (JSONException e) {
                model.shareSubject = "";
            }
            try {
                model.shareData = json.getString("share_data");
            } catch (JSONException e) {
                model.shareData = "";
            }
            try {
                model.web = json.getString("web");
            } catch (JSONException e) {
                model.web = "";
            }
            try {
                model.advertise_url = json.getString("advertise_url");
            } catch (JSONException e) {
                model.advertise_url = "";
            }
            try {
                // An absent key keeps false, and a value that is not a boolean also falls back to
                // false through the catch.
                if (json.has("open_in_webview")) {
                    model.open_in_webview = json.getBoolean("open_in_webview");
                }
            } catch (JSONException e) {
                model.open_in_webview = false;
            }
        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
        return model;
    }

}
