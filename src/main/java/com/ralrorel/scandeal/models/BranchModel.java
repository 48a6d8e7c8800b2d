/*
 * Maps a JSON object holding a branch's name, logo, address, phone and distance into a read-only
 * model, with zip and distance kept as text. All seven values are read as strings in declaration
 * order. The first missing key ends parsing silently, with nothing logged, so that field and every
 * later one stay null.
 */
package com.ralrorel.scandeal.models;

import org.json.JSONException;
import org.json.JSONObject;

public class BranchModel {
    private String name;
    private String logo;
    private String street;
    private String zip;
    private String city;
    private String phone;
    private String distance;

    public String getName() {
        return name;
    }

    public String getLogo() { return logo; }

    public String getStreet() { return street; }

    public String getZip() { return zip; }

    public String getCity() { return city; }

    public String getPhone() { return phone; }

    public String getDistance() { return distance; }

    public static BranchModel MapBranchModel(JSONObject json) {
        BranchModel model = new BranchModel();
        try {
            model.name = json.getString("name");
            model.logo = json.getString("logo");
            model.street = json.getString("street");
            model.zip = json.getString("zip");
            model.city = json.getString("city");
            model.phone = json.getString("phone");
            model.distance = json.getString("distance");
        } catch (JSONException e) {
        }
        return model;
    }
}
