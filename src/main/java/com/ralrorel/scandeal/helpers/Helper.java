/*
 * Static utilities: array membership tests, string lookup through the application context, the
 * device name and Android ID sent with login requests, and a URL helper that adds the query from
 * Config.appendUrl once.
 */
package com.ralrorel.scandeal.helpers;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ralrorel.scandeal.AndroidApp;

import java.net.URI;

public class Helper {
    /**
     * Exact match only; a null element in haystack throws, while a null needle never matches.
     */
    public static boolean inArray(String needle, String[] haystack) {
        for (String item : haystack) {
            if (item.equals(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when string contains any element as a substring; for example "abc-def" with {"x", "-"}
     * gives true.
     */
    public static boolean inArrayContains(String string, String[] array) {
        for (String item : array) {
            if (string.contains(item)) {
                return true;
            }
        }
        return false;
    }

    public static String getString(int resourceId) {
        return AndroidApp.getAppContext().getString(resourceId);
    }

    /**
     * When the model already starts with the manufacturer, the model is returned alone; otherwise
     * the two are joined, so "samsung" and "SM-G" give "Samsung SM-G".
     */
    public static String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes; the rest keeps its case.
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getPhoneID(){
        try {
            return Settings.Secure.getString(AndroidApp.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }catch (Throwable ignore){}
        // An empty string is returned if the settings lookup throws.
        return "";
    }

    public static String appendUrl(String url){
        try {
            String append = Config.appendUrl;

            URI uri = new URI(url);
            // Kept encoded, so an escaped "&", "=" or "+" inside a value stays escaped.
            String query = uri.getRawQuery();

            if(query != null){
                // A plain text-containment check, so the query is appended at most once: query
                // "a=1" becomes "a=1&" followed by the configured text.
                if(!query.contains(append)){
                    query += "&" + append;
                }else{
                    query = uri.getRawQuery();
                }
            }else{
                query = append;
            }

            url = Uri.parse(url).buildUpon().encodedQuery(query).build().toString();
        }catch (Throwable ignore){}
        // On any parse failure the input URL is returned unchanged.
        return url;
    }
}
