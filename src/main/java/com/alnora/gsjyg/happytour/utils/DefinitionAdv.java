package com.alnora.gsjyg.happytour.utils;

import android.preference.PreferenceManager;

import com.alnora.gsjyg.MyApp;

/**
 * User settings, from the app's default SharedPreferences.
 */
public class DefinitionAdv {

    public static int getRadiusKm() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()).getInt("radius_km", 5);
    }

    /**
     * The fence range in metres; 0 leaves it to the radius.
     */
    public static int getCustomFenceRange() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()).getInt("custom_fence_range", 0);
    }
}
