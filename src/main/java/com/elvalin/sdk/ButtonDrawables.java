/*
 * Builds pressable rectangular button backgrounds in two shades. Each method returns a new
 * StateListDrawable. The focused, pressed and selected states share one vertical gradient with a
 * thicker accent stroke, and the default state uses the same gradient with a thinner grey stroke.
 */
package com.elvalin.sdk;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public final class ButtonDrawables {
    public static Drawable lightButtonBackground() {
        // StateListDrawable uses the first added state set that matches the view's current state,
        // so the specific states must be added before the empty catch-all set.
        StateListDrawable states = new StateListDrawable();

        GradientDrawable pressed = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xfff0f0f0, 0xffffffff });
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setStroke(4, 0xFFF17B09);

        states.addState(new int[] { android.R.attr.state_focused }, pressed);
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] { android.R.attr.state_selected }, pressed);

        GradientDrawable normal = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xfff0f0f0, 0xffffffff });
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setStroke(2, 0xFF7F7F7F);

        // An empty state array matches any state, so added last it applies only when none of the
        // three states above does.
        states.addState(new int[] { }, normal);

        return states;
    }

    public static Drawable darkButtonBackground() {
        StateListDrawable states = new StateListDrawable();

        // The dark variant has the same structure as the light one; only the two gradient colours
        // differ.
        GradientDrawable pressed = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffcccccc, 0xff969696 });
        pressed.setShape(GradientDrawable.RECTANGLE);
        pressed.setStroke(4, 0xFFF17B09);

        states.addState(new int[] { android.R.attr.state_focused }, pressed);
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[] { android.R.attr.state_selected }, pressed);

        GradientDrawable normal = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffcccccc, 0xff969696 });
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setStroke(2, 0xFF7F7F7F);

        states.addState(new int[] { }, normal);

        return states;
    }
}
