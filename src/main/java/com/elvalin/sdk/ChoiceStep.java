/*
 * Shows one question from the "creative" entry of args as a dialog with a button for each choice,
 * and hands the chosen value back to the activity. A submitted value is added to args under
 * "value" and the whole args map is delivered. Closing the dialog or pressing back delivers null,
 * and a null submission shows an error dialog instead.
 */
package com.elvalin.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceStep extends Screen {

    @Override
    public void setup() {
        JSONObject creative = (JSONObject) args.get("creative");
        final JSONArray choicesJson = creative.optJSONArray("choices");
        String question = creative.optString("title");
        ViewGroup container = viewBuilder.createButtonsDialog(question, choicesJson, new DialogViewFactory.Callback() {
            @Override
            public void onSubmit(Object result) {
                // Nothing is delivered here, so the question stays up behind the error dialog and
                // the user can choose again.
                if(result == null) {
                    showDialog(1);
                } else {
                    args.put("value", result);
                    activity.deliverResult(args);
                }
            }
            @Override
            public void onClose() {
                activity.deliverResult(null);
            }
        });
        activity.setContentView(container);
    }

    @Override
    protected void showDialog(int id) {        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(Localization.localize("error"));
        builder.setPositiveButton(Localization.localize("ok"), null);
        // Only id 1 adds a message; any other id gives a dialog with just the title and the OK
        // button.
        switch(id) {
            case 1: {
                builder.setMessage(Localization.localize("invalid_data"));
            } break;
        }
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    @Override
    public boolean onBackPressed() {
        activity.deliverResult(null);
        return true;
    }
}
