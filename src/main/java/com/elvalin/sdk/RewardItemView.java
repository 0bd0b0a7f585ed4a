/*
 * A horizontal row that shows either a remotely loaded thumbnail or, in text mode, the app's
 * launcher icon beside a localized "rewards" caption. showImage hides the icon and caption and
 * starts the thumbnail load; showText shows them again and hides the thumbnail. All three children
 * start visible, so all of them show until one of these methods is called.
 */
package com.elvalin.sdk;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RewardItemView extends LinearLayout
{
  private final AsyncImageView thumbnail;
  private final ImageView icon;
  private final TextView title;


  public RewardItemView(Context context, int iconWidth)
  {
    super(context);

    this.setOrientation(HORIZONTAL);

    // Fills the row; its size matters when the icon and caption are hidden.
    thumbnail = new AsyncImageView(context);
    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    thumbnail.setLayoutParams(lparams);
    addView(thumbnail);

    icon = new ImageView(context);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setAdjustViewBounds(false);
    icon.setImageResource(getContext().getApplicationInfo().icon);
    // The icon width comes from the caller in pixels; a 6dp margin separates it from the caption.
    lparams = new LinearLayout.LayoutParams(iconWidth, LayoutParams.MATCH_PARENT);
    lparams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
        context.getResources().getDisplayMetrics());
    icon.setLayoutParams(lparams);
    addView(icon);

    title = new TextView(context);
    title.setTextColor(0xffe4e6de);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    title.setTypeface(Typeface.SANS_SERIF);
    title.setShadowLayer(2, 0, 0, 0xaa000000);
    title.setSingleLine();
    title.setEllipsize(TextUtils.TruncateAt.END);
    // Gravity flags are separate bits, so adding them equals OR-ing them, placing text at the
    // bottom left, raised by the 5dp bottom padding.
    title.setGravity(Gravity.LEFT + Gravity.BOTTOM);
    int padding = Math.round(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
            context.getResources().getDisplayMetrics()));
    title.setPadding(0, 0, 0, padding);
    lparams = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    // Weight 1 gives the caption the remaining width; long text is cut to one line with an
    // ellipsis at the end.
    lparams.weight = 1;
    title.setText(Localization.localize("rewards"));
    title.setLayoutParams(lparams);
    addView(title);
  }


  public void showImage(String imageUrl)
  {
    icon.setVisibility(View.GONE);
    title.setVisibility(View.GONE);
    thumbnail.setVisibility(View.VISIBLE);
    thumbnail.loadImage(imageUrl);
  }

  /**
   * Does not cancel a thumbnail load that is still running; the thumbnail is only hidden.
   */
  public void showText()
  {
    icon.setVisibility(View.VISIBLE);
    title.setVisibility(View.VISIBLE);
    thumbnail.setVisibility(View.GONE);
  }
}
