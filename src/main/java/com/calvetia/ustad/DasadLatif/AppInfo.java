package com.calvetia.ustad.DasadLatif;

import android.content.Context;

// The app's name, for texts that speak of the app
final class AppInfo
{
  private AppInfo() {}

  static int getAppNameResId(Context context)
  {
    return context.getApplicationInfo().labelRes;
  }

  static String getAppName(Context context, int nameRes)
  {
    return context.getString(nameRes);
  }
}
