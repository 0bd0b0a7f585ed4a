/*
 * Asks the user for one datapoint, named by "datapointId" in the arguments, as free text and
 * delivers the checked value back. setup picks the prompt, field label, keyboard type and
 * validator for that datapoint, and the "creative" object can supply a title, a regular expression
 * and an error message. The view factory builds the dialog, and the field is prefilled from the
 * stored preference of the same name and focused with the soft keyboard. A valid submit adds
 * "value" to the args and delivers them; closing or back delivers null.
 */
package com.elvalin.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONObject;

import com.elvalin.sdk.DialogViewFactory.Callback;

public class TextInputScreen extends Screen {
    /**
     * Set from the creative in setup and read by showDialog, so a creative-supplied message
     * replaces the generic one.
     */
    private String errorMessage;

    @Override
    public void setup() {
        // datapointId must be non-null, since equals is called on it below.
        final String datapointId = (String) args.get("datapointId");

        JSONObject creative = (JSONObject) args.get("creative");
        String question = (String) args.get("question");
        String regexp = null;

        if (creative != null) {
            // An explicit "question" argument takes priority over the creative title.
            if (question == null) {
                question = creative.optString("title");
            }
            // optString gives "" for an absent key, which the validator treats the same as having
            // no pattern.
            regexp = creative.optString("regexp");
            errorMessage = creative.optString("error_msg");
        }

        final String pattern = regexp;
        String title = null;
        int inputType = InputType.TYPE_CLASS_TEXT;
        // Without a pattern, any input of three or more characters passes: "Bob" passes and "Al"
        // fails. With a pattern, String.matches requires the whole input to match. A null return
        // means the input was rejected.
        Validator checker = new Validator() {
            @Override
            public String validate(String input) {
                if (TextUtils.isEmpty(pattern)) {
                    return (input == null || input.length() < 3) ? null : input;
                }
                else {
                    return input.matches(pattern) ? input : null;
                }
            }
        };

        // Unknown datapoint ids keep the plain text keyboard, the default validator and a null
        // title.
        if (datapointId.equals("first_name")) {
            if (TextUtils.isEmpty(question)) {
                question = Localization.localize("enter_name");
            }
            title = Localization.localize("first_name");
            inputType |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        }
        else if (datapointId.equals("last_name")) {
            if (TextUtils.isEmpty(question)) {
                question = Localization.localize("enter_last_name");
            }
            title = Localization.localize("last_name");
            inputType |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        }
        else if (datapointId.equals("email")) {
            if (TextUtils.isEmpty(question)) {
                question = Localization.localize("enter_email");
            }
            title = Localization.localize("email");
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        else if (datapointId.equals("address")) {
            if (TextUtils.isEmpty(question)) {
                question = Localization.localize("enter_home_address");
            }
            title = Localization.localize("address");
            inputType |= InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
        }
        else if (datapointId.equals("zipcode")) {
            // Zip code ignores any question or pattern from the creative; its wording and
            // validator depend only on the stored country code. US and Canada get zip wording,
            // other countries get postal-code wording.
            String countryCode = MagnoliaSDK.getUserPreference("country_code");
            if (Arrays.asList("us", "ca").contains(countryCode)) {
                question = Localization.localize("enter_zipcode");
                title = Localization.localize("zipcode");
            }
            else {
                question = Localization.localize("enter_postalcode");
                title = Localization.localize("postal_code");
            }

            // Only "us" gets a numeric keyboard and an exact five-digit check, so "02139" passes
            // and "2139" fails. Everywhere else, Canada included, the input must start with at
            // least three letters or digits, so "K1A 0B1" passes and "A-1" fails.
            if ("us".equals(countryCode)) {
                inputType = InputType.TYPE_CLASS_NUMBER;
                checker = new Validator() {
                    @Override
                    public String validate(String input) {
                        return input.matches("^\\d{5}$") ? input : null;
                    }
                };
            }
            else {
                inputType |= InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                checker = new Validator() {
                    @Override
                    public String validate(String input) {
                        return input.matches("^[a-zA-Z0-9]{3,}.*") ? input : null;
                    }
                };
            }
        }
        else if (datapointId.equals("phone")) {
            if (TextUtils.isEmpty(question)) {
                question = Localization.localize("enter_phone_number");
            }
            title = Localization.localize("phone_number");
            // Phone uses the phone keyboard class with the default validator.
            inputType = InputType.TYPE_CLASS_PHONE;
        }
        else if (datapointId.equals("city_name")) {
            if (TextUtils.isEmpty(question)) {
                question = Localization.localize("enter_hometown");
            }
            title = Localization.localize("home_town");
            inputType |= InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
        }

        // Copied into a final local so the anonymous callback can capture whichever validator was
        // chosen above.
        final Validator validator = checker;
        View layout = viewBuilder.createTextInputDialog(question, title, inputType, new Callback() {
            @Override
            public void onSubmit(Object data) {
                String input = (String) data;
                // The validator returns the accepted string or null; null keeps the screen open
                // and shows the error dialog.
                input = validator.validate(input);
                if (input == null) {
                    showDialog(DIALOG_INVALID_DATA);
                    return;
                }

                args.put("value", input);
                activity.deliverResult(args);
            }

            @Override
            public void onClose() {
                activity.deliverResult(null);
            }
        });

        // The content view is set before the edit field is looked up. The preference prefill
        // replaces any text the factory put in the field.
        activity.setContentView(layout);
        EditText input = (EditText) layout.findViewById(DialogViewFactory.ViewId.EDIT.getCode());
        input.setText(MagnoliaSDK.getUserPreference(datapointId));

        if (input != null) {
            // The field requests focus first so showSoftInput targets it; SHOW_IMPLICIT lets the
            // system decide whether the keyboard actually appears.
            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static final int DIALOG_INVALID_DATA = 1;

    @Override
    protected void showDialog(int dialogId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(Localization.localize("error"));
        builder.setPositiveButton(Localization.localize("ok"), null);
        switch (dialogId) {
            case DIALOG_INVALID_DATA:
                // A non-empty error_msg from the creative is shown; otherwise the generic
                // localized message is used.
                if (!TextUtils.isEmpty(errorMessage)) {
                    builder.setMessage(errorMessage);
                }
                else {
                    builder.setMessage(Localization.localize("invalid_data"));
                }
                break;
        }
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    @Override
    public boolean onBackPressed() {
        // Back delivers null and consumes the event, the same as closing.
        activity.deliverResult(null);
        return true;
    }

    /**
     * Returns the accepted input, or null when it is rejected.
     */
    private interface Validator {
        String validate(String input);
    }
}
