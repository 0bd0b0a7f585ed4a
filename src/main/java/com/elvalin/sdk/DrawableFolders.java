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
   * Maps a density in dpi to a drawable folder prefix. Unknown densities, and xhigh when the
   * constant is unavailable, fall back to "drawable/".
   */
  public static String getDrawableFolder(int dpi)
  {
    switch (dpi) {
    case 120:
        return "drawable-ldpi/";
    case 160:
        return "drawable-mdpi/";
    case 240:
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
