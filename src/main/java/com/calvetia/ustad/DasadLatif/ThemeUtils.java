/*
 * Small static helpers that read attributes and colours from a context's theme. All the colour
 * lookups go through one private resolveColor that falls back to a given default.
 */
package com.calvetia.ustad.DasadLatif;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

// Reads colours and resources from the current theme
final class ThemeUtils
{
  private ThemeUtils() {}

  /**
   * Follows references to the final resource id, and returns 0 when the theme does not define the
   * attribute.
   */
  static int resolveResourceId(Context context, int attr)
  {
    TypedValue value = new TypedValue();
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  static Context createThemedContext(Context context, int themeRes)
  {
    return new ContextThemeWrapper(context, themeRes);
  }

  /**
   * Uses -1 as the fallback colour, as getPrimaryIconColor does.
   */
  static int resolveColor(Context context, int attr)
  {
    return resolveColor(context, attr, -1);
  }

  static int getPrimaryIconColor(Context context)
  {
    return resolveColor(context, android.R.attr.textColorPrimary, -1);
  }

  static int getSecondaryIconColor(Context context, int defaultColor)
  {
    return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
  }

  /**
   * Reads a one-entry styled-attribute array at index 0 and recycles it in finally, even when
   * getColor throws.
   */
  private static int resolveColor(Context context, int attr, int defaultColor)
  {
    TypedArray array = context.obtainStyledAttributes(new int[] { attr });
    try
    {
      return array.getColor(0, defaultColor);
    }
    finally
    {
      array.recycle();
    }
  }
}
