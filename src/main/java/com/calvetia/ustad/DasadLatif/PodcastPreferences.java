package com.calvetia.ustad.DasadLatif;

import android.content.Context;

// The podcast player settings; the app offers one player type
final class PodcastPreferences
{
  private PodcastPreferences() {}

  static PlayerType getPlayerType(Context context)
  {
    return PlayerType.STREAM;
  }
}
