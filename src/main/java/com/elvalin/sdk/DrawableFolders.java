/*
 * Maps a screen density value to the name of its drawable resource folder, ending in a slash.
 */
package com.elvalin.sdk;

import android.util.DisplayMetrics;

import java.lang.reflect.Field;

class DrawableFolders
{
  // looked up by reflection because older API levels lack DENSITY_XHIGH
  static Field densityXhighField = null;
  static {
    try
    {
      densityXhighField = DisplayMetrics.class.getField("DENSITY_XHIGH");
    }
    catch (Exception e)
    {
    }
  }


  /**
   * Low, medium and high map directly. Extra-high is compared through the reflected field, and any
   * other value, or a platform without that field, gives "drawable/".
   */
  public static String getDrawableFolder(int dpi)
  {
    switch (dpi) {
    case DisplayMetrics.DENSITY_LOW:
        return "drawable-ldpi/";
    case DisplayMetrics.DENSITY_MEDIUM:
        return "drawable-mdpi/";
    case DisplayMetrics.DENSITY_HIGH:
        return "drawable-hdpi/";
    default:
        try
        {
          if (densityXhighField != null && dpi == densityXhighField.getInt(null))
            return "drawable-xhdpi/";
        }
        catch (Exception e){}
        return "drawable/";
    }
  }
}
