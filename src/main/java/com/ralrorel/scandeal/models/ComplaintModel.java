/*
 * Turns a JSON object describing a complaint into a model whose setters are private, so only
 * MapComplaintModel can fill it and callers see it read-only. Values are read in a fixed order in
 * one try block. The first missing or mistyped key logs its message under the "JSON" tag and
 * leaves that field and all later ones unset.
 */
package com.ralrorel.scandeal.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintModel {
    private String state;

    private String branches;
    private int number;
    private String note;
    private String name;
    private String company;

    public String getState() {
        return state;
    }

    private void setState(String state) {
        this.state = state;
    }

    public String getBranches() {
        return branches;
    }

    private void setBranches(String branches) {
        this.branches = branches;
    }

    public int getNumber() {
        return number;
    }

    private void setNumber(int number) {
        this.number = number;
    }

    public String getNote() {
        return note;
    }

    private void setNote(String note) {
        this.note = note;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    private void setCompany(String company) {
        this.company = company;
    }

    public static ComplaintModel MapComplaintModel(JSONObject json) {
        ComplaintModel model = new ComplaintModel();
        try{
            model.setState(json.getString("state"));
            // The branches text comes from the "prevadzky" key, not a key named after the field.
            model.setBranches(json.getString("prevadzky"));
            // number must parse as an int; otherwise it stays 0 and note, name and company stay
            // null.
            model.setNumber(json.getInt("number"));
            model.setNote(json.getString("note"));
            model.setName(json.getString("name"));
            model.setCompany(json.getString("company"));
        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
        return model;
    }
}
