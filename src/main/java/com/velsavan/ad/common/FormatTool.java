package com.velsavan.ad.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Number and date formats used in the ad logs.
 */
public class FormatTool {
    /** Two decimals, "." as the decimal mark: 2.5 gives "2.50". */
    public static final DecimalFormat towPointFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    /** A timestamp in ms as "yyyy-MM-dd HH:mm:ss"; 0 or less gives "-". */
    public static String formatDate(long timeMillis) {
        if (timeMillis <= 0) {
            return "-";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }
}
