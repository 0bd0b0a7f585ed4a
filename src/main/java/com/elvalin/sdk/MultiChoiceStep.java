/*
 * Shows a list dialog of choices taken from the "creative" object in the screen arguments and lets
 * the user check several of them. Submitting with nothing checked shows an error dialog and leaves
 * the list open. Otherwise the checked choices' values are put under "value" in the same argument
 * map and delivered as the result. Closing the dialog or pressing back delivers null.
 */
package com.elvalin.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiChoiceStep extends Screen {


        @Override
        public void setup() {
            JSONObject creative = (JSONObject) args.get("creative");
            // A "choices" key that is missing or not an array gives an adapter with zero rows.
            JSONArray choices = creative.optJSONArray("choices");
            String title = creative.optString("title");
            // The adapter is final so the submit callback can map checked ids back to choice
            // values.
            final ChoiceAdapter adapter = new ChoiceAdapter(choices, activity);
            ViewGroup view = viewBuilder.createListDialog(title, new DialogViewFactory.Callback() {
                @Override
                public void onClose() {
                    activity.deliverResult(null);
                }

                @Override
                public void onSubmit(Object cookie) {
                    // The list is found by its fixed view id in the activity, so it must be the
                    // list the dialog built from this adapter.
                    ListView listView = (ListView) activity.findViewById(DialogViewFactory.ViewId.LIST.getCode());
                    // getItemId returns the position, so each checked id is a row index. For
                    // example, checking rows 0 and 2 gives [0, 2], and values then holds element 0
                    // of choices 0 and 2.
                    long []checkedIds = listView.getCheckItemIds();
                    if (checkedIds == null || checkedIds.length==0) {
                        // Id 1 selects the invalid_data message in showDialog, and nothing is
                        // delivered, so the user can choose again.
                        MultiChoiceStep.this.showDialog(1);
                    } else {
                        String []values = new String[checkedIds.length];
                        for(int i=0; i< checkedIds.length; i++) {
                            values[i] = (String) adapter.getItem((int) checkedIds[i]);
                        }
                        // The incoming argument map is reused, so the caller gets its own keys
                        // back plus "value".
                        MultiChoiceStep.this.args.put("value", values);
                        MultiChoiceStep.this.activity.deliverResult(MultiChoiceStep.this.args);
                    }
                }



            }, adapter);
            activity.setContentView(view);
        }

        /**
         * Each choice is a JSON array whose element 0 is the value returned on submit and whose
         * element 1 is the label shown in the row.
         */
        private static class ChoiceAdapter extends BaseAdapter {
            private final JSONArray choices;
            private final LayoutInflater inflater;

            public ChoiceAdapter(JSONArray choices, Context context) {
                this.choices = choices;
                inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return choices == null ? 0 : choices.length();
            }

            @Override
            public Object getItem(int position) {
                // A missing list or a choice that is not an array ends in a NullPointerException
                // here, and that row yields a null value instead.
                try {
                    return choices.optJSONArray(position).optString(0);
                } catch (NullPointerException e) {
                    return null;
                }
            }

            @Override
            public long getItemId(int position) {
                // Ids equal positions, and onSubmit relies on this to turn checked ids into items.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v;
                // New rows come from the platform's checkable list item, and the text view is kept
                // as the tag so recycled rows skip the lookup.
                if (convertView == null) {
                    v = inflater.inflate(android.R.layout.simple_list_item_multiple_choice,
                            null);
                    TextView text = (TextView) v.findViewById(android.R.id.text1);
                    v.setTag(text);
                } else {
                    v = convertView;
                }
                ((TextView) v.getTag()).setText(
                        choices.optJSONArray(position).optString(1));
                return v;
            }
        }

    @Override
    protected void showDialog(int id) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setCancelable(true);
        b.setTitle(Localization.localize("error"));
        b.setPositiveButton(Localization.localize("ok"), null);

        // Only id 1 sets a message. Any other id shows a titled dialog with just an OK button.
        switch (id) {

            case 1:
                b.setMessage(Localization.localize("invalid_data"));
                break;

        }
        Dialog dialog = b.create();
        dialog.setOwnerActivity(activity);
        dialog.show();

    }

    @Override
    public boolean onBackPressed() {
        // Back is handled like closing the dialog: a null result, and true marks the event as
        // consumed.
        activity.deliverResult(null);
        return true;
    }
}
