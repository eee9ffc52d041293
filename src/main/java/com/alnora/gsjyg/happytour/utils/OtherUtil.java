package com.alnora.gsjyg.happytour.utils;

import java.util.Locale;

public class OtherUtil {

    /**
     * Metres under 1000 as "850m", else km with the given number of decimals: "1.2km".
     */
    public static String FormatDistanceNew(int metres, String decimals) {
        if (metres < 1000) {
            return metres + "m";
        }
        return String.format(Locale.US, "%." + decimals + "f", metres / 1000.0) + "km";
    }
}
