/*
 * Base class for the steps of the offer flow. createScreen builds a subclass by reflection, and
 * open injects the activity, its view factory and the argument map before calling setup. The other
 * lifecycle hooks default to doing nothing.
 */
package com.elvalin.sdk;

import java.util.Map;

public abstract class Screen {
    protected OfferActivity activity;
    protected DialogViewFactory viewBuilder;
    protected Map<String, Object> args;

    /**
     * The subclass needs an accessible no-argument constructor; reflection failures are printed
     * and null is returned.
     */
    public static Screen createScreen(Class<? extends Screen> stepClass) {
        try {
            return stepClass.newInstance();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void open(OfferActivity activity, Map<String, Object> args) {
        this.activity = activity;
        this.viewBuilder = activity.getViewBuilder();
        this.args = args;
        setup();
    }

    protected abstract void setup();
    public void onPause() { }
    public void onResume() { }
    public void onCancel() { }
    public void onResult(Class<? extends Screen> id, Map<String, Object> results) { }
    public boolean onBackPressed() { return false; }

    /**
     * Subclasses that call showDialog must override it, or it throws.
     */
    protected void showDialog(int id) {
        throw new RuntimeException("showDialog not implemented for: " + getClass().getName());
    }
}
