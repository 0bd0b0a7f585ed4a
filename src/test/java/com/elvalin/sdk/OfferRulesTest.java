/*
 * Covers the branches around the main flow. These are OfferManager's checks on offer JSON, what
 * happens when no offer fits or the server stays silent, and the city prompt outside postal-code
 * countries. They also include validation of inline fields, multi-choice datapoints, back and
 * close, the call permission, and intents no app can take. Most tests read requests off the stub's
 * queue through the harness. The timeout test instead points the SDK at a socket that never
 * answers and moves the main looper's clock by hand.
 */
package com.elvalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.elvalin.sdk.DialogViewFactory.ViewId;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules and branches of loading, showing and delivering an offer.
 */
public class OfferRulesTest extends OfferFlowHarness {

    @Test
    public void validateOfferRejectsIncompleteOffersAndTwoDeliveryTypesAreKept() throws Exception {
        // validateOffer gives null when it rejects an offer and a non-null result when it accepts
        // one.
        OfferManager manager = OfferManager.getInstance();
        // Single quotes and unquoted keys are accepted by the org.json parser.
        String complete = "{offer_id: '7', title: 't', description: 'd', delivery_types: ['cpl']}";
        assertNotNull(manager.validateOffer(new JSONObject(complete)));
        // Removing any one of the four keys must make the offer invalid; the key is the assertion
        // message, so a failure names it.
        for (String key : new String[] { "offer_id", "title", "description", "delivery_types" }) {
            JSONObject offer = new JSONObject(complete);
            offer.remove(key);
            assertNull(key, manager.validateOffer(offer));
        }
        // An empty delivery_types array is rejected, just as a missing one is.
        assertNull(manager.validateOffer(new JSONObject(complete).put("delivery_types", new JSONArray())));
        // From ['', 'viewnow', 'a', 'b'] the expected result is a then viewnow, so viewnow is kept
        // over b. From ['a', '', 'b', 'c'] it is a and b: the empty string is dropped and c is cut
        // off.
        assertEquals("[\"a\",\"viewnow\"]", deliveryTypes("['', 'viewnow', 'a', 'b']"));
        assertEquals("[\"a\",\"b\"]", deliveryTypes("['a', '', 'b', 'c']"));
    }

    private static String deliveryTypes(String types) throws Exception {
        JSONObject offer = new JSONObject().put("delivery_types", new JSONArray(types));
        return OfferManager.getInstance().normalizeDeliveryTypes(offer).getJSONArray("delivery_types").toString();
    }

    @Test
    public void withNoOfferForTheLocationItAsksForTheZipcodeThenCloses() throws Exception {
        // No offer is expected for jp at the fixed location, which leads to the postal code
        // prompt.
        MagnoliaSDK.setUserPreference("country_code", "jp");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The fix has only a time, so its latitude and longitude are 0.0, yet location_lat is
        // still expected in the fetch.
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        OfferActivity activity = openFlow();
        awaitText(activity, "Enter your postal code");
        assertTrue(awaitFetch().has("location_lat"));
        enter(activity, "1000001");
        // With still no offer after the entered code, the activity is expected to finish.
        await(activity::isFinishing);
        JSONObject retry = awaitFetch();
        // Fetches without a zipcode may come first, so they are skipped until the one carrying the
        // entered code.
        while (!retry.has("zipcode")) {
            retry = awaitFetch();
        }
        assertEquals("1000001", retry.getString("zipcode"));
    }

    @Test
    public void aFetchWithNoAnswerWithin10SecondsClosesTheFlow() throws Exception {
        knownUser("us");
        // A loopback socket that is never accepted: connections wait in its backlog of 50 and get
        // no answer, so the fetch neither succeeds nor fails. try-with-resources closes it at the
        // end.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            MagnoliaSDK.setApiBaseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            OfferActivity activity = openFlow();
            // idleFor moves Robolectric's main-looper clock, not real time, so the timeout runs as
            // a delayed main-thread task. At 9 seconds the activity is still open; at 10 it is
            // finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            assertFalse(activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(activity.isFinishing());

            // A pause stops the timeout; the fetch restarted on resume gets its own 10 seconds.
            MagnoliaSDK.showOffer(app);
            ActivityController<OfferActivity> paused = Robolectric.buildActivity(OfferActivity.class, nextStartedActivity())
                    .setup().pause();
            // 11 seconds is past the ten-second limit, so an open activity here shows that no
            // timeout is running while paused.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertFalse(paused.get().isFinishing());
            paused.resume();
            // The new limit counts from resume: 9 seconds later the activity is still open, and
            // one more second finishes it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            assertFalse(paused.get().isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(paused.get().isFinishing());
        }
    }

    @Test
    public void outsidePostalCountriesItAsksForTheCityAndClosingThePromptEndsTheFlow() throws Exception {
        // ae is not in the postal-code country list that ResourcesTest checks, so the flow asks
        // for a city instead of a ZIP code.
        MagnoliaSDK.setUserPreference("country_code", "ae");
        OfferActivity activity = openFlow();
        awaitText(activity, "Enter the city you live in");
        enter(activity, "Dubai");
        // The city is stored and no zipcode is set, and the next fetch carries city_name.
        assertEquals("Dubai", MagnoliaSDK.getUserPreference("city_name"));
        assertNull(MagnoliaSDK.getUserPreference("zipcode"));
        assertEquals("Dubai", awaitFetch().getString("city_name"));
        await(activity::isFinishing);

        // Clearing the stored city makes the next open ask for it again.
        MagnoliaSDK.setUserPreference("city_name", null);
        OfferActivity again = openFlow();
        awaitText(again, "Enter the city you live in");
        // Closing the prompt with its X button finishes the activity at once, with no wait needed.
        again.findViewById(ViewId.X_BUTTON.getCode()).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void inlineFieldsRejectABadEmailOrAShortPhone() throws Exception {
        knownUser("us");
        OfferActivity email = openFlow();
        awaitText(email, "Free coffee sampler");
        // jane@example is expected to be refused with an alert. Nothing is stored and the offer
        // stays on screen.
        enter(email, "jane@example");
        assertEquals("Please enter a valid e-mail address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(MagnoliaSDK.getUserPreference("email"));
        assertNotNull(find(email, "Free coffee sampler"));

        // A second flow opens in the same test; for gb the inline field takes a phone number, and
        // a two-digit entry is refused with an alert that repeats the prompt text.
        knownUser("gb");
        OfferActivity phone = openFlow();
        awaitText(phone, "Half-price cinema tickets");
        enter(phone, "12");
        assertEquals("Enter your phone number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(MagnoliaSDK.getUserPreference("phone"));
    }

    @Test
    public void theEmailButtonAsksForTheEmailFirstThenHandsTheLinkToTheMailApp() throws Exception {
        knownUser("ca");
        OfferActivity activity = openFlow();
        click(activity, "E-mail me");
        awaitText(activity, "Enter your e-mail address");
        enter(activity, "lee@example.ca");
        awaitText(activity, "Enter your last name");
        enter(activity, "Lee");
        awaitText(activity, "Enter your ZIP code");
        // A Canadian postal code passes the ZIP code screen unchanged, space included, as the form
        // check below shows.
        enter(activity, "K1A 0B1");
        awaitText(activity, "Enter your home address");
        enter(activity, "24 Sussex Drive");
        awaitText(activity, "What are you interested in?");
        // OK with nothing checked is refused with an alert, so at least one interest must be
        // picked.
        click(activity, "OK");
        assertEquals("Please check your entry and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ListView list = activity.findViewById(ViewId.LIST.getCode());
        // List positions 0 and 2 are expected back as hiking and museums, in list order.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        click(activity, "OK");
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail intent addresses the entered e-mail and carries the offer link as its text.
        assertEquals("lee@example.ca", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://trails.example/guides", mail.getStringExtra(Intent.EXTRA_TEXT));
        // interests is a JSON array because two values were sent under one name; the stub would
        // record a single checked item as a plain string.
        JSONObject form = awaitSubmission("email-clientside");
        assertEquals("[\"hiking\",\"museums\"]", form.getJSONArray("interests").toString());
        assertEquals("K1A 0B1", form.getString("zipcode"));
        assertEquals("24 Sussex Drive", form.getString("address"));
        awaitText(activity, "Thank you! North Trails will be in touch with you soon.");
    }

    @Test
    public void backInADatapointReturnsToTheOfferAndItsCloseReportsCancel() throws Exception {
        knownUser("ca");
        OfferActivity activity = openFlow();
        click(activity, "E-mail me");
        awaitText(activity, "Enter your e-mail address");
        // Back on a datapoint screen returns to the offer instead of finishing.
        activity.onBackPressed();
        assertNotNull(find(activity, "Travel guide bundle"));
        assertFalse(activity.isFinishing());
        // X on the offer finishes the activity and sends cancel, as back does on the offer in
        // OfferFlowTest.
        activity.findViewById(ViewId.X_BUTTON.getCode()).performClick();
        assertTrue(activity.isFinishing());
        awaitSubmission("cancel");
    }

    @Test
    public void callNowCallsDirectlyWithTheCallPermission() {
        // Granted before openFlow; with this permission, Call now starts ACTION_CALL instead of
        // the ACTION_DIAL seen in OfferFlowTest.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        knownUser("de");
        OfferActivity activity = openFlow();
        click(activity, "Call now");
        assertEquals(Intent.ACTION_CALL, nextStartedActivity().getAction());
    }

    @Test
    public void anIntentNoAppCanTakeClosesTheFlow() throws Exception {
        knownUser("de");
        OfferActivity activity = openFlow();
        // Set after openFlow, so the flow's own launch is not checked. From here Robolectric
        // throws ActivityNotFoundException for an intent no registered activity resolves, and the
        // flow is expected to finish and report cancel.
        shadowOf(app).checkActivities(true);
        click(activity, "View now");
        assertTrue(activity.isFinishing());
        awaitSubmission("cancel");
    }
}
