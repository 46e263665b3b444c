/*
 * Answers whether the device is likely in Europe, in three steps: the SIM country, then the
 * network country on phones that are neither CDMA nor radio-less, then the time zone ID. Every
 * exception counts as being in Europe. The class also checks for a live connection and maps int
 * error codes to fixed messages.
 */
package com.fendenix.poool.billliard1.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

public class NetworkUtils {

    private enum CountryCode {
        AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE, GR, HU, IE, IT, LV, LT, LU, MT, NL, PL, PT, RO, SK, SI, ES, SE, GB, GF, PF, TF, EL, UK,
        ME, IS, AL, RS, TR, MK;

        /**
         * Matching ignores case against the enum names, which include both EL and GR and both UK
         * and GB.
         */
        public static boolean isEuropeanCountry(String country) {
            boolean isEuro = false;
            for (CountryCode ctr : values()) {
                if (ctr.name().equalsIgnoreCase(country)) {
                    isEuro = true;
                    break;
                }
            }
            return isEuro;
        }
    }

    // Any failure while checking is treated as being in Europe.
    public static boolean isInEurope(final Context ctx) {
        try {
            String iso = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            // Only two-letter codes are checked; anything else falls through to the next source.
            if (iso != null && iso.length() == 2) {
                if (CountryCode.isEuropeanCountry(iso.toUpperCase(Locale.ENGLISH))) {
                    return true;
                }
            }

            TelephonyManager tel = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));

            try {
                // The network country is read only for phones that are neither CDMA nor without a
                // radio.
                if (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    if (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        iso = tel.getNetworkCountryIso();
                        if (iso != null && iso.length() == 2) {
                            if (CountryCode.isEuropeanCountry(iso.toUpperCase(Locale.ENGLISH))) {
                                return true;
                            }
                        }
                    }
                }

                String tz = TimeZone.getDefault().getID().toLowerCase(Locale.ENGLISH);
                // Short zone IDs such as "UTC" (3 characters) count as Europe, and "europe/paris"
                // matches the "euro" test.
                if (tz.length() < 10) {
                    return true;
                }
                if (tz.contains("euro")) {
                    return true;
                }

            } catch (Exception e) {
                return true;
            }

        } catch (Exception e) {
            return true;
        }
        return false;
    }

    public static boolean isNetworkConnected() {
        final ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // True as soon as any wifi, mobile or ethernet network reports connected, and false when
        // none does.
        for (final NetworkInfo info : cm.getAllNetworkInfo()) {
            if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                return true;
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                return true;
            }
            if (info.getType() == ConnectivityManager.TYPE_ETHERNET && info.isConnected()) {
                return true;
            }
        }
        return false;

    }

    public static String getErrorMessage(int errorCode) {
        String error = "";

        // Only codes 0 to 3 have messages; any other code gives an empty string.
        switch (errorCode) {
            case 0:
                error = "Internal error";
                break;
            case 1:
                error = "Invalid request";
                break;
            case 2:
                error = "Network Error";
                break;
            case 3:
                error = "No fill";
                break;
        }
        return error;
    }

    public static String getUnknownErrorMessage(int errorCode) {
        String error = "";

        // The switch has only a default, so every code gives "L other error".
        switch (errorCode) {
            default:
                error = "other error";
                break;
        }
        return "L " + error;
    }

}
