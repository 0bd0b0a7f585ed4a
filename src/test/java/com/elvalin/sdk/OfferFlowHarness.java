/*
 * Sets up Robolectric so the SDK runs as it does in a host app, against one OfferServer started on
 * a free port for the whole test class. It also gives subclasses helpers to drive the offer
 * screens. Before each test, startSdk fakes mounted storage, the storage permission and telephony,
 * then initializes MagnoliaSDK, points it at the server and empties the server's request queue. A
 * test opens the flow with openFlow, waits for screen text with awaitText and acts with click and
 * enter. It then checks what reached the server with awaitFetch and awaitSubmission, which take
 * requests off the queue in arrival order.
 */
package com.elvalin.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalin.stubs.OfferServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the SDK the way a host app does, against the offer-server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OfferFlowHarness {
    /**
     * Shared by every test of a subclass: it is started once in startServer and stopped once in
     * stopServer, so only its request queue is reset per test, in startSdk.
     */
    protected static OfferServer server;
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; getPort reads the chosen one, and startSdk
        // builds the API base URL from it.
        server = new OfferServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startSdk() {
        app = RuntimeEnvironment.getApplication();
        // These are set before MagnoliaSDK.initialize, so it starts with external storage mounted,
        // write permission granted and a telephony feature present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MagnoliaSDK.initialize(app);
        // Every SDK request goes to the local stub; a test that wants a different endpoint, such
        // as a silent socket, sets the URL again after this.
        MagnoliaSDK.setApiBaseUrl("http://127.0.0.1:" + server.getPort() + "/api/");
        MagnoliaSDK.setShouldAskForPostalCode(true);
        // Cleared last, after initialize, so awaitFetch and awaitSubmission see nothing recorded
        // before this point of setup.
        server.requests.clear();
    }

    /** Stores the country and zipcode a returning user has, so the flow fetches at once. */
    protected static void knownUser(String country) {
        MagnoliaSDK.setUserPreference("country_code", country);
        MagnoliaSDK.setUserPreference("zipcode", "12345");
    }

    /**
     * showOffer only asks for an activity to start, and Robolectric records that intent instead of
     * launching it. The intent is taken from the shadow and built into an OfferActivity, which
     * setup takes through create, start and resume. The activity may still be loading, so callers
     * wait with awaitText or click.
     */
    protected OfferActivity openFlow() {
        MagnoliaSDK.showOffer(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
    }

    /** Idles the main looper, while background work runs, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // The ten-second limit is wall-clock time, because background threads run in real time
        // while the main looper only moves when idled here.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-thread tasks posted so far, including UI updates posted by background
            // work, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, so the loop ends here once ten seconds have passed
                // without the condition holding.
                fail("timed out");
            }
            try {
                // A short real sleep gives background threads time to post more work before the
                // looper is idled again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The shown view whose text is the given one, or null. */
    protected static TextView find(Activity activity, String text) {
        // The whole text must match exactly; getText returns a CharSequence, so it is turned into
        // a String before the comparison.
        return (TextView) find(activity, view -> view instanceof TextView
                && text.equals(((TextView) view).getText().toString()));
    }

    protected static View find(Activity activity, Predicate<View> match) {
        // Searches only the activity's own window, from its decor view down; views in other
        // windows are not reached.
        return find(activity.getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match) {
        // A hidden or gone view hides its whole subtree, so neither it nor any child can match,
        // even a child marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first, children in index order; the first match wins, so when two views show
            // the same text the earlier one in the tree is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static TextView awaitText(Activity activity, String text) {
        // The view is looked up again after waiting, because the condition keeps no result; both
        // lookups see the same idled state.
        await(() -> find(activity, text) != null);
        return find(activity, text);
    }

    protected static void click(Activity activity, String text) {
        // Waiting for the view first means a click right after a screen change does not fail on a
        // view that has not appeared yet. Idling afterwards runs what the click posted.
        awaitText(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the screen's input field and presses its OK button. */
    protected static void enter(Activity activity, String text) {
        ((EditText) activity.findViewById(DialogViewFactory.ViewId.EDIT.getCode())).setText(text);
        // OK is found by its text, so this works only while a view showing exactly OK is
        // displayed.
        click(activity, "OK");
    }

    /** The form of the next submission with that user_action. */
    protected static JSONObject awaitSubmission(String userAction) throws Exception {
        // Any route other than the fetch counts as a submission; user_action is read with
        // optString, so a form without it never matches.
        return awaitRequest("submission " + userAction, request -> !request.getString("route").equals("offer/get/")
                && userAction.equals(request.getJSONObject("params").optString("user_action")));
    }

    protected static JSONObject awaitFetch() throws Exception {
        // Gives the query of the next offer/get/ request; any submissions recorded ahead of it are
        // taken off the queue and lost.
        return awaitRequest("fetch", request -> request.getString("route").equals("offer/get/"));
    }

    /** The params of the next request the server recorded that matches, skipping the others. */
    private static JSONObject awaitRequest(String what, RequestMatch match) throws Exception {
        while (true) {
            // Waits up to ten seconds for each request, and a null poll fails with "no " plus the
            // description. Every request taken, matching or not, leaves the queue, so a later
            // await cannot see one skipped here.
            JSONObject request = server.requests.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + what, request);
            if (match.test(request)) {
                return request.getJSONObject("params");
            }
        }
    }

    /**
     * Like Predicate, but test may throw the checked JSONException of the JSON getters used in the
     * lambdas.
     */
    private interface RequestMatch {
        boolean test(JSONObject request) throws Exception;
    }

    protected Intent nextStartedActivity() {
        // Each call pops one recorded start, so a second call gives the next intent, or null when
        // none is left.
        return shadowOf(app).getNextStartedActivity();
    }
}
