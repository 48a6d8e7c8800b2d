/*
 * Wraps one private SharedPreferences file in a lazily created singleton built from the
 * application context, so every caller shares the same store and the same editor. Each setter
 * writes a single value and commits it at once. Getters fall back to "", false or 0 when a key is
 * missing, and only getString also accepts its own default.
 */
package com.ralrorel.scandeal.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrorel.scandeal.AndroidApp;

public class AppPreferences {

    private static final String APP_SHARED_PREFS = "com.ralrorel.scandeal";
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Created on the first getInstance call, so AndroidApp.getAppContext must already return a
     * Context by then.
     */
    private static AppPreferences preferences;

    private AppPreferences(Context context){
        this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // One editor is kept for the object's lifetime, and each setter commits it, so no value is
        // left pending between calls.
        this.prefsEditor = appSharedPrefs.edit();
    }

    public static AppPreferences getInstance(){
        if (preferences == null){
            preferences = new AppPreferences(AndroidApp.getAppContext());
        }
        return preferences;
    }



    public String getString(String pKey){
        return appSharedPrefs.getString(pKey, "");
    }
    public String getString(String pKey, String pDefault){
        return appSharedPrefs.getString(pKey, pDefault);
    }
    public void setString(String pKey, String value){
        prefsEditor.putString(pKey, value);
        // commit writes synchronously, and its success result is ignored here and in every other
        // setter.
        prefsEditor.commit();
    }

    public Boolean getBoolean(String pKey){
        return appSharedPrefs.getBoolean(pKey, false);
    }
    public void setBoolean(String pKey, Boolean value){
        prefsEditor.putBoolean(pKey, value);
        prefsEditor.commit();
    }

    public void setInt(String pKey, int value){
        prefsEditor.putInt(pKey, value);
        prefsEditor.commit();
    }

    public void setLong(String pKey, long value){
        prefsEditor.putLong(pKey, value);
        prefsEditor.commit();
    }

    /**
     * Gives direct access for value types or operations this class does not wrap.
     */
    public SharedPreferences getAppSharedPreferences(){
        return appSharedPrefs;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        appSharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setFloat(String pKey, float value){
        prefsEditor.putFloat(pKey, value);
        prefsEditor.commit();
    }

    public float getFloat(String pKey){
        return appSharedPrefs.getFloat(pKey, 0);
    }

    public long getLong(String pKey){
        return appSharedPrefs.getLong(pKey, 0);
    }

    public int getInt(String pKey){
        return appSharedPrefs.getInt(pKey, 0);
    }

}
