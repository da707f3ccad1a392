/*
 * Stores the application context in a static field during onCreate so code without a Context can
 * reach it; the field is null until onCreate runs.
 */
package com.pelvarix.familycloudseafile;

import android.app.Application;
import android.content.Context;

public class FamilyCloudApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
