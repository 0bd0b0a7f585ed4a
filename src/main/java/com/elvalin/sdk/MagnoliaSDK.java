package com.elvalin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The SDK's static facade. The host app calls initialize once, then showOffer to open the offer
 * flow. The screens read the server settings and the stored answers from here.
 */
public final class MagnoliaSDK {
    public static final String logTag = "magsdk";
    private static Context context;
    private static String apiBaseUrl;
    private static String placementId;
    private static String username;
    private static String password;
    private static boolean shouldAskForPostalCode = true;

    private MagnoliaSDK() {
    }

    /**
     * Keeps the application context, reads /config.json and starts the image cache.
     */
    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        ResourceLoader.loadConfig();
        FileCache.initialize(context);
    }

    /**
     * Opens OfferActivity. The new-task flag lets any context, not only an activity, start it.
     */
    public static void showOffer(Context from) {
        Intent intent = new Intent(from, OfferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Returns null when the key was never set.
     */
    public static String getUserPreference(String key) {
        return getPreferences().getString(key, null);
    }

    public static void setUserPreference(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences("magsdk_user_pref", Context.MODE_PRIVATE);
    }

    public static void setApiBaseUrl(String url) {
        apiBaseUrl = url;
    }

    public static void setPlacementId(String id) {
        placementId = id;
    }

    public static void setUsername(String name) {
        username = name;
    }

    public static void setPassword(String key) {
        password = key;
    }

    public static String buildPlacementUrl() {
        return apiBaseUrl + placementId + "/";
    }

    public static String getPublisherId() {
        return username;
    }

    public static String getAppKey() {
        return password;
    }

    public static boolean getShouldAskForPostalCode() {
        return shouldAskForPostalCode;
    }

    /**
     * On by default. Off, the flow never asks for a zipcode or city.
     */
    public static void setShouldAskForPostalCode(boolean ask) {
        shouldAskForPostalCode = ask;
    }

    /**
     * The newest last-known location of all providers, or null when there is none or the
     * location permission is missing.
     */
    public static Location getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // not permitted
            }
        }
        return newest;
    }

    /**
     * A new list of the parameters every request shares. The SIM operator and its name are left
     * out when unknown.
     */
    public static List<NameValuePair> buildRequestParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("language", Locale.getDefault().getLanguage()));
        String operator = DeviceInfo.getSimOperator(context);
        if (!TextUtils.isEmpty(operator)) {
            params.add(new BasicNameValuePair("sim_operator", operator));
        }
        String operatorName = DeviceInfo.getSimOperatorName(context);
        if (!TextUtils.isEmpty(operatorName)) {
            params.add(new BasicNameValuePair("sim_operator_name", operatorName));
        }
        return params;
    }

    public static String getDeviceKey() {
        return DeviceInfo.getDeviceHash(context);
    }

    /**
     * Asks the Google Play services advertising-id client, reached by reflection; null when the
     * client is absent or fails. It blocks, so it runs off the main thread.
     */
    public static String getAdvertisingId() {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The delivery types this SDK handles. The sms and call types need telephony.
     */
    public static Set<String> getEnabledOfferTypes() {
        Set<String> types = new LinkedHashSet<String>();
        types.add("email-serverside");
        types.add("email-clientside");
        types.add("viewnow");
        types.add("cpl");
        if (DeviceInfo.hasTelephony(context)) {
            types.add("sms-serverside");
            types.add("sms-clientside");
            types.add("callnow");
        }
        return types;
    }

    public static void logMessage(String message) {
        Log.d(logTag, message);
    }
}
