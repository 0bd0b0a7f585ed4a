/*
 * Exchanges offers with a server over HTTP. fetchOffer GETs one offer, checks it and trims its
 * delivery types; submitOffer POSTs the user's action on an offer along with saved user data
 * points. Both start from buildRequestParams, which adds a stored request counter, the session key
 * from the last fetched offer, location and user preferences. One shared instance holds that
 * session key, and its two network methods are synchronized, so fetches and submissions never
 * overlap. Failures are logged and reported as null.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfferManager
{
  private static final OfferManager instance = new OfferManager();
  /**
   * Session key from the last successful fetch; 0 means none, and it is reset whenever the stored
   * counter reads 1.
   */
  private long sessionPk = 0L;


  public static OfferManager getInstance()
  {
    return instance;
  }


  private OfferManager()
  {
  }


  /**
   * Returns the checked offer on HTTP 200, or null for any other status, an exception or an
   * invalid offer. The stored request counter is advanced before the request is sent, even if the
   * request then fails. It blocks on network I/O.
   */
  public synchronized JSONObject fetchOffer()
  {
    List<NameValuePair> params = buildRequestParams(true);

    HttpEntity entity = null;
    try
    {
      DefaultHttpClient client = new DefaultHttpClient();

      String paramString = URLEncodedUtils.format(params, "utf-8");
      URL url = new URL(MagnoliaSDK.buildPlacementUrl()
          + "offer/get/?"
          + paramString);

      // Basic credentials made of publisher id and app key, scoped to the exact host and port of
      // the request URL.
      client.getCredentialsProvider().setCredentials(
        new AuthScope(url.getHost(), url.getPort()),
        new UsernamePasswordCredentials(MagnoliaSDK.getPublisherId(), MagnoliaSDK.getAppKey()));

      HttpGet httpGet = new HttpGet(url.toString());
      httpGet.addHeader("Accept", "application/json");

      HttpResponse response = client.execute(httpGet);

      entity = response.getEntity();
      InputStream entityReader = entity.getContent();
      InputStreamReader streamReader = new InputStreamReader(entityReader);
      char[] chars = new char[4096];
      int read = 0;
      StringBuilder entityContent = new StringBuilder();
      // The whole body is read before the status is checked, so the error text can be logged on
      // failure.
      while ((read = streamReader.read(chars)) > 0)
      {
        entityContent.append(chars, 0, read);
      }

      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
      {
        JSONObject result = new JSONObject(entityContent.toString());
        // optLong gives 0 when the field is absent, which clears the session so later requests
        // omit session_pk.
        sessionPk = result.optLong("session_pk");
        return validateOffer(result);
      }
      else
      {
        MagnoliaSDK.logMessage("getOffer(): " + entityContent.toString());
        Log.e(MagnoliaSDK.logTag, "getNextOffeR(): " + entityContent.toString());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // consumeContent releases the connection on every path; its IOException is ignored.
      try
      {
        if (entity != null)
          entity.consumeContent();
      }
      catch (IOException e)
      {
      }
    }

    return null;
  }

  /**
   * Runs submitOffer on a new thread and discards its result. The only ordering is that the
   * synchronized methods do not overlap.
   */
  public void submitOfferAsync(final JSONObject offer, final String userAction)
  {
    new Thread(new Runnable() {
      @Override
      public void run()
      {
        OfferManager.getInstance().submitOffer(offer, userAction);
      }}).start();
  }

  /**
   * Returns the same offer object on HTTP 200 and null otherwise. Unlike fetchOffer, it does not
   * advance the request counter.
   */
  public synchronized JSONObject submitOffer(JSONObject offer, String action)
  {
    List<NameValuePair> params = buildRequestParams(false);

    HttpEntity entity = null;
    try
    {
      DefaultHttpClient client = new DefaultHttpClient();

      // For each data point name in the offer, a saved value that parses as a JSON array is sent
      // as repeated params: saved ["a","b"] for "pets" adds pets=a and pets=b. A plain string is
      // added once, and only if no param of that name is already present.
      JSONArray dataPoints = offer.optJSONArray("datapoints");
      if (dataPoints != null && dataPoints.length() > 0)
      {
        for (int i=0; i < dataPoints.length(); i++)
        {
          String datapoint = dataPoints.optString(i);
          String savedValue = MagnoliaSDK.getUserPreference(datapoint);
          if (savedValue != null)
          {
            try
            {
              JSONArray allValues = new JSONArray(savedValue);
              for (int j=0; j < allValues.length(); j++)
                params.add(new BasicNameValuePair(datapoint, allValues.optString(j)));
            }
            catch (JSONException e)
            {
              addUniqueParam(new BasicNameValuePair(datapoint, savedValue), params);
            }
          }
        }
      }

      params.add(new BasicNameValuePair("user_action", action));

      // The offer id becomes a path segment; a missing id gives "offer//".
      URL url = new URL(MagnoliaSDK.buildPlacementUrl() + String.format("offer/%s/",
          offer.optString("offer_id")));

      client.getCredentialsProvider().setCredentials(
        new AuthScope(url.getHost(), url.getPort()),
        new UsernamePasswordCredentials(MagnoliaSDK.getPublisherId(), MagnoliaSDK.getAppKey()));

      HttpPost postRequest = new HttpPost(url.toString());
      postRequest.addHeader("Accept", "application/json");
      postRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

      HttpResponse response = client.execute(postRequest);

      entity = response.getEntity();
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
      {
        return offer;
      }
      else
      {
        InputStream entityReader = entity.getContent();
        InputStreamReader streamReader = new InputStreamReader(entityReader);
        char[] chars = new char[4096];
        int read = 0;
        StringBuilder entityContent = new StringBuilder();
        while ((read = streamReader.read(chars)) > 0)
          entityContent.append(chars, 0, read);

        Log.e(MagnoliaSDK.logTag, "submit error request: " + url + " params: " + params);
        Log.e(MagnoliaSDK.logTag, "submit error response: " + entityContent.toString());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (entity != null)
          entity.consumeContent();
      }
      catch (IOException e)
      {
      }
    }

    return null;
  }

  /**
   * The current counter is added before it is advanced, so a first install sends 1, then 2, 3 and
   * so on; with increment false the current value is sent without advancing it.
   */
  private List<NameValuePair> buildRequestParams(boolean increment)
  {
    SharedPreferences prefs = MagnoliaSDK.getContext().getSharedPreferences(
        "magsdk_general_pref", Context.MODE_PRIVATE);
    long requestsMade = prefs.getLong("offer_manager_request_count", 1L);
    // A counter of 1 marks a fresh start, so any session key from earlier is dropped.
    if (requestsMade == 1L)
      sessionPk = 0L;

    List<NameValuePair> params = MagnoliaSDK.buildRequestParams();

    params.add(new BasicNameValuePair("request_count", String.valueOf(requestsMade)));
    if (increment)
    {
      requestsMade++;
      SharedPreferences.Editor edit = prefs.edit();
      edit.putLong("offer_manager_request_count", requestsMade);
      edit.commit();
    }

    if (sessionPk != 0L)
      params.add(new BasicNameValuePair("session_pk", String.valueOf(sessionPk)));

    String zipcode = MagnoliaSDK.getUserPreference("zipcode");
    String cityName = MagnoliaSDK.getUserPreference("city_name");
    String countryCode = MagnoliaSDK.getUserPreference("country_code");

    if (!TextUtils.isEmpty(countryCode))
    {
      params.add(new BasicNameValuePair("country_code", countryCode));
    }
    // The zipcode is sent only when the saved country code is in the list of postal-code
    // countries.
    if (!TextUtils.isEmpty(zipcode) &&
        ResourceLoader.getPostalCodeCountries().contains(countryCode))
    {
      params.add(new BasicNameValuePair("zipcode", zipcode));
    }
    if (!TextUtils.isEmpty(cityName))
    {
      params.add(new BasicNameValuePair("city_name", cityName));
    }

    Location location = MagnoliaSDK.getLastLocation();
    if (location != null)
    {
      params.add(new BasicNameValuePair("location_lat",
          String.valueOf(location.getLatitude())));
      params.add(new BasicNameValuePair("location_lon",
          String.valueOf(location.getLongitude())));
    }

    String advertisingId = MagnoliaSDK.getAdvertisingId();
    String deviceKey = MagnoliaSDK.getDeviceKey();
    // The two values are sent only as a pair; if either is empty, neither is added.
    if (!TextUtils.isEmpty(advertisingId) && !TextUtils.isEmpty(deviceKey))
    {
      params.add(new BasicNameValuePair("carrier_code",advertisingId));
      params.add(new BasicNameValuePair("carrier_name", deviceKey));
    }

    // Each enabled offer type becomes a repeated capabilities param.
    final Set<String> enabledTypes = MagnoliaSDK.getEnabledOfferTypes();
    for (String type : enabledTypes)
    {
      params.add(new BasicNameValuePair("capabilities", type));
    }

    return params;
  }

  /**
   * Adds param only when no entry of the same name exists, and returns whether it was added.
   */
  private boolean addUniqueParam(NameValuePair param, List<NameValuePair> params) {
    Iterator<NameValuePair> itr = params.iterator();
    while (itr.hasNext()) {
        if (itr.next().getName().equals(param.getName()))
            return false;
    }
    params.add(param);
    return true;
  }

  /**
   * An offer with an empty or missing offer_id, title or description, or with a missing or empty
   * delivery_types array, becomes null and is logged. A valid offer goes on to delivery type
   * trimming.
   */
  public JSONObject validateOffer(JSONObject offer)
  {
    if (TextUtils.isEmpty(offer.optString("offer_id"))) {
        offer = null;
    }
    else if (TextUtils.isEmpty(offer.optString("title"))) {
        offer = null;
    }
    else if (TextUtils.isEmpty(offer.optString("description"))) {
        offer = null;
    }
    else if (offer.optJSONArray("delivery_types") == null) {
        offer = null;
    }
    else if (offer.optJSONArray("delivery_types").length() == 0)
    {
      offer = null;
    }

    if (offer == null) {
        Log.e(MagnoliaSDK.logTag, "malformed server response");
    }
    return normalizeDeliveryTypes(offer);
  }

  /**
   * Drops empty entries and keeps at most two delivery types. With more than two and "viewnow"
   * present, the result is the first other type followed by viewnow, so [email, sms, viewnow]
   * becomes [email, viewnow]; without viewnow, the first two are kept. The offer is changed in
   * place and returned.
   */
  public JSONObject normalizeDeliveryTypes(JSONObject offer)
  {
    if (offer == null) {
        return null;
    }
    JSONArray dtypes = offer.optJSONArray("delivery_types");
    List<String> filteredTypes = new LinkedList<String>();
    for (int i=0; i < dtypes.length(); i++)
    {
      String type = dtypes.optString(i);
      if (!TextUtils.isEmpty(type))
        filteredTypes.add(type);
    }

    if (filteredTypes.size() > 2)
    {
      if (filteredTypes.contains("viewnow"))
      {
        filteredTypes.remove("viewnow");
        String firstOtherType = filteredTypes.get(0);
        filteredTypes.clear();
        filteredTypes.add(firstOtherType);
        filteredTypes.add("viewnow");
      }
      else
      {
        while (filteredTypes.size() > 2)
          filteredTypes.remove(filteredTypes.size() - 1);
      }
    }

    JSONArray newValue = new JSONArray();
    for (String type : filteredTypes)
      newValue.put(type);
    try
    {
      // Replaces the old array; if put throws, the original array stays.
      offer.put("delivery_types", newValue);
    }
    catch (Exception e)
    {
    }

    return offer;
  }
}
