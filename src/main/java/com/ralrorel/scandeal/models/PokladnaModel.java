/*
 * Keeps one process-wide set of values in static fields, loaded from JSON by MapPokladnaModel and
 * carried across a Bundle by savePokladnaModel and restorePokladnaModel. MapPokladnaModel passes
 * JSONException on to its caller instead of catching it. Values assigned before the failing key
 * stay overwritten.
 */
package com.ralrorel.scandeal.models;

import android.os.Bundle;

import com.ralrorel.scandeal.helpers.LocaleManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PokladnaModel {
    private static int id;
    private static String email;
    private static String language;
    private static int type;
    private static boolean tringelt_allowed;
    private static boolean banners_allowed;

    public static int getId() {
        return id;
    }

    public static String getEmail() { return email; }

    /**
     * Any NullPointerException raised while converting the stored text yields Lang.DEFAULT
     * instead.
     */
    public static LocaleManager.Lang getLanguage() {
        try{
            return LocaleManager.String2Lang(language);
        } catch (NullPointerException e){
            return LocaleManager.Lang.DEFAULT;
        }
    }

    public static int getType() {return type; }

    public static boolean isTringeltAllowed() {return tringelt_allowed; }

    public static boolean isBannersAllowed(){ return banners_allowed; }

    public static void MapPokladnaModel(JSONObject json) throws JSONException{
        id = json.getInt("id");
        email = json.getString("email");
        type = json.getInt("type");
        tringelt_allowed = json.getBoolean("tringelt_allowed");
        language = json.getString("ui_lang");
        // banners_allowed is optional: without the key it keeps whatever it held before, which is
        // false at first.
        if (json.has("banners_allowed")){
            banners_allowed = json.getBoolean("banners_allowed");
        }
    }

    public static void savePokladnaModel(Bundle bundle) {
        bundle.putInt("id",id);
        bundle.putString("email",email);
        bundle.putInt("type",type);
        bundle.putBoolean("tringelt_allowed",tringelt_allowed);
        bundle.putBoolean("banners_allowed",banners_allowed);
        // The language goes under "language", not "ui_lang", so restorePokladnaModel must read
        // this key.
        bundle.putString("language",language);
    }

    public static void restorePokladnaModel(Bundle bundle) {
        // A null bundle leaves every field as it is; a bundle lacking a key gives 0, false or null
        // for it.
        if (bundle!=null){
            id=bundle.getInt("id");
            email=bundle.getString("email");
            type = bundle.getInt("type");
            tringelt_allowed = bundle.getBoolean("tringelt_allowed");
            language = bundle.getString("language");
            banners_allowed = bundle.getBoolean("banners_allowed");
        }
    }
}
