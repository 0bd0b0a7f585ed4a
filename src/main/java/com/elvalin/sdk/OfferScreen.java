/*
 * Presents one offer from the "offer" argument and routes the delivery type the user picks to the
 * matching follow-up. setup fills the title, description and header logo, then builds a bottom
 * pane. With more than one delivery type the pane is two buttons; otherwise it is an inline email
 * or phone field, or a single button. Every choice goes through submitAction, which records an
 * "optin". It then either opens DatapointStep to collect the offer's remaining datapoints, or
 * launches a view or dial intent and moves to ThankYouScreen. When DatapointStep returns, onResult
 * sends a client-side SMS or email if needed, records the action and moves to ThankYouScreen.
 */
package com.elvalin.sdk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvalin.sdk.DialogViewFactory.Callback;
import com.elvalin.sdk.DialogViewFactory.ViewId;

public class OfferScreen extends Screen {
    /**
     * Kept as a field because the click listeners, onCancel, onResult and submitAction all read it
     * after setup returns.
     */
    private JSONObject offer;

    @Override
    public void setup() {
        offer = (JSONObject) args.get("offer");

        // Without an offer the screen goes straight to the close screen and builds no layout.
        if (offer == null) {
            activity.showCloseScreen();
            return;
        }

        MagnoliaSDK.logMessage("showing offer: " + offer.optString("offer_id"));

        final ViewGroup layout = viewBuilder.createOfferDialog(new LegalLinks());
        // The bottom pane and the terms footer are added into this container below the offer text.
        RelativeLayout container = (RelativeLayout) layout.findViewById(ViewId.CONTAINER.getCode());

        TextView title = (TextView) layout.findViewById(ViewId.CONTENT_TITLE.getCode());
        title.setText(offer.optString("title"));

        TextView description = (TextView) layout.findViewById(ViewId.CONTENT_DESCRIPTION.getCode());
        description.setText(offer.optString("description"));

        final RewardItemView header = (RewardItemView) layout.findViewById(ViewId.HEADER_VIEW.getCode());
        final String headerImage = offer.optString("advertiser_logo");
        // An absent logo makes optString return "", so the header shows its text form instead of
        // an image.
        if (TextUtils.isEmpty(headerImage)) {
            header.showText();
        }
        else {
            header.showImage(headerImage);
        }

        View bottomPane;
        JSONArray deliveryTypes = offer.optJSONArray("delivery_types");
        // With two or more delivery types only the first two get buttons, and later entries are
        // ignored. Email and SMS types also appear as plain buttons here, and their listeners pass
        // inputComplete false so DatapointStep asks for the address.
        if (deliveryTypes.length() > 1) {
            String deliveryType1 = deliveryTypes.optString(0);
            String deliveryType2 = deliveryTypes.optString(1);

            bottomPane = viewBuilder.createTwoButtonRow(getButtonLabel(deliveryType1), getButtonLabel(deliveryType2));
            bottomPane.findViewById(ViewId.SUBMIT_1.getCode()).setOnClickListener(makeClickListener(deliveryType1));
            bottomPane.findViewById(ViewId.SUBMIT_2.getCode()).setOnClickListener(makeClickListener(deliveryType2));
        } else {
            // With a single type, or an empty array where optString(0) gives "", the type decides
            // the kind of pane.
            final String deliveryType = deliveryTypes.optString(0);

            String queryText = null;
            // For email delivery the address is typed inline, prefilled from the saved "email"
            // preference, and checked before submission.
            if (deliveryType.equals("email-serverside") || deliveryType.equals("email-clientside")) {
                bottomPane = viewBuilder.createSimpleInputDialog(Localization.localize("email_address"),
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        new LegalLinks() {
                            @Override
                            public void onSubmit(Object data) {
                                String email = (String) data;
                                // A valid address is saved as the "email" preference and submitted
                                // with inputComplete true, so DatapointStep does not ask for it
                                // again. An invalid one shows the email error dialog and leaves
                                // the screen as it is.
                                if (DeviceInfo.isValidEmail(email)) {
                                    MagnoliaSDK.setUserPreference("email", email);
                                    submitAction(deliveryType, true);
                                } else {
                                    showDialog(DIALOG_EMAIL);
                                }
                            }
                        });
                EditText editor = (EditText) bottomPane.findViewById(ViewId.EDIT.getCode());
                editor.setText(MagnoliaSDK.getUserPreference("email"));
                // The prompt comes from "call2action_email"; when that is empty, a localized
                // format string is filled with the advertiser name.
                queryText = offer.optString("call2action_email");
                if (TextUtils.isEmpty(queryText)) {
                    queryText = String.format(Localization.localize("will_email"), offer.optString("advertiser_name"));
                }
            }
            else if (deliveryType.equals("sms-clientside") || deliveryType.equals("sms-serverside")) {
                bottomPane = viewBuilder.createSimpleInputDialog(Localization.localize("phone_number"),
                        InputType.TYPE_CLASS_PHONE,
                        new LegalLinks() {
                            @Override
                            public void onSubmit(Object data) {
                                String phone = (String) data;
                                // The phone check is only a minimum length: "555" passes, while
                                // "55" or null shows the phone dialog.
                                if (phone != null && phone.length() >= 3) {
                                    MagnoliaSDK.setUserPreference("phone", phone);
                                    submitAction(deliveryType, true);
                                }
                                else {
                                    showDialog(DIALOG_PHONE);
                                }
                            }
                        });
                EditText editor = (EditText) bottomPane.findViewById(ViewId.EDIT.getCode());
                editor.setText(MagnoliaSDK.getUserPreference("phone"));
                // The prompt comes from "call2action_sms", falling back to the localized
                // phone-number prompt.
                queryText = offer.optString("call2action_sms");
                if (TextUtils.isEmpty(queryText)) {
                    queryText = Localization.localize("enter_phone_number");
                }
            }
            else {
                // Any other type (viewnow, cpl, callnow or an unrecognized one) gets a single
                // button. getButtonLabel returns null for unrecognized types.
                bottomPane = viewBuilder.createTwoButtonRow(getButtonLabel(deliveryType), null);
                bottomPane.findViewById(ViewId.SUBMIT_1.getCode()).setOnClickListener(makeClickListener(deliveryType));
            }

            // Only the single-type branch touches the query message. When no prompt text exists,
            // its height is set to 0 so it takes no space.
            TextView optionalMessage = (TextView) layout.findViewById(ViewId.OFFER_QUERY_MSG.getCode());
            if (!TextUtils.isEmpty(queryText)) {
                optionalMessage.setText(queryText);
            } else {
                optionalMessage.setHeight(0);
            }
        }

        if (bottomPane != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The pane is anchored below the query message view, so its position follows whether
            // that message is shown or collapsed.
            params.addRule(RelativeLayout.BELOW, ViewId.OFFER_QUERY_MSG.getCode());
            bottomPane.setLayoutParams(params);
            container.addView(bottomPane);

            View termsFooter = viewBuilder.createTermsFooter(new LegalLinks());
            params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The 15 dp margin is converted to pixels for this display; at density 2.0 that is 30
            // px.
            params.topMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        15, activity.getResources().getDisplayMetrics()));
            // The footer is anchored to the INPUT view id, not to the pane's own layout params.
            params.addRule(RelativeLayout.BELOW, ViewId.INPUT.getCode());
            termsFooter.setLayoutParams(params);

            container.addView(termsFooter);
        }

        activity.setContentView(layout);
    }

    /**
     * Email and SMS buttons submit with inputComplete false because no address was typed on this
     * screen; every other action submits with true.
     */
    private View.OnClickListener makeClickListener(final String action) {
        if (action.equals("email-serverside") || action.equals("email-clientside") ||
            action.equals("sms-serverside")   || action.equals("sms-clientside")) {

            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitAction(action, false);
                }};
        }

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAction(action, true);
            }};
    }

    /**
     * Maps a delivery type to its localized button text, with null for unknown types. Calling
     * equals on the constant keeps a null actionName from throwing.
     */
    private String getButtonLabel(String actionName) {
        if ("email-serverside".equals(actionName) || "email-clientside".equals(actionName)) {
            return Localization.localize("email_me");
        }
        if ("sms-clientside".equals(actionName) || "sms-serverside".equals(actionName)) {
            return Localization.localize("text_me");
        }
        if ("viewnow".equals(actionName)) {
            return Localization.localize("view_now");
        }
        if ("cpl".equals(actionName)) {
            return Localization.localize("learn_more");
        }
        if ("callnow".equals(actionName)) {
            return Localization.localize("call_now");
        }
        return null;
    }

    @Override
    public void onCancel() {
        // Cancelling the screen reports a "cancel" result for this offer in the background.
        OfferManager.getInstance().submitOfferAsync(offer, "cancel");
    }

    /**
     * Returns the offer's "datapoints" in order, dropping duplicates and any name in exclusions.
     * For example, ["email","zip","email"] with exclusion "email" gives ["zip"]. A missing array
     * gives an empty list, and the LinkedList lets callers prepend to it.
     */
    private List<String> collectDatapoints(String... exclusions) {
        List<String> dps = new LinkedList<String>();

        List<String> exclusionList = Arrays.asList(exclusions);
        JSONArray offerDatapoints = offer.optJSONArray("datapoints");
        if (offerDatapoints != null) {
            for (int i = 0; i < offerDatapoints.length(); i++) {
                String dp = offerDatapoints.optString(i);
                if (!dps.contains(dp) && !exclusionList.contains(dp)) {
                    dps.add(dp);
                }
            }
        }

        return dps;
    }

    private void submitAction(final String action, boolean inputComplete) {
        // Every action first records an "optin". Afterwards viewnow and callnow record a second
        // result under their own name once their intent has started.
        OfferManager.getInstance().submitOfferAsync(offer, "optin");

        // These actions need data from the user, so the next screen is DatapointStep, given the
        // datapoints still to collect.
        if ("sms-clientside".equals(action) || "email-clientside".equals(action) ||
            "sms-serverside".equals(action) || "email-serverside".equals(action) ||
            "cpl".equals(action)) {

            List<String> uncollected = null;
            if (action.equals("email-clientside") || action.equals("email-serverside")) {
                // When the address was typed and saved on this screen, "email" is excluded.
                // Otherwise it is put first so DatapointStep asks for it before anything else,
                // without adding it twice.
                if (inputComplete) {
                    uncollected = collectDatapoints("email");
                }
                else {
                    uncollected = collectDatapoints();
                    if (!uncollected.contains("email")) {
                        uncollected.add(0, "email");
                    }
                }
            } else if (action.equals("sms-clientside") || action.equals("sms-serverside")) {
                // The same rule applies to "phone" for SMS delivery.
                if (inputComplete) {
                    uncollected = collectDatapoints("phone");
                }
                else {
                    uncollected = collectDatapoints();
                    if (!uncollected.contains("phone")) {
                        uncollected.add(0, "phone");
                    }
                }
            } else {
                uncollected = collectDatapoints();
            }

            // This local map shadows the args field: DatapointStep gets a new map, while the
            // viewnow and callnow branches extend this screen's own args.
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("user_action", action);
            args.put("offer", offer);
            args.put("datapoints", uncollected);
            activity.showScreen(DatapointStep.class, args);
        }
        else if ("viewnow".equals(action)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(offer.optString("link")));
            // If starting the intent throws, for example when no app handles the link, the flow
            // goes to the close screen and no viewnow result is recorded.
            try {
                activity.startActivity(intent);
            }
            catch (Exception e) {
                activity.showCloseScreen();
                return;
            }

            OfferManager.getInstance().submitOfferAsync(offer, action);
            // ThankYouScreen receives this screen's args, which carry the offer and now the
            // user_action it uses to choose its message.
            args.put("user_action", action);
            activity.replaceScreen(ThankYouScreen.class, args);

        }
        else if ("callnow".equals(action)) {
            // With CALL_PHONE granted the number is called directly; otherwise the dialer opens
            // with the number filled in.
            String verb = Intent.ACTION_DIAL;
            if (activity.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                verb = Intent.ACTION_CALL;
            }

            Intent intent = new Intent(verb);
            intent.setData(Uri.parse("tel:" + offer.optString("merchant_phone")));
            try {
                activity.startActivity(intent);
            }
            catch (Exception e) {
                activity.showCloseScreen();
                return;
            }

            OfferManager.getInstance().submitOfferAsync(offer, action);
            args.put("user_action", action);
            activity.replaceScreen(ThankYouScreen.class, args);
        }
    }

    @Override
    public void onResult(Class<? extends Screen> id, Map<String, Object> results) {
        // Only a non-null result from DatapointStep continues; any other result leaves this screen
        // as it is.
        if (id == DatapointStep.class && results != null) {
            String action = (String) results.get("user_action");

            // For client-side SMS, the messaging app opens addressed to the saved phone number,
            // with the offer link as the message body.
            if ("sms-clientside".equals(action)) {
                String number = MagnoliaSDK.getUserPreference("phone");
                Uri smsUri = Uri.parse("smsto:" + number);
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                intent.putExtra("sms_body", offer.optString("link"));
                try {
                    activity.startActivity(intent);
                }
                catch (Exception e) {
                    activity.showCloseScreen();
                    return;
                }
            }
            else if ("email-clientside".equals(action)) {
                // For client-side email, a send intent is addressed to the saved address plus a
                // fixed second recipient, with the offer title as subject and the link as body.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                String toEmail = MagnoliaSDK.getUserPreference("email");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail, "rewards@mail.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, offer.optString("title"));
                intent.putExtra(Intent.EXTRA_TEXT, offer.optString("link"));
                try {
                    activity.startActivity(intent);
                }
                catch (Exception e) {
                    activity.showCloseScreen();
                    return;
                }
            }

            // submit the offer result before showing the thank-you screen
            args.put("user_action", action);
            // Server-side types and cpl reach this point directly. The recorded result name is the
            // action itself, e.g. "sms-serverside".
            OfferManager.getInstance().submitOfferAsync(offer, action);

            activity.replaceScreen(ThankYouScreen.class, args);
        }
    }

    /**
     * These ids select the message in showDialog.
     */
    private static final int DIALOG_EMAIL = 1;
    private static final int DIALOG_PHONE = 2;

    @Override
    protected void showDialog(int dialogId) {
        // Builds a cancelable error alert whose message depends on the id; an unknown id gives a
        // dialog with a title only.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(Localization.localize("error"));
        builder.setPositiveButton(Localization.localize("ok"), null);
        switch (dialogId) {
        case DIALOG_EMAIL:
            builder.setMessage(Localization.localize("invalid_email"));
            break;
        case DIALOG_PHONE:
            builder.setMessage(Localization.localize("enter_phone_number"));
            break;
         }
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    /**
     * Callback shared by the offer dialog and the terms footer, and subclassed by the inline input
     * fields. Submit does nothing here, close goes to the close screen, and the two links open the
     * terms and privacy pages in a viewer app.
     */
    public class LegalLinks extends Callback {
        @Override
        public void onSubmit(Object data) {
        }

        @Override
        public void onClose() {
            activity.showCloseScreen();
        }

        @Override
        public void onTermsClick() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The path is appended directly to buildPlacementUrl(), so that URL must end with a
            // slash for "termsofuse/" to form its own path segment.
            intent.setData(Uri.parse(MagnoliaSDK.buildPlacementUrl() + "termsofuse/"));
            activity.startActivity(intent);
        }

        @Override
        public void onPrivacyClick() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(MagnoliaSDK.buildPlacementUrl() + "privacypolicy/"));
            activity.startActivity(intent);
        }
    }
}
