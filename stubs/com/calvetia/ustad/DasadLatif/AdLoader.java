package com.calvetia.ustad.DasadLatif;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is outside this project: it shows no ad and leaves the ad
 * layout empty.
 */
final class AdLoader
{
  private AdLoader() {}

  static void loadContentAd(Activity activity, LinearLayout layout) {}

  static void refresh() {}
}
