/*
 * Checks, without the offer server, the loaders that read the SDK's bundled strings, drawables,
 * postal-code countries and config from the class path. Localization and ResourceLoader are called
 * directly, and every expected value depends on the resource files holding the keys and images
 * named here.
 */
package com.elvalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The strings, drawables and data files the SDK loads from its class path.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void loadsStringsDrawablesPostalCountriesAndConfig() {
        assertEquals("Terms of use", Localization.localize("tos"));
        assertNotNull(ResourceLoader.loadDrawable("back", RuntimeEnvironment.getApplication().getResources()));
        assertTrue(ResourceLoader.getPostalCodeCountries().contains("us"));
        assertFalse(ResourceLoader.getPostalCodeCountries().contains("ae"));
        ResourceLoader.loadConfig();
        assertEquals("http://127.0.0.1:8765/api/demo-placement/", MagnoliaSDK.buildPlacementUrl());
    }

    @Test
    public void localizationKeepsWellFormedLinesAndFallsBackToEnglish() {
        Locale.setDefault(new Locale("xx"));
        // Locale.setDefault changes the default locale for the rest of the JVM; the expected b=c
        // shows that a value may itself contain an equals sign.
        assertEquals("b=c", Localization.localize("a"));
        assertEquals("one\ntwo", Localization.localize("lines"));
        assertEquals("empty", Localization.localize("empty"));
        assertEquals("tos", Localization.localize("tos"));
        Locale.setDefault(Locale.GERMAN);
        // Under German the English text is expected; a key found nowhere comes back as the key
        // itself.
        assertEquals("Terms of use", Localization.localize("tos"));
        assertEquals("no_such_key", Localization.localize("no_such_key"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void drawablesComeFromTheDensityFolderElseTheDefaultOneScaled() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // With hdpi, the density folder's image is expected at width 4, and an image only in the
        // default folder is scaled, giving width 6.
        assertEquals(4, ResourceLoader.loadDrawable("test_density", res).getIntrinsicWidth());
        assertEquals(6, ResourceLoader.loadDrawable("test_default", res).getIntrinsicWidth());
        assertNotNull(ResourceLoader.loadDrawable("test_patch", res));
        assertTrue(ResourceLoader.loadDrawable("test_states", res) instanceof StateListDrawable);
        // null is expected both for test_no_states and for a name with no file.
        assertNull(ResourceLoader.loadDrawable("test_no_states", res));
        assertNull(ResourceLoader.loadDrawable("missing", res));
    }
}
