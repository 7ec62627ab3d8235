/*
 * Replacement for LitePal's LitePalApplication (LitePal is not served): an Application that keeps
 * its context for DataSupport's database.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        // This gives null until onCreate has run, whereas LitePal's getContext throws a
        // GlobalException in that case.
        return sContext;
    }
}
