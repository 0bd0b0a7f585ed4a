/*
 * Drives the whole offer flow end to end through OfferFlowHarness. Each test stores preferences or
 * device state, opens OfferActivity, waits for screen text and acts on it. It then checks the
 * intents the flow started and the requests the stub server recorded. The stub picks an offer by
 * the country_code and capabilities sent, so the country each test stores decides which offer it
 * sees. Checks follow the order in which the flow produces screens and requests, because the
 * harness's await methods discard whatever they skip.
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
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.elvalin.sdk.DialogViewFactory.ViewId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One test for each thing a host app uses the SDK for, run as a host app runs the SDK.
 */
public class OfferFlowTest extends OfferFlowHarness {

    @Test
    public void startOpensTheFlowOnTheLoadingView() {
        knownUser("us");
        // The cache is expected to exist once initialize has run in startSdk.
        assertNotNull(FileCache.getInstance());
        assertTrue(MagnoliaSDK.buildPlacementUrl().endsWith("/demo-placement/"));
        MagnoliaSDK.showOffer(app);
        Intent intent = nextStartedActivity();
        assertEquals(OfferActivity.class.getName(), intent.getComponent().getClassName());
        // Only create has run here. The first child of the content's first child is expected to be
        // a ProgressBar before the activity is started or resumed.
        ActivityController<OfferActivity> controller = Robolectric.buildActivity(OfferActivity.class, intent).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        controller.start().resume();
        // After start and resume, the title of the offer served for us is expected to replace
        // nothing more than the loading state, and to appear within the harness's ten-second wait.
        awaitText(controller.get(), "Free coffee sampler");
    }

    @Test
    public void loadsAnOfferForTheSimCountryAndLocation() throws Exception {
        // No country preference is stored; the country comes from the SIM as CA and is expected in
        // the query lowercased.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("CA");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-75.5);
        location.setTime(System.currentTimeMillis());
        // A fresh GPS fix with the location permission granted; its latitude 45.5 is expected as
        // location_lat.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        OfferActivity activity = openFlow();
        awaitText(activity, "Travel guide bundle");
        JSONObject query = awaitFetch();
        assertEquals("ca", query.getString("country_code"));
        assertEquals("45.5", query.getString("location_lat"));
        // 1 is the first fetch of this test. The stub turns it into the offer index (1 - 1) % n =
        // 0, the first fitting offer.
        assertEquals("1", query.getString("request_count"));
        assertEquals(MagnoliaSDK.getDeviceKey(), query.getString("carrier_name"));
        assertFalse(query.getString("carrier_code").isEmpty());
        // The stub records a repeated parameter as a JSON array and a single one as a string, so
        // getJSONArray here also requires more than one capability to be sent.
        assertTrue(query.getJSONArray("capabilities").toString().contains("callnow"));
        // The SIM country is kept as the user's country preference once the fetch is made.
        assertEquals("ca", MagnoliaSDK.getUserPreference("country_code"));
        // One open fetches once: the next request_count is 2 and no second fetch was made.
        assertEquals(2L, app.getSharedPreferences("magsdk_general_pref", 0).getLong("offer_manager_request_count", 0));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void asksForTheZipcodeAndFetchesAgain() throws Exception {
        // Only the country is stored, so with setShouldAskForPostalCode(true) from startSdk the
        // flow first asks for a ZIP code.
        MagnoliaSDK.setUserPreference("country_code", "us");
        OfferActivity activity = openFlow();
        awaitText(activity, "Enter your ZIP code");
        // The entered code is expected to be stored as the zipcode preference and to be sent in a
        // new fetch.
        enter(activity, "02139");
        awaitText(activity, "Free coffee sampler");
        assertEquals("02139", MagnoliaSDK.getUserPreference("zipcode"));
        assertEquals("02139", awaitFetch().getString("zipcode"));
    }

    @Test
    public void showsTheOfferWithLogoInlineFieldAndTerms() {
        knownUser("us");
        OfferActivity activity = openFlow();
        awaitText(activity, "Free coffee sampler");
        assertNotNull(find(activity, "Five single-origin roasts delivered to your door. Tell us where to send them."));
        assertNotNull(find(activity, "Bean Street Roasters will send this offer to your e-mail address."));
        // The inline field is found by the SDK's EDIT view id rather than by text, since an empty
        // field has no text to match.
        assertEquals("E-mail address", ((EditText) activity.findViewById(ViewId.EDIT.getCode())).getHint().toString());
        assertNotNull(find(activity, "Terms of use"));
        assertNotNull(find(activity, "Privacy policy"));
        // find returns null when no shown view matches, so this checks that no Rewards view is
        // displayed for this offer.
        assertNull(find(activity, "Rewards"));
        ViewGroup header = activity.findViewById(ViewId.HEADER_VIEW.getCode());
        // The logo is read from a fixed position inside HEADER_VIEW, so a change to the header
        // layout breaks this line.
        ImageView logo = (ImageView) ((ViewGroup) header.getChildAt(0)).getChildAt(0);
        // The stub serves the logo as a PNG over HTTP and turns a relative advertiser_logo into an
        // absolute URL using the Host header, so the bitmap arrives later; await polls until it is
        // set.
        await(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
    }

    @Test
    public void smsDeliveryCollectsTheRestAndHandsTheLinkToTheSmsApp() throws Exception {
        // For gb the stub is expected to serve an offer whose inline field takes a phone number.
        knownUser("gb");
        OfferActivity activity = openFlow();
        awaitText(activity, "We will text the code to your phone.");
        enter(activity, "07700900123");
        // The inline entry is reported at once as an optin submission, before the remaining
        // datapoints are asked for.
        awaitSubmission("optin");
        awaitText(activity, "Enter the city you live in");
        enter(activity, "London");
        awaitText(activity, "Your yearly household income");
        ((Spinner) find(activity, view -> view instanceof Spinner)).setSelection(1);
        // The spinner is found by type because it has no fixed text. Position 1 comes back in the
        // form below as income 2, so the value sent is not the position itself.
        click(activity, "OK");
        // This is the next start after the flow's own launch intent, which openFlow already took.
        Intent sms = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:07700900123", sms.getDataString());
        assertEquals("https://cinema.example/half-price", sms.getStringExtra("sms_body"));
        // The final form holds every collected value, the inline phone number included.
        JSONObject form = awaitSubmission("sms-clientside");
        assertEquals("07700900123", form.getString("phone"));
        assertEquals("London", form.getString("city_name"));
        assertEquals("2", form.getString("income"));
        awaitText(activity, "Thank you! Picture Palace will be in touch with you soon.");
    }

    @Test
    public void collectsEachDatapointAndSubmitsThem() throws Exception {
        knownUser("us");
        OfferActivity activity = openFlow();
        awaitText(activity, "Free coffee sampler");
        enter(activity, "jane@example.com");
        awaitText(activity, "What is your first name?");
        // A name with a digit is refused with an alert while the same screen stays, so the next
        // enter types into that screen again.
        enter(activity, "J4ne");
        assertEquals("Please use letters only.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        enter(activity, "Jane");
        awaitText(activity, "Enter your date of birth");
        // The date screen holds three EditTexts inside CONTENT, filled by index as month, day and
        // year; 12, 31 and 1990 are expected back as 1990-12-31.
        ViewGroup date = activity.findViewById(ViewId.CONTENT.getCode());
        ((EditText) date.getChildAt(0)).setText("12");
        ((EditText) date.getChildAt(1)).setText("31");
        ((EditText) date.getChildAt(2)).setText("1990");
        click(activity, "OK");
        // Tapping the option ends the datapoints without an OK press, and the choice is sent as
        // gender f.
        click(activity, "Female");
        JSONObject form = awaitSubmission("email-serverside");
        assertEquals("jane@example.com", form.getString("email"));
        assertEquals("Jane", form.getString("first_name"));
        assertEquals("1990-12-31", form.getString("birth_date"));
        assertEquals("f", form.getString("gender"));
        awaitText(activity, "Thank you! Bean Street Roasters will be in touch with you soon.");
    }

    @Test
    public void viewNowOpensTheLinkAndThanks() throws Exception {
        // The tests expect the de offer to show View now and Call now buttons.
        knownUser("de");
        OfferActivity activity = openFlow();
        // click waits for the button itself, so no awaitText for the offer is needed first.
        click(activity, "View now");
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://tyres.example/check", view.getDataString());
        // The viewnow submission follows the link being opened; only then is the generic thanks
        // screen expected.
        awaitSubmission("viewnow");
        awaitText(activity, "Thank you for your interest!");
    }

    @Test
    public void callNowDialsTheMerchant() throws Exception {
        knownUser("de");
        OfferActivity activity = openFlow();
        click(activity, "Call now");
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Without CALL_PHONE the SDK dials, leaving the call to the user; OfferRulesTest checks
        // ACTION_CALL once the permission is granted.
        assertEquals("tel:+4930123456", dial.getDataString());
        awaitSubmission("callnow");
        awaitText(activity, "Thank you! Reifen Rapid will be in touch with you soon.");
    }

    @Test
    public void learnMoreCollectsDatapointsThenSubmits() throws Exception {
        knownUser("fr");
        OfferActivity activity = openFlow();
        click(activity, "Learn more");
        awaitSubmission("optin");
        awaitText(activity, "Enter your e-mail address");
        enter(activity, "jean@example.fr");
        awaitText(activity, "Your age");
        ((Spinner) find(activity, view -> view instanceof Spinner)).setSelection(2);
        click(activity, "OK");
        JSONObject form = awaitSubmission("cpl");
        assertEquals("jean@example.fr", form.getString("email"));
        assertEquals("c", form.getString("age_range"));
        awaitText(activity, "Thank you! Atelier Cuisine will be in touch with you soon.");
    }

    @Test
    public void thankYouOkFinishesTheActivity() {
        knownUser("de");
        OfferActivity activity = openFlow();
        click(activity, "View now");
        awaitText(activity, "Thank you for your interest!");
        // OK on the thanks screen ends the activity rather than returning to the offer.
        click(activity, "OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsAndPrivacyOpenThePlacementPages() {
        knownUser("de");
        OfferActivity activity = openFlow();
        click(activity, "Terms of use");
        // Both links are the placement URL plus a page name, which the stub serves as a small HTML
        // page.
        assertEquals(MagnoliaSDK.buildPlacementUrl() + "termsofuse/", nextStartedActivity().getDataString());
        click(activity, "Privacy policy");
        assertEquals(MagnoliaSDK.buildPlacementUrl() + "privacypolicy/", nextStartedActivity().getDataString());
    }

    @Test
    public void backReportsCancelAndFinishes() throws Exception {
        knownUser("de");
        OfferActivity activity = openFlow();
        awaitText(activity, "Winter tyre check");
        // Back on the offer screen finishes the activity at once; the cancel form may reach the
        // server later, so awaitSubmission waits for it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        awaitSubmission("cancel");
    }
}
