/*
 * Failure handler that closes dialog 3 and shows a long toast saying track info could not be
 * fetched; infoTask and pendingItem are left as they were.
 */
package com.calvetia.ustad.DasadLatif;

import android.widget.Toast;

final class Audio615657TrackInfoFailure implements Runnable
{      
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  Audio615657TrackInfoFailure(Audio615657 audio)
  {
    this.audio = audio;
  }
  
  final Audio615657 audio;
}
