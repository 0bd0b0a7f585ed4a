/*
 * Looks up a country code and reports it through a callback: resolve reads the SIM country from
 * TelephonyManager, falls back to the network country when that is empty, and then calls exactly
 * one callback method.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Finds the user's country as a lower-case ISO code: the SIM's country, else the mobile
 * network's.
 */
public class CountryResolver {
    public interface CountryCallback {
        void onCountryResolved(String countryCode);
        void onCountryUnavailable();
    }

    private final Context context;
    private final CountryCallback callback;

    public CountryResolver(Context context, CountryCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void resolve() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        if (manager != null) {
            country = manager.getSimCountryIso();
            if (TextUtils.isEmpty(country)) {
                country = manager.getNetworkCountryIso();
            }
        }
        // A missing TelephonyManager or two empty answers both end here.
        if (TextUtils.isEmpty(country)) {
            callback.onCountryUnavailable();
        } else {
            // Locale.US keeps the lower-casing independent of the device language; for example
            // "US" becomes "us".
            callback.onCountryResolved(country.toLowerCase(Locale.US));
        }
    }
}
