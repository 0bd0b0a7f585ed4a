/*
 * Loads drawables, text and settings bundled as classpath resources, both under /magsdk_res and at
 * the root. loadDrawable looks for a density-specific image first and a default-density one
 * second. decodeDrawable tries .png, .9.png and .json in that order, and a .json file describes a
 * state list whose states name further drawables loaded the same way. readText backs the JSON
 * readers, loadConfig passes config.json values to MagnoliaSDK, and getPostalCodeCountries caches
 * a lowercased list.
 */
package com.elvalin.sdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResourceLoader {
	static List<String> postalCodeCountries;
	
	public static Drawable loadDrawable(String name, Resources res) {
		if(TextUtils.isEmpty(name) || res == null)
			return null;
		DisplayMetrics metrics = res.getDisplayMetrics();
		StringBuilder pathBuilder = new StringBuilder("/magsdk_res/");
		// DrawableFolders supplies the folder segment for the screen density, which sits between
		// /magsdk_res/ and the name.
		pathBuilder.append(DrawableFolders.getDrawableFolder(metrics.densityDpi));
		pathBuilder.append(name);
		Drawable ret = decodeDrawable(pathBuilder.toString(), metrics.densityDpi, res);
		// in case the density-version isn't available, load the default-density version and scale it
		if(ret == null) {
			pathBuilder.setLength(0);
			pathBuilder.append("/magsdk_res/drawable/");
			pathBuilder.append(name);
			ret = decodeDrawable(pathBuilder.toString(), DisplayMetrics.DENSITY_DEFAULT, res);
		}
		return ret;
	}
	
	private static Drawable decodeDrawable(String pathTemplate, int density, Resources res) {
		boolean loadNinePatch = false;
		// The name carries no extension; the three suffixes are tried in order and the first one
		// found is used.
		InputStream input = ResourceLoader.class.getResourceAsStream(pathTemplate + ".png");
		if(input == null) {
			input = ResourceLoader.class.getResourceAsStream(pathTemplate + ".9.png");
			loadNinePatch = true;
		}
		if(input == null) { // still nothing. Try .json
		    input = ResourceLoader.class.getResourceAsStream(pathTemplate + ".json");
		    if(input == null) {
		        return null; // give up
		    }
		    // readText, called from loadStateDrawable, closes this stream.
		    return loadStateDrawable(input, res);
		} 
		Drawable ret = null;
		if(loadNinePatch) {
			// Nine-patch images are decoded without the density options used below.
			ret = Drawable.createFromStream(input, null);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The source and target densities make BitmapFactory scale the bitmap, so an image
			// marked 160 dpi shown at 320 dpi comes out twice as wide and tall.
			opts.inDensity = density;
			opts.inTargetDensity = res.getDisplayMetrics().densityDpi;
			Bitmap bmp = BitmapFactory.decodeStream(input, null, opts);
			if(bmp != null)
				ret = new BitmapDrawable(res, bmp);
		}
		if(input != null) {
			try {
				input.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public static String readText(InputStream input) {
		if(input == null) {
			return null;
		}
		try {
			// available() only sizes the builder. The loop reads until the end of the stream, and
			// the stream is closed in every case.
			StringBuilder builder = new StringBuilder(input.available());
			// Text is decoded as UTF-8, and null is returned for a null stream or an IOException.
			BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
			{
				char[] buffer = new char[2048];
				int numRead = 0;
				while((numRead = reader.read(buffer)) > 0) {
					builder.append(buffer, 0, numRead);
				}
			}
			return builder.toString();
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				input.close();
			} catch(IOException e) {
			}
		}
	}
	
	private static Drawable loadStateDrawable(InputStream input, Resources res) {
        try {
            String data = readText(input); 
            JSONObject json = new JSONObject(data);
            StateListDrawable ret = new StateListDrawable();
            boolean ok = false;
            {
                Drawable state = null;
                // optString gives an empty string for a missing key, and loadDrawable turns that
                // into null, so absent states are skipped. Each named drawable is loaded
                // recursively, so it may itself be a .json state list.
                state = loadDrawable(json.optString("focused"), res);
                if(state != null) {
                    ret.addState(new int[]{android.R.attr.state_focused}, state);
                    ok = true;
                }
                state = loadDrawable(json.optString("pressed"), res);
                if(state != null) {
                    ret.addState(new int[]{android.R.attr.state_pressed}, state);
                    ok = true;
                }
                state = loadDrawable(json.optString("selected"), res);
                if(state != null) {
                    ret.addState(new int[]{android.R.attr.state_selected}, state);
                    ok = true;
                }
                state = loadDrawable(json.optString("checked"), res);
                if(state != null) {
                    ret.addState(new int[]{android.R.attr.state_checked}, state);
                    ok = true;
                }
                state = loadDrawable(json.optString("normal"), res);
                if(state != null) {
                    // The empty state set matches any state, so normal goes last. A
                    // StateListDrawable uses the first entry that matches, which makes focused,
                    // pressed, selected, checked the order of priority.
                    ret.addState(new int[]{}, state);
                    ok = true;
                }
            }
            // A state list with no loaded state gives null, and so does any parse failure.
            if(!ok) {
                return null;
            }
            return ret;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	public static void loadConfig() {
		InputStream input = ResourceLoader.class.getResourceAsStream("/config.json");
		if(input == null) {
			return;
		}
		try {
			String data = readText(input); 
			JSONObject json = new JSONObject(data);
			String entry = null;
			// Each setting is passed on only when its key is present and non-empty; missing or
			// empty keys cause no call.
			if(!TextUtils.isEmpty(entry = json.optString("api_base_url"))) {
				MagnoliaSDK.setApiBaseUrl(entry);
			}
			if(!TextUtils.isEmpty(entry = json.optString("api_placement_id"))) {
				MagnoliaSDK.setPlacementId(entry);
			}
			if(!TextUtils.isEmpty(entry = json.optString("api_username"))) {
				MagnoliaSDK.setUsername(entry);
			}
			if(!TextUtils.isEmpty(entry = json.optString("api_password"))) {
				MagnoliaSDK.setPassword(entry);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(input != null) {
				try {
					input.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static List<String> getPostalCodeCountries() {
		if(postalCodeCountries != null) {
			return postalCodeCountries;
		}
		InputStream input = ResourceLoader.class.getResourceAsStream("/postalcodes_countries.json");
		List<String> ret = new ArrayList<String>();
		// A missing resource returns a new empty list without caching it, so the next call looks
		// again.
		if(input == null) {
			return ret;
		}
		try {
			String data = readText(input); 
			JSONArray json = new JSONArray(data);
			for(int i = 0; i < json.length(); ++i) {
				ret.add(json.getString(i).toLowerCase());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The list is cached even after a parse error and keeps the entries read before the
		// failure.
		postalCodeCountries = ret;
		return ret;
	}
}
