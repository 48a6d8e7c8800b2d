/*
 * Tracks the app's current language (SK, EN, CS or DEFAULT) in static state and applies it to the
 * application resources. A chosen language is saved under the "lang" preference and pushed into
 * the resource configuration by setLocale(String). initLocale restores it at startup or falls back
 * to the device language. Other methods map the language to display names and to the two-letter
 * codes sent to the API, where anything but SK or CS becomes "en".
 */
package com.ralrorel.scandeal.helpers;

import android.content.res.Configuration;

import com.ralrorel.scandeal.AndroidApp;
import com.ralrorel.scandeal.models.PokladnaModel;
import com.ralrorel.scandeal.models.UserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleManager {
    /**
     * Device language, worked out on first use and then cached.
     */
    private static Lang os_lang = null;
    private static Lang _lang = Lang.DEFAULT;

    public static Lang getLang() {
        return _lang;
    }

    private static Lang getOSLang() {
        if (os_lang == null) {
            // ISO 639-2 codes are compared: "slk" gives SK, "ces" gives CS, and every other device
            // language gives EN.
            String lang = Locale.getDefault().getISO3Language();
            if (lang.equals("slk")) {
                os_lang = Lang.SK;
            } else if (lang.equals("ces")) {
                os_lang = Lang.CS;
            } else {
                os_lang = Lang.EN;
            }
        }
        return os_lang;
    }

    /* Returning Array List*/
    public static List<LangPair> getArrayList() {
        List<LangPair> arr = new ArrayList<>();
        arr.add(new LangPair("English (en)", Lang.EN));
        arr.add(new LangPair("Slovak (sk)", Lang.SK));
        arr.add(new LangPair("Czech (cs)", Lang.CS));

        return arr;
    }

    public static String getActualLang() {
        String lang = "English";
        // Both EN and DEFAULT fall through to "English".
        switch (_lang) {
            case SK: {
                lang = "Slovak";
                break;
            }
            case CS: {
                lang = "Czech";
                break;
            }
        }

        return lang;
    }

    public static void initLocale() {
        try {
            AppPreferences preferences = AppPreferences.getInstance();
            String lang = preferences.getString("lang");
            if (!lang.equals("")) {
                // A saved "sk" gives SK and is applied to resources again; with no saved value,
                // only _lang changes, and neither resources nor preferences are touched.
                _lang = String2Lang(lang);
                setLocale(lang);
            } else {
                // no saved language, fall back to the OS language
                _lang = getOSLang();
            }
        } catch (Exception ignored) {
        }
    }

    public static Lang String2Lang(String lang) {
        switch (lang) {
            case "sk":
            case "sk_SK":
                return Lang.SK;
            case "cs":
            case "cs_CZ":
                return Lang.CS;
            case "en":
            case "en_US":
                return Lang.EN;
        }
        return Lang.DEFAULT;
    }

    public static String LangApi() {
        // DEFAULT means nothing has been resolved yet, so the locale is loaded first; if it is
        // still DEFAULT afterwards, the call below yields "en".
        if (_lang == Lang.DEFAULT) initLocale();

        return LangApi(_lang);
    }

    public static String LangApi(Lang lang) {
        String LangApi = "en";
        switch (lang) {
            case SK: {
                LangApi = "sk";
                break;
            }
            case CS: {
                LangApi = "cs";
                break;
            }
        }

        return LangApi;
    }

    private static String Lang2String(Lang lang) {
        String str = "en";
        switch (lang) {
            case SK:
                str = "sk";
                break;
            case CS:
                str = "cs";
                break;
        }
        return str;
    }

    public static void setDefault() {
        setLocale(getOSLang());
    }

    public static void setUserLocale() {
        try {
            setLocale(UserModel.getLanguage());
        } catch (NullPointerException ignore) {
        }
    }

    public static void setTerminalLocale() {
        try {
            setLocale(PokladnaModel.getLanguage());
        } catch (NullPointerException ignore) {
        }
    }

    public static void setLocale(Lang locale) {
        // DEFAULT resolves to the device language; setDefault calls back here with that concrete
        // value.
        if (locale == Lang.DEFAULT) {
            setDefault();
        } else if (_lang != locale) {
            _lang = locale;
            LocaleManager.setLocale(Lang2String(locale));
        }
    }

    /**
     * Saves the code and updates resources but leaves _lang as it is; initLocale and
     * setLocale(Lang) set _lang before calling here. An empty string resolves to the device
     * language instead.
     */
    public static void setLocale(String lang) {
        if (lang.equals("")) {
            setDefault();
        } else {
            Locale locale = new Locale(lang);
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setString("lang", lang);

            Configuration config = new Configuration();
            config.locale = locale;
            AndroidApp.getAppContext().getResources().updateConfiguration(config,
                    AndroidApp.getAppContext().getResources().getDisplayMetrics());
        }
    }

    public enum Lang {
        SK,
        EN,
        CS,
        DEFAULT
    }

    public static class LangPair {
        public String Name;
        public Lang Lang;

        public LangPair(String Name, Lang Lang) {
            this.Name = Name;
            this.Lang = Lang;
        }

        /**
         * API code for this entry, so the "Slovak (sk)" pair gives "sk".
         */
        public String LangApi() {
            return LocaleManager.LangApi(Lang);
        }
    }
}
