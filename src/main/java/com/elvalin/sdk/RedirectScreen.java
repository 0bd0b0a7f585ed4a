/*
 * Replaces itself with OfferLoader as soon as it opens, and again whenever any child screen
 * returns a result.
 */
package com.elvalin.sdk;

import java.util.Map;

public class RedirectScreen extends Screen {
    @Override
    public void setup() {
        navigateNext();
    }

    private void navigateNext() {
        activity.replaceScreen(OfferLoader.class, null);
    }
    @Override
    public void onResult(Class<? extends Screen> id, Map<String, Object> results) {
        navigateNext();
    }
}
