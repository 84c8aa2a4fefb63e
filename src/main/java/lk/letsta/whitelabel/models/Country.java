/*
 * Saves the selected country string in the app's private SharedPreferences file under one key; all
 * three methods open the same file and use the same key.
 */
package lk.letsta.whitelabel.models;

import android.content.Context;
import android.content.SharedPreferences;

public class Country {

    static final String SHARED_PREFS_NAME = "letstalk.sharedpreferences";
    static final String COUNTRY_KEY = "letstalk.country";

    public static String getCountry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // Null until setCountry has stored a value, and again after clearCountry.
        return prefs.getString(COUNTRY_KEY, null);
    }

    public static void setCountry(Context context, String country) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously; its success flag is not checked.
        prefs.edit().putString(COUNTRY_KEY, country).commit();
    }

    public static void clearCountry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(COUNTRY_KEY).commit();
    }


}
