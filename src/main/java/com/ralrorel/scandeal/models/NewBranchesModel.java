/*
 * Holds a branch together with its company, mapped from one JSON object by the static
 * NewMapBranchesModel factory and read through getters only. The factory reads keys in a fixed
 * order inside one try block. The first missing or mistyped key logs its message under the "JSON"
 * tag and leaves that field and every field read after it at its default.
 */
package com.ralrorel.scandeal.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBranchesModel {
    /**
     * Filled from "company_id", so it identifies the company rather than the branch.
     */
    private int id;
    private String name_company;
    private String branches_logo;
    private String tos;
    private int type;
    private String name_branches;
    private String company_logo;
    private String city;
    private String street;
    private String zip;
    private int state;
    private String web;
    private String phone;
    private List<String[]> extras;
    private String like;
    private String unlike;
    private String distance;

    public int getId(){return id;}
    public String getName_company(){return name_company;}
    public String getBranches_logo(){return branches_logo;}
    public String getTos(){return tos;}
    public int getType(){return type;}
    public String getName_branches(){return name_branches;}
    public String getCompany_logo(){return company_logo;}
    public String getCity(){return city;}
    public String getStreet(){return street;}
    public String getZip(){return zip;}
    public int getState(){return state;}
    public String getWeb(){return web;}
    public List<String[]> getExtras(){return extras;}
    public String getPhone(){return phone;}
    public String getLike(){return like;}
    public String getUnlike(){return unlike;}
    public String getDistance(){return distance;}

    /**
     * Keys are renamed on the way in: company_name and company_logo fill the company side, while
     * branch_name and branch_logo fill the branch side.
     */
    public static NewBranchesModel NewMapBranchesModel(JSONObject json){
        NewBranchesModel model = new NewBranchesModel();
        try{
            model.id = json.getInt("company_id");
            model.name_company = json.getString("company_name");
            model.name_branches = json.getString("branch_name");
            model.branches_logo = json.getString("branch_logo");
            model.company_logo = json.getString("company_logo");
            model.tos = json.getString("tos");
            model.type = json.getInt("type");
            model.street = json.getString("street");
            model.city = json.getString("city");
            model.zip = json.getString("zip");
            model.phone = json.getString("phone");
            model.state = json.getInt("state");
            model.web = json.getString("web");
            // extras is null until parsing reaches here. Each entry becomes a two-element array of
            // its key and value, and a bad entry stops the loop with the earlier pairs kept.
            model.extras = new ArrayList<String[]>();
            JSONArray extras = json.getJSONArray("extras");
            for (int i=0;i<extras.length();i++){
                String[] ext = new String[2];
                JSONObject extra_obj = extras.getJSONObject(i);
                ext[0] = extra_obj.getString("key");
                ext[1] = extra_obj.getString("value");
                model.extras.add(ext);
            }
            // like, unlike and distance are read after extras, so a broken extras array leaves all
            // three null.
            model.like = json.getString("like");
            model.unlike = json.getString("unlike");
            model.distance = json.getString("distance");
        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
        return model;
    }
}
