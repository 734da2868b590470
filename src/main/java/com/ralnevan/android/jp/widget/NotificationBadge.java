/*
 * Builds a horizontal three-piece badge from drawables looked up by name: a left cap, a center
 * Button showing the count, and a right cap. setCount hides the badge at zero; otherwise it
 * narrows the badge by digit count, and layoutParts then resizes the pieces from the shared
 * badgeWidth and density. All three views must exist before layoutParts runs, because it sets the
 * layout of each.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Implements a notification badge with graphic parts.
 */
public final class NotificationBadge extends LinearLayout {

  private static String TAG = "NotificationBadge";

  private ImageView leftImage;
  private Button countButton;
  private ImageView rightImage;
  private int totalWidth;
  private int badgeWidth;
  private static double badgeInsetDp = 8.0;
  private float density;

  /**
   * Constructor to create newly a NotificationBadge graphic.
   * @param context Context
   * @param totalWidth in pixel
   * @param density display density scale
   */
  public NotificationBadge(Context context, int totalWidth, float density) {
    super(context);
    this.totalWidth = totalWidth;
    this.density = density;

    // left piece, count button, right piece
    leftImage = new ImageView(context);
    addView(leftImage);

    countButton = new Button(context);
    addView(countButton);

    rightImage = new ImageView(context);
    addView(rightImage);

    Resources resources = context.getResources();
    // Drawables are looked up by name in the host app's package, so those resource names must be
    // present there.
    int idLeft =
        resources.getIdentifier("ralnevan_notification_badge_left", "drawable",
            context.getPackageName());
    int idRight =
        resources.getIdentifier("ralnevan_notification_badge_right", "drawable",
            context.getPackageName());
    int idBadge =
        resources.getIdentifier("ralnevan_notification_badge", "drawable",
            context.getPackageName());
    leftImage.setBackgroundDrawable(resources.getDrawable(idLeft));
    countButton.setBackgroundDrawable(resources.getDrawable(idBadge));
    rightImage.setBackgroundDrawable(resources.getDrawable(idRight));

    layoutParts();

    countButton.setPadding(0, 0, 0, 10);
    countButton.setTextColor(Color.WHITE);
    countButton.setTypeface(Typeface.DEFAULT_BOLD);
    countButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    // Starts at zero, so a new badge stays invisible until setCount gets a non-zero value.
    setCount(0);
  }

  /**
   * Set a count number on this badge.
   * @param count Badge value
   */
  public final void setCount(int count) {
    // INVISIBLE rather than GONE, so the badge keeps its space in the parent layout.
    if (count == 0) {
      this.setVisibility(View.INVISIBLE);
    } else {
      this.setVisibility(View.VISIBLE);
      countButton.setText(Integer.toString(count));
      // Short counts shrink the badge: one digit removes 10 dp, two digits remove 5 dp, and three
      // or more use the full width. For example, totalWidth 60 at density 2 gives 40 px for 7 and
      // 50 px for 42.
      int digit = Integer.toString(count).length();
      int realWidth = this.totalWidth;
      if (digit == 1) {
        realWidth = (int) (this.totalWidth - 10 * density);
      } else if (digit == 2) {
        realWidth = (int) (this.totalWidth - 5 * density);
      }
      setLayoutParams(new LayoutParams(realWidth, LayoutParams.FILL_PARENT));
      badgeWidth = realWidth;
      layoutParts();

    }
  }

  private void layoutParts() {
    // The center gets whatever remains after two 8 dp caps; e.g. badgeWidth 40 at density 2 gives
    // 16 px caps and an 8 px center.
    int centerWidth = (int) (badgeWidth - badgeInsetDp * density * 2);
    int sidePieceWidth = (int) (badgeInsetDp * density);
    leftImage.setLayoutParams(new LayoutParams(sidePieceWidth, LayoutParams.FILL_PARENT));
    countButton.setLayoutParams(new LayoutParams(centerWidth, LayoutParams.FILL_PARENT));
    rightImage.setLayoutParams(new LayoutParams(sidePieceWidth, LayoutParams.FILL_PARENT));
  }
}
