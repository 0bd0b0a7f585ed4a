/*
 * Shows a loading view while it settles a country code and an optional location, then fetches an
 * offer in the background and opens the offer screen with it. When no location, postal code or
 * city is stored and asking is enabled, it first opens a text input screen. The answer is stored
 * as zipcode or city_name, depending on whether the country uses postal codes, before fetching.
 * Each fetch posts this object as a ten-second timeout on the handler. A timeout or an empty
 * result goes through handleNoOffer, which either retries without the GPS location or shows the
 * close screen.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OfferLoader extends Screen implements Runnable {
    /**
     * Runs this object's run method as the fetch timeout, on the looper of the thread that created
     * the screen.
     */
    private Handler handler = new Handler();
    private Location location;
    private String countryCode;
    private OfferFetchTask fetchTask;

    @Override
    public void setup() {
        activity.setContentView(viewBuilder.createLoadingView());
        location = MagnoliaSDK.getLastLocation();
        countryCode = MagnoliaSDK.getUserPreference("country_code");
        // Without a stored country code the resolver is asked first. A resolved code is saved for
        // later runs, and fetching goes on even when no country is found.
        if (TextUtils.isEmpty(countryCode)) {
            new CountryResolver(activity, new CountryResolver.CountryCallback() {

                @Override
                public void onCountryResolved(String countryCode) {
                    MagnoliaSDK.setUserPreference("country_code", countryCode);
                    OfferLoader.this.countryCode = countryCode;
                    fetchOffer();
                }

                @Override
                public void onCountryUnavailable() {
                    fetchOffer();
                }
            }).resolve();
        } else {
            fetchOffer();
        }
    }

    private void fetchOffer() {
        // The user is prompted only when all of these hold: no location, no stored zipcode or
        // city, asking enabled, and a known country, because the country decides which field to
        // ask for.
        if (location == null && TextUtils.isEmpty(MagnoliaSDK.getUserPreference("zipcode")) && TextUtils
                .isEmpty(MagnoliaSDK.getUserPreference("city_name")) && MagnoliaSDK.getShouldAskForPostalCode() && !
                TextUtils.isEmpty(countryCode)) {
            MagnoliaSDK.logMessage("current country: " + countryCode);
            Map<String, Object> args = new HashMap<>();
            if (ResourceLoader.getPostalCodeCountries().contains(countryCode)) {
                args.put("datapointId", "zipcode");
            } else {
                args.put("datapointId", "city_name");
            }
            activity.showScreen(TextInputScreen.class, args);
        } else {
            fetchTask = new OfferFetchTask();
            fetchTask.execute();
        }
    }

    @Override
    public void run() {
        // Reached only through the timeout posted in onPreExecute. A non-null task means no result
        // arrived, so it is cancelled and treated as no offer. A cancelled AsyncTask skips
        // onPostExecute, so handleNoOffer is not reached twice.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
            handleNoOffer();
        }
    }

    private void handleNoOffer() {
        if (TextUtils.isEmpty(MagnoliaSDK.getUserPreference(
                "zipcode")) && TextUtils.isEmpty(
                MagnoliaSDK.getUserPreference("city_name")) && MagnoliaSDK
                .getShouldAskForPostalCode() &&
                !TextUtils.isEmpty(countryCode)) {
            // If the fetch already ran without a location, nothing is left to try. Otherwise,
            // clearing location makes fetchOffer take the prompt branch, because its remaining
            // conditions are the ones just checked.
            if (location == null) {
                activity.showCloseScreen();
            } else {
                // try again with just zipcode/city

                MagnoliaSDK.logMessage("no offer received for GPS try again with zipcode/city " +
                        "if possible");
                location = null;
                fetchOffer();
            }
        } else {
            MagnoliaSDK.logMessage(
                    "no offer received for zipcode or city name or zipcode disabled or no " +
                            "country code");
            activity.showCloseScreen();
        }
    }

    @Override
    public void onResult(Class<? extends Screen> screen, Map<String, Object> result) {
        if (screen == TextInputScreen.class) {
            if (result != null) {
                String value = (String) result.get("value");
                if (!TextUtils.isEmpty(value)) {
                    // This matches the field, which setup either read from or saved to this same
                    // preference.
                    String countryCode = MagnoliaSDK.getUserPreference("country_code");
                    if (ResourceLoader.getPostalCodeCountries().contains(countryCode)) {
                        MagnoliaSDK.setUserPreference("zipcode", value);
                    } else {
                        MagnoliaSDK.setUserPreference("city_name", value);
                    }
                    // A stored zipcode or city now fails the prompt condition, so fetchOffer
                    // starts the fetch directly.
                    activity.setContentView(viewBuilder.createLoadingView());
                    fetchOffer();
                    return;
                }
            }
            // An input screen that returns null or an empty value ends the flow at the close
            // screen.
            activity.showCloseScreen();
        }

    }

    @Override
    public void onResume() {
        // Only a fetch that was running when onPause ran is restarted. A new task is needed
        // because an AsyncTask can execute only once.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = new OfferFetchTask();
            fetchTask.execute();
        }
    }

    @Override
    public void onPause() {
        if (fetchTask != null) {
            // The reference is kept so onResume can restart the fetch, which posts a new timeout.
            fetchTask.cancel(true);
            handler.removeCallbacks(this);
        }
    }

    private class OfferFetchTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A 10000 ms timeout is posted for every execute; onPostExecute and onPause remove it,
            // and run consumes it.
            handler.postDelayed(OfferLoader.this, 10000);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            MagnoliaSDK.logMessage("getting offer....");
            return OfferManager.getInstance().fetchOffer();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The timeout is removed first so run cannot fire after this result is handled.
            handler.removeCallbacks(OfferLoader.this);
            fetchTask = null;
            if (result != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("offer", result);
                // commit writes the flag synchronously before the offer screen opens.
                activity.getSharedPreferences("magsdk_general_pref",
                        Context.MODE_PRIVATE).edit().putBoolean("no_offer_shown", true).commit();
                activity.showScreen(OfferScreen.class, args);
            } else {
                handleNoOffer();
            }
        }
    }

}
