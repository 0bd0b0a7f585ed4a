package com.elvalin.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Hosts the offer flow as a stack of screens, starting with RedirectScreen. The top screen gets the
 * pause, resume and back events, and a screen that returns hands its result to the one below it.
 */
public class OfferActivity extends Activity {
    private final LinkedList<Screen> screens = new LinkedList<Screen>();
    // The view each screen set last, shown again when the screen above it returns.
    private final Map<Screen, View> views = new HashMap<Screen, View>();
    private DialogViewFactory viewBuilder;
    // The first onResume follows no pause, so the top screen gets a resume only after a pause.
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewBuilder = new DialogViewFactory(this);
        showScreen(RedirectScreen.class, null);
    }

    public DialogViewFactory getViewBuilder() {
        return viewBuilder;
    }

    /**
     * Opens a screen over the current one. It is on the stack before its setup runs, so setup may
     * already return, replace or close.
     */
    public void showScreen(Class<? extends Screen> screenClass, Map<String, Object> args) {
        Screen screen = Screen.createScreen(screenClass);
        if (screen != null) {
            screens.push(screen);
            screen.open(this, args);
        }
    }

    /**
     * Closes the top screen and hands its result, null on close or back, to the screen below. With
     * none left the activity finishes.
     */
    public void deliverResult(Map<String, Object> result) {
        Screen closed = screens.pop();
        views.remove(closed);
        Screen top = screens.peek();
        if (top == null) {
            finish();
            return;
        }
        if (views.containsKey(top)) {
            super.setContentView(views.get(top));
        }
        top.onResult(closed.getClass(), result);
    }

    /**
     * Swaps the top screen for a new one. The screen below gets no result.
     */
    public void replaceScreen(Class<? extends Screen> screenClass, Map<String, Object> args) {
        views.remove(screens.pop());
        showScreen(screenClass, args);
    }

    /**
     * Ends the flow: every open screen is cancelled, then the activity finishes.
     */
    public void showCloseScreen() {
        while (!screens.isEmpty()) {
            screens.pop().onCancel();
        }
        views.clear();
        finish();
    }

    @Override
    public void setContentView(View view) {
        views.put(screens.peek(), view);
        super.setContentView(view);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (!screens.isEmpty()) {
            screens.peek().onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused && !screens.isEmpty()) {
            screens.peek().onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press the top screen doesn't take closes the flow.
        if (screens.isEmpty() || !screens.peek().onBackPressed()) {
            showCloseScreen();
        }
    }
}
