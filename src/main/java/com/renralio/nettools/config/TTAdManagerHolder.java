package com.renralio.nettools.config;

import android.content.Context;

import com.renralio.nettools.ContextHolder;

public class TTAdManagerHolder {

    /**
     * An ad unit is enabled when the "csj_Ad" preferences hold a unit id under its key.
     */
    public static boolean isEnableAdUnit(String key) {
        String adId = ContextHolder.getContext().getSharedPreferences("csj_Ad", Context.MODE_PRIVATE).getString(key, "");
        return !adId.isEmpty();
    }
}
