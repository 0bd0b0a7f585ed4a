/*
 * Asks for a birth date in a dialog and returns it under "value" in args as a yyyy-MM-dd string. A
 * missing date, a year before 1910 or a year later than seven years before the current one brings
 * up an error dialog. Closing the dialog or pressing back delivers null.
 */
package com.elvalin.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.format.DateFormat;
import android.view.View;

import java.util.Calendar;

public class DateStep extends Screen {

    @Override
    public void setup() {
        View container = viewBuilder.createBirthdateDialog(new DialogViewFactory.Callback() {
            @Override
            public void onSubmit(Object result) {
                Calendar value = (Calendar) result;
                // Only the year is checked. With current year Y, any day in Y-7 passes and any day
                // in Y-6 fails, whatever the month.
                if(value == null || value.get(Calendar.YEAR) < 1910 || value.get(Calendar.YEAR) > Calendar.getInstance().get(Calendar.YEAR) - 7) {
                    showDialog(1);
                } else {
                    args.put("value", DateFormat.format("yyyy-MM-dd", value));
                    activity.deliverResult(args);
                }
            }
            @Override
            public void onClose() {
                activity.deliverResult(null);
            }
        });
        activity.setContentView(container);
        container.findViewById(DialogViewFactory.ViewId.CONTENT.getCode()).requestFocus();
    }

    @Override
    public boolean onBackPressed() {
        activity.deliverResult(null);
        return true;
    }
    
    @Override
    protected void showDialog(int id) {        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(Localization.localize("error"));
        builder.setPositiveButton(Localization.localize("ok"), null);
        switch(id) {
            case 1: {
                builder.setMessage(Localization.localize("invalid_data"));
            } break;
        }
        Dialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

}
