/*
 * Callback run when track info has loaded: it closes dialog 3, fills the activity's info fields
 * from the item and the loaded TrackInfo, clears the pending task and item, and opens dialog 2.
 */
package com.calvetia.ustad.DasadLatif;

final class Audio615657TrackInfoCallback implements InfoCallback
{
    Audio615657TrackInfoCallback(Audio615657 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
      audio.removeDialog(3);
      audio.infoTask = null;
      audio.infoTitle = item.title;
      
      // A null TrackInfo blanks artist, album and year with empty strings, giving the same dialog
      // state as the fallback runnable.
      if(trackInfo != null) {
        audio.infoArtist = trackInfo.artist;
        audio.infoAlbum = trackInfo.album;
        audio.infoYear = trackInfo.year;
      }
      else {
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
      }
      audio.infoShoutcast = "";
      audio.infoDescription = item.description;
      audio.infoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingItem = null;
      audio.showDialog(2);
    }
    final Audio615657 audio;
    final AudioItem item;
  }
