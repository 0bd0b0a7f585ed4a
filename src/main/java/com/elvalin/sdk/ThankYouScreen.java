/*
 * Shows the closing confirmation for an offer. The message depends on whether "user_action" in the
 * args is "viewnow", and the header shows the advertiser logo or its text form. Both submitting
 * and closing replace this screen with FinishStep.
 */
package com.elvalin.sdk;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import com.elvalin.sdk.DialogViewFactory.Callback;
import com.elvalin.sdk.DialogViewFactory.ViewId;

public class ThankYouScreen extends Screen {
    @Override
    public void setup() {
        View layout = viewBuilder.createPromoDialog(new Callback() {
            @Override
            public void onSubmit(Object data) {
                activity.replaceScreen(FinishStep.class, null);
            }

            @Override
            public void onClose() {
                activity.replaceScreen(FinishStep.class, null);
            }
        });

        JSONObject offer = (JSONObject) args.get("offer");

        TextView message = (TextView) layout.findViewById(ViewId.CONTENT.getCode());
        // An absent advertiser name becomes an empty string in the formatted thank-you message.
        String advertiserName = offer.optString("advertiser_name", "");
        message.setText("viewnow".equals(args.get("user_action"))
            ? Localization.localize("thank_you_viewnow")
            : String.format(Localization.localize("thank_you_optin"), advertiserName));

        RewardItemView header = (RewardItemView) layout.findViewById(ViewId.HEADER_VIEW.getCode());
        final String headerImage = offer.optString("advertiser_logo");
        // As on the offer screen, an empty logo URL makes the header show its text form.
        if (TextUtils.isEmpty(headerImage)) {
            header.showText();
        }
        else {
            header.showImage(headerImage);
        }

        activity.setContentView(layout);
    }
}
