/*
 * Lazily created singleton over a private preferences file that records whether the app has run
 * before: isFirst() returns true until setNotFirst() stores false.
 */
package com.fenvezo.light.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvezo.light.app.App;

public class UserDefault {
    public static final String DEFAULT_FIRST_APP = "first_in_app";

    private final SharedPreferences mPreferences;

    private static volatile UserDefault sDefault;

    private UserDefault() {
        // Needs App.getInstance() to be set, so instance() must not be called before the
        // application's onCreate.
        mPreferences = App.getInstance().getSharedPreferences("ebeat_spres", Context.MODE_PRIVATE);
    }

    public static UserDefault instance() {
        if (sDefault == null) {
            synchronized (UserDefault.class) {
                // The second check inside the lock, together with volatile sDefault, means racing
                // threads create only one instance.
                if (sDefault == null) {
                    sDefault = new UserDefault();
                }
            }
        }
        return sDefault;
    }

    public void setNotFirst() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(DEFAULT_FIRST_APP, false);
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so
        // isFirst() returns false immediately afterwards.
        editor.apply();
    }

    public boolean isFirst() {
        return mPreferences.getBoolean(DEFAULT_FIRST_APP, true);
    }
}
