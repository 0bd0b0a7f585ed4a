/*
 * Shows a single-choice picker built from the "creative" JSON object in the screen arguments and
 * hands the pick back to the activity. setup reads the title and the "choices" array, passes the
 * array to ChoiceAdapter and asks the view factory for a spinner dialog. A submit stores the
 * selected item under "value" in the same args map and delivers it, while closing or pressing back
 * delivers null. Each choice is itself a JSON array: element 0 is the value returned and element 1
 * is the label shown.
 */
package com.elvalin.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvalin.sdk.DialogViewFactory.Callback;

public class ChoiceScreen extends Screen {
    @Override
    public void setup() {
        final JSONObject creative = (JSONObject) args.get("creative");
        // optJSONArray and optString return null or an empty string for missing keys instead of
        // throwing.
        final JSONArray choices = creative.optJSONArray("choices");
        final String title = creative.optString("title");

        SpinnerAdapter adapter = new ChoiceAdapter(choices, activity);
        View layout = viewBuilder.createSpinnerDialog(title, new Callback() {
            @Override
            public void onSubmit(Object data) {
                // A null value, such as getItem returns for a malformed entry, keeps the screen
                // open with an error dialog and delivers nothing.
                if (data == null) {
                    showDialog(DIALOG_INVALID_DATA);
                    return;
                }

                // The result reuses the incoming args map, so the caller gets back its own keys
                // plus "value".
                args.put("value", data);
                activity.deliverResult(args);
            }

            @Override
            public void onClose() {
                activity.deliverResult(null);
            }
        }, adapter);

        activity.setContentView(layout);
    }

    private static final int DIALOG_INVALID_DATA = 1;

    @Override
    protected void showDialog(int dialogId) {
        // Builds a cancelable error alert. Only DIALOG_INVALID_DATA sets a message, so any other
        // id gives a dialog with a title only.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(Localization.localize("error"));
        builder.setPositiveButton(Localization.localize("ok"), null);
        switch (dialogId) {
            case DIALOG_INVALID_DATA:
                builder.setMessage(Localization.localize("invalid_data"));
                break;
        }
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

    private static class ChoiceAdapter extends BaseAdapter {
        private final JSONArray choices;
        private final LayoutInflater inflater;

        public ChoiceAdapter(JSONArray choices, Context context) {
            this.choices = choices;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null choices array reports zero rows.
            return (choices == null) ? 0 : choices.length();
        }

        @Override
        public Object getItem(int position) {
            try {
                // optJSONArray returns null when the position holds no array, and optString on
                // that null throws the exception caught below. A well-formed entry such as
                // ["red","Red colour"] gives the item "red".
                return choices.optJSONArray(position).optString(0);
            }
            // a missing choice entry yields no item
            catch (NullPointerException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new view is inflated only when convertView is null, and its
            // TextView is cached in the tag so reuse skips findViewById.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                // Multi-line so long labels wrap instead of being cut to one line.
                text.setSingleLine(false);
                view.setTag(text);
            }
            TextView text = (TextView) view.getTag();
            // The row shows element 1, the label, while getItem returns element 0.
            text.setText(choices.optJSONArray(position).optString(1));
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Same as getView, but uses the platform drop-down row layout for the open list.
                view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setSingleLine(false);
                view.setTag(text);
            }
            TextView text = (TextView) view.getTag();
            text.setText(choices.optJSONArray(position).optString(1));
            return view;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back acts like closing: it delivers a null result and returns true so the event counts
        // as handled.
        activity.deliverResult(null);
        return true;
    }
}
