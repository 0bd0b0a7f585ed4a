/*
 * Static helpers that read device and account details from Android services. getDeviceHash joins
 * the telephony device id with the Android id and returns their MD5 as hex text. getAccountEmail
 * reads the first account of one type through reflection and filters it with isValidEmail.
 * hasTelephony and the two SIM methods query the package manager and the telephony manager. Each
 * method catches its own failures and returns a fallback value instead of throwing.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceInfo
{
  public static String getDeviceHash(Context context)
  {
    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    String phoneId = null;
    TelephonyManager telephonyManager = (TelephonyManager)context.
        getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      if (telephonyManager != null)
        phoneId = telephonyManager.getDeviceId();
    }
    catch (Exception e)
    {
      // most likely missing READ_PHONE_STATE permission
      Log.e("Needed permission", "Please add READ_PHONE_STATE permission");
    }

    // Missing ids become empty strings so the join never contains the text "null"; with both
    // missing, the digest is of empty input.
    if (phoneId == null)
        phoneId = "";
    if (deviceId == null)
        deviceId = "";

    String physicalId = phoneId + deviceId;
    MessageDigest md5 = null;
    try
    {
      md5 = MessageDigest.getInstance("md5");
    }
    catch (NoSuchAlgorithmException e)
    {
    }

    // If MD5 is unavailable, the raw joined ids are returned instead of a digest.
    if (md5 == null)
    {
      return physicalId;
    }
    else
    {
      md5.update(physicalId.getBytes());

      byte[] digest = md5.digest();
      StringBuffer result = new StringBuffer();
      // Each byte is masked to 0-255 and written as hex with no leading zero, so 0x0A becomes "a"
      // and 0xFF becomes "ff".
      for (int i=0; i<digest.length; i++)
          result.append(Integer.toHexString(0xFF & digest[i]));

      return result.toString();
    }
  }

  public static String getAccountEmail(Context context)
  {
    try
    {
      // Without the permission this returns before touching accounts.
      if (context.checkCallingOrSelfPermission("android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_DENIED)
      {
        return null;
      }

      // The account service name, class and methods are reached by reflection. A missing class,
      // field or method throws, is caught below, and leads to null.
      Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
      Object accountManager = context.getSystemService((String)Context.class.getField("ACCOUNT_SERVICE").get(null));
      if (accountManager == null)
        return null;
      Method getByType = accountManagerClass.getMethod("getAccountsByType", new Class[] { String.class });
      Class<?> accountClass = Class.forName("android.accounts.Account");
      Object accounts = getByType.invoke(accountManager, new Object[] { "com.google" });
      // Only the first returned account is used; an empty array falls through to return null.
      if (Array.getLength(accounts) > 0)
      {
        Object primaryAccount = Array.get(accounts, 0);
        String result = (String)accountClass.getField("name").get(primaryAccount);
        if (!isValidEmail(result))
          return null;
        // block googlemail addresses
        if (result.toLowerCase().indexOf("googlemail") != -1)
          return null;
        return result;
      }
    }
    catch (Throwable t)
    {
      Log.d(MagnoliaSDK.logTag, "could not get email address: " + t.getMessage());
    }

    return null;
  }

  public static boolean isValidEmail(String email)
  {
    if (TextUtils.isEmpty(email))
      return false;

    String emailRegex = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
        "\\@" +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
        "(" +
        "\\." +
        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
        ")+";

    if (email.matches(emailRegex))
    {
      return true;
    }

    return false;
  }

  /**
   * FEATURE_TELEPHONY and hasSystemFeature are looked up by reflection. If either is missing or
   * the call throws, the method assumes telephony is present and returns true.
   */
  public static boolean hasTelephony(Context context)
  {
    try
    {
      Field feat = PackageManager.class.getField("FEATURE_TELEPHONY");
      Method hasFeatMethod = PackageManager.class.getMethod("hasSystemFeature", String.class);
      return ((Boolean)hasFeatMethod.invoke(context.getPackageManager(), new Object[] { feat.get(null) })).booleanValue();
    }
    catch (Throwable t)
    {
    }

    return true;
  }

  /**
   * Returns null unless the SIM reports ready, and also when the service is absent, since the null
   * manager throws inside the try.
   */
  public static String getSimOperator(Context context)
  {
    try
    {
      TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      if (mgr.getSimState() != TelephonyManager.SIM_STATE_READY)
        return null;
      return mgr.getSimOperator();
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public static String getSimOperatorName(Context context)
  {
    try
    {
      TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      if (mgr.getSimState() != TelephonyManager.SIM_STATE_READY)
        return null;
      return mgr.getSimOperatorName();
    }
    catch (Throwable t)
    {
      return null;
    }
  }
}
