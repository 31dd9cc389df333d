package com.renralio.nettools;

import android.app.Application;
import android.content.Context;

/**
 * The application: it keeps its context for code that has no other at hand.
 */
public class ContextHolder extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
