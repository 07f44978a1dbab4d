/*
 * Shows the info dialog without fetched details: it closes dialog 3, clears the pending task and
 * item, takes title and description from the item, and blanks artist, album, year and shoutcast.
 */
package com.calvetia.ustad.DasadLatif;

final class Audio615657TrackInfoFallback implements Runnable
{
  final Audio615657 audio;
  final AudioItem item;
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.pendingItem = null;
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    audio.infoScrollY = 0;
    // Scroll is reset to the top and the flag is set before dialog 2 opens, matching what the
    // callback sets when its TrackInfo is null.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  
  Audio615657TrackInfoFallback(Audio615657 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
}
