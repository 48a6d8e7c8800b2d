/*
 * Builds an account record from one JSON object through the static MapAccountModel factory and
 * exposes it through getters plus three public int setters. The factory reads keys one by one in a
 * single try block. The first missing or mistyped key ends parsing and logs its message under the
 * "JSON" tag, yet the model is still returned. Fields read before that key are filled and later
 * ones keep their defaults.
 */
package com.ralrorel.scandeal.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountModel {
    private int id;
    private String name;
    private String logo;
    private String web;
    private boolean customers_can_buy_credits;
    /**
     * Created with the object, so it is never null even when parsing never reaches accounts_ids;
     * it starts empty.
     */
    private List<Integer> accountsId = new ArrayList<>();
    private double credits = 0.0;
    private boolean complaints;
    private int send_mass_emails;
    private int push_notifications;
    private int type;
    private String tos;
    private List<String[]> extras;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() { return logo; }

    public String getWeb() { return web;}

    public boolean isCustomers_can_buy_credits() {
        return customers_can_buy_credits;
    }

    public double getCredits() {
        return credits;
    }

    private void setCredits(double credits) {
        this.credits = credits;
    }

    private void addAccountsId(int id) {
        accountsId.add(id);
    }

    /**
     * Returns the live list, so a caller that adds or removes entries changes this model.
     */
    public List<Integer> getAccountsIdList() {
        return accountsId;
    }

    public boolean hasComplaints() {
        return complaints;
    }

    public int getSend_mass_emails() {
        return send_mass_emails;
    }

    public void setSend_mass_emails(int send_mass_emails) {
        this.send_mass_emails = send_mass_emails;
    }

    public int getPush_notifications() {
        return push_notifications;
    }

    public void setPush_notifications(int push_notifications) {
        this.push_notifications = push_notifications;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTos() {
        return tos;
    }

    public List<String[]> getExtras() {
        return extras;
    }

    public static AccountModel MapAccountModel(JSONObject json) {
        AccountModel model = new AccountModel();
        try {
            model.id = json.getInt("id");
            model.name = json.getString("name");
            model.logo = json.getString("logo");
            model.customers_can_buy_credits = json.getBoolean("customers_can_buy_credits");
            model.complaints = json.getBoolean("has_complaint");
            model.setCredits(json.getDouble("credits"));
            model.setSend_mass_emails(json.getInt("send_mass_emails"));
            model.setPush_notifications(json.getInt("push_notifications"));
            model.web = json.getString("web");
            model.type = json.getInt("type");
            // Each element must be an int; a non-numeric element stops the loop, keeps the IDs
            // read so far and leaves tos and extras unset.
            JSONArray accountsIds = json.getJSONArray("accounts_ids");
            for (int i=0;i<accountsIds.length();i++){
                model.addAccountsId(accountsIds.getInt(i));
            }
            model.tos = json.getString("tos");
            // extras stays null unless parsing gets this far; past this point, a failed entry
            // keeps the pairs added before it.
            model.extras = new ArrayList<String[]>();
            JSONArray extras = json.getJSONArray("extras");
            for (int i=0;i<extras.length();i++){
                // Each pair holds the entry's key at index 0 and its value at index 1.
                String[] ext = new String[2];
                JSONObject extra_obj = extras.getJSONObject(i);
                ext[0] = extra_obj.getString("key");
                ext[1] = extra_obj.getString("value");
                model.extras.add(ext);
            }
        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
        return model;
    }
}
