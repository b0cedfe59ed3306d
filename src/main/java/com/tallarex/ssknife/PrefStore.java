/*
 * Persists a few app flags and strings as key-value pairs, and each getter reads the file on every
 * call with a fixed default, so an unset key yields that default (false for the flags, empty for
 * the banner string).
 */
package com.tallarex.ssknife;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the private "tallarex_date" preferences file. One editor is reused, and every setter commits
 * synchronously before returning.
 */
public class PrefStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private final String tag = "DateUtils";

    public PrefStore(Context context) {
        prefs = context.getSharedPreferences("tallarex_date", Context.MODE_PRIVATE);
        // The editor is created once here, so each setter's commit writes whatever puts are
        // pending on it at that moment.
        editor = prefs.edit();
    }

    public String getSmallProgramAppid() {
        // Returns the literal default whenever this key is absent from the file.
        return prefs.getString("small_program_appid", "YOUR_MINI_PROGRAM_ID");
    }

    public void setBannerAdString(String bannerAdString) {
        editor.putString("banner_ad_string",bannerAdString);
        editor.commit();
    }

    public String getBannerAdString() {
        return prefs.getString("banner_ad_string","");
    }

    public void setTermsShown(Boolean termsShown) {
        editor.putBoolean("TermsService_isshow",termsShown);
        editor.commit();
    }

    public Boolean isTermsShown() {
        return prefs.getBoolean("TermsService_isshow",false);
    }

    public void setSplashOnResume(Boolean splashOnResume) {
        editor.putBoolean("setSplonresume",splashOnResume);
        editor.commit();
    }

    public Boolean isSplashOnResume() {
        return prefs.getBoolean("setSplonresume",false);
    }
}
