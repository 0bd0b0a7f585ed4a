/*
 * Drives DatapointStep inside a real OfferActivity: each test opens the flow and waits at the ZIP
 * prompt, then pushes DatapointStep screens on top with offers built from JSON creatives. The
 * tests check which view each datapoint gets, which inputs are stored in the user preferences or
 * refused with an error dialog, and which birth years are accepted.
 */
package com.elvalin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elvalin.sdk.DialogViewFactory.ViewId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * DatapointStep's choice of screen and the input rules of its screens.
 */
public class DatapointRulesTest extends OfferFlowHarness {
    private OfferActivity activity;

    @Before
    public void openAtThePrompt() {
        // A known country with no zipcode holds OfferLoader at its prompt, so no fetch runs.
        MagnoliaSDK.setUserPreference("country_code", "us");
        activity = openFlow();
        // Waiting for the prompt text means the flow has settled before a test pushes its own
        // screens over it.
        awaitText(activity, "Enter your ZIP code");
    }

    /** Opens DatapointStep for the datapoints, as OfferScreen does. */
    private void ask(String creatives, String... datapointIds) throws Exception {
        Map<String, Object> args = new HashMap<String, Object>();
        // org.json parses the creatives, and it accepts the single quotes and unquoted keys used
        // throughout these tests.
        args.put("offer", new JSONObject().put("datapoints_creatives", new JSONObject(creatives)));
        args.put("datapoints", new ArrayList<String>(Arrays.asList(datapointIds)));
        activity.showScreen(DatapointStep.class, args);
    }

    private boolean shows(Class<? extends View> type) {
        return find(activity, type::isInstance) != null;
    }

    @Test
    public void datapointStepPicksTheScreenForEachKind() throws Exception {
        // Three short choices whose longest label is exactly 15 characters; the later asks expect
        // a Spinner once a label has 16 characters or there are four choices.
        String three = "[['a', 'Fifteen chars!!'], ['b', 'Labels'], ['c', 'Only']]";
        ask("{q: {response_type: 'sch', choices: " + three + "}}", "q");
        assertNotNull(find(activity, "Fifteen chars!!"));
        assertFalse(shows(Spinner.class));
        ask("{q: {response_type: 'rad', choices: [['a', 'Sixteen chars ok'], ['b', 'b']]}}", "q");
        assertTrue(shows(Spinner.class));
        ask("{q: {response_type: 'sch', choices: [['a', 'a'], ['b', 'b'], ['c', 'c'], ['d', 'd']]}}", "q");
        assertTrue(shows(Spinner.class));
        ask("{q: {response_type: 'mch', choices: " + three + "}}", "q");
        assertTrue(shows(ListView.class));
        // The email datapoint is expected to get a text field even though its creative says 'sch'
        // with choices.
        ask("{email: {response_type: 'sch', choices: " + three + "}}", "email");
        assertTrue(shows(EditText.class));
        ask("{}", "birth_date");
        assertTrue(shows(DateEntryView.class));
        // carrier_code and the unknown 'xyz' type are expected to be passed over, so the first
        // screen shown is the one for last_name, recognised by its hint.
        ask("{mystery: {response_type: 'xyz'}}", "carrier_code", "mystery", "last_name");
        assertEquals("Last name", ((EditText) find(activity, EditText.class::isInstance)).getHint().toString());
    }

    @Test
    public void textInputAppliesEachFieldsRule() throws Exception {
        check("{}", "last_name", "Li", "Please check your entry and try again.");
        check("{}", "last_name", "Lee", null);
        String capitals = "{first_name: {regexp: '[A-Z]+', error_msg: 'Capitals only.'}}";
        check(capitals, "first_name", "ABc", "Capitals only.");
        check(capitals, "first_name", "ABC", null);
        // A regexp that matches anything still leaves a four-digit US zipcode refused, so the
        // zipcode rule is expected to hold whatever the creative says.
        check("{zipcode: {regexp: '.*'}}", "zipcode", "2139", "Please check your entry and try again.");
        check("{}", "zipcode", "02139", null);
        // The stored country decides which postal format the remaining zipcode checks expect.
        MagnoliaSDK.setUserPreference("country_code", "gb");
        check("{}", "zipcode", "A1 2B", "Please check your entry and try again.");
        check("{}", "zipcode", "SW1A 1AA", null);
    }

    /** Enters the input; a null error means it is stored, else the error is shown and nothing stored. */
    private void check(String creatives, String datapointId, String input, String error) throws Exception {
        // Clearing the preference first keeps a value stored by an earlier check from passing the
        // success assertion.
        MagnoliaSDK.setUserPreference(datapointId, null);
        // Kept so the success path can assert that no new dialog appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ask(creatives, datapointId);
        enter(activity, input);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        if (error == null) {
            assertEquals(input, MagnoliaSDK.getUserPreference(datapointId));
            assertSame(before, after);
        } else {
            assertNull(MagnoliaSDK.getUserPreference(datapointId));
            assertEquals(error, shadowOf(after).getMessage());
        }
    }

    @Test
    public void dateStepTakesYearsFrom1910ToSevenYearsAgo() throws Exception {
        // The newest accepted year is seven years before the current year; the year after it must
        // be refused.
        int latest = Calendar.getInstance().get(Calendar.YEAR) - 7;
        date("1909", null);
        date("1910", "1910-03-15");
        date(String.valueOf(latest), latest + "-03-15");
        date(String.valueOf(latest + 1), null);
        date("", null);
    }

    private void date(String year, String stored) throws Exception {
        MagnoliaSDK.setUserPreference("birth_date", null);
        ask("{}", "birth_date");
        // The content's first three children are filled as month, day and year, and an accepted
        // entry is stored as year-month-day.
        ViewGroup fields = activity.findViewById(ViewId.CONTENT.getCode());
        ((EditText) fields.getChildAt(0)).setText("03");
        ((EditText) fields.getChildAt(1)).setText("15");
        ((EditText) fields.getChildAt(2)).setText(year);
        click(activity, "OK");
        // A null expectation means the entry was refused and nothing was stored.
        assertEquals(stored, MagnoliaSDK.getUserPreference("birth_date"));
    }
}
