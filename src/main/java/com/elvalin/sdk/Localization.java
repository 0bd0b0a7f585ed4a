/*
 * Translates text keys through a key=value table loaded from a classpath file for the device's
 * language, and falls back to the "en" file when that gives no entries. The single instance
 * reloads whenever the default locale's language differs from the one loaded. A key with no entry
 * is returned unchanged.
 */
package com.elvalin.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Localization {
    private static Localization instance;
    private String currentLanguage;
    private Map<String, String> strings = new HashMap<String, String>();

    private static Localization getInstance() {
        if (instance == null) {
            instance = new Localization();
        }
        return instance;
    }

    private Localization() {}

    public static String localize(String text) {
        return getInstance().lookup(text);
    }

    public String lookup(String text) {
        String language = Locale.getDefault().getLanguage();
        // currentLanguage stays null after a failed load, so the next lookup tries again.
        if (!language.equals(currentLanguage)) {
            loadLanguage(language);
            if (strings.isEmpty()) {
                loadLanguage("en");
            }
        }
        String ret = strings.get(text);
        return ret == null ? text : ret;
    }

    private void loadLanguage(String lang) {
        int i = 0;
        InputStream input = null;
        try {
            currentLanguage = null;
            strings.clear();
            input = getClass().getResourceAsStream("/magsdk_res/strings/" + lang + ".txt");
            if (input == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line = null;
            while ((line = reader.readLine()) != null) {
                i++;
                int index = line.indexOf('=');
                // Lines with no '=', or with '=' first or last, are skipped, so keys and values
                // are never empty; "ok=OK" maps ok to OK. The logged number is the zero-based line
                // index.
                if (index <= 0 || index == (line.length() - 1)) {
                    Log.w("LocalizationManager", "bad line at " + (i - 1));
                    continue;
                }
                // Each literal backslash followed by n in a value becomes a real line break.
                strings.put(line.substring(0, index), line.substring(index + 1).replace("\\n", "\n"));
            }
            currentLanguage = lang;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
