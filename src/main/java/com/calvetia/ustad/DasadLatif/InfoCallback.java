package com.calvetia.ustad.DasadLatif;

/** Receives the tags of a track, on the main thread. */
interface InfoCallback
{
  /** @param info the track's tags; never null (its fields are null when a tag is missing) */
  void onInfoLoaded(TrackInfo info);
}
