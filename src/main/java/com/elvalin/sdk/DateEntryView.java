/*
 * Lets the user type a date into three numeric boxes in a row: month, day and year. Typing two
 * digits in month or day moves focus to the next box, and any box that gains focus is emptied so
 * its value is retyped whole. When the container itself gets focus, it passes focus to the month
 * box and asks for the soft keyboard. getDate parses the three boxes into a Calendar and returns
 * null when any box does not parse.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

public class DateEntryView extends LinearLayout implements View.OnFocusChangeListener
{
  private final EditText monthField;
  private final EditText dayField;
  private final EditText yearField;


  public DateEntryView(Context context)
  {
    super(context);

    this.setOrientation(HORIZONTAL);
    setFocusable(true);
    setFocusableInTouchMode(true);

    // 5dp converted to pixels for the current screen density, used as the gap to the right of the
    // month and day boxes.
    int marginSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
        context.getResources().getDisplayMetrics()));

    // One shared array caps month and day at two characters; the year gets its own four-character
    // filter.
    final InputFilter[] filters = new InputFilter[] {
      new InputFilter.LengthFilter(2),
    };

    monthField = new EditText(context);
    monthField.setBackgroundDrawable(ButtonDrawables.lightButtonBackground());
    LayoutParams lparams = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lparams.rightMargin = marginSpacing;
    monthField.setLayoutParams(lparams);
    monthField.setSingleLine();
    monthField.setHint("MM");
    monthField.setFilters(filters);
    monthField.setInputType(InputType.TYPE_CLASS_NUMBER);
    monthField.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }
      @Override
      public void afterTextChanged(Editable s)
      {
        // Jumps to the day box as soon as the second digit lands; onFocusChange then clears the
        // day box, so it starts empty.
        if (s.length() == 2)
          dayField.requestFocus();
      }
    });
    monthField.setOnFocusChangeListener(this);
    addView(monthField);

    dayField = new EditText(context);
    dayField.setBackgroundDrawable(ButtonDrawables.lightButtonBackground());
    lparams = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lparams.rightMargin = marginSpacing;
    dayField.setLayoutParams(lparams);
    dayField.setSingleLine();
    dayField.setHint("DD");
    dayField.setInputType(InputType.TYPE_CLASS_NUMBER);
    dayField.setFilters(filters);
    dayField.setOnFocusChangeListener(this);
    dayField.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {

      }
      @Override
      public void afterTextChanged(Editable s)
      {
        if (s.length() == 2)
          yearField.requestFocus();
      }
    });
    addView(dayField);

    yearField = new EditText(context);
    yearField.setBackgroundDrawable(ButtonDrawables.lightButtonBackground());
    lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    yearField.setLayoutParams(lparams);
    yearField.setSingleLine();
    yearField.setHint("YYYY");
    yearField.setInputType(InputType.TYPE_CLASS_NUMBER);
    yearField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
    yearField.setOnFocusChangeListener(this);
    addView(yearField);
  }

  /**
   * Returns null if any box is empty or non-numeric, because parseInt throws and the catch resets
   * result. No range check is made, and Calendar is lenient by default, so month 13, day 1, year
   * 2020 rolls over to January 1 2021. The time of day is whatever getInstance returned.
   */
  public Calendar getDate()
  {
    Calendar result = null;

    try
    {
      int month = Integer.parseInt(monthField.getText().toString());
      int day = Integer.parseInt(dayField.getText().toString());
      int year = Integer.parseInt(yearField.getText().toString());
      result = Calendar.getInstance();
      // Calendar months are zero-based, the field holds 1-12
      result.set(year, month - 1, day);
    }
    catch (Exception e)
    {
      result = null;
    }
    return result;
  }

  /**
   * Shared by all three boxes, so moving back into a box discards what it held.
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus)
  {
    if (hasFocus)
      ((EditText)v).setText(null);
  }

  /**
   * Passes focus from the container to the month box, keeping the direction and rectangle.
   * SHOW_IMPLICIT requests the keyboard without forcing it.
   */
  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
  {
    if (gainFocus)
    {
      monthField.requestFocus(direction, previouslyFocusedRect);
      InputMethodManager inputMgr = (InputMethodManager)getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMgr.showSoftInput(monthField, InputMethodManager.SHOW_IMPLICIT);
    }
  }
}
