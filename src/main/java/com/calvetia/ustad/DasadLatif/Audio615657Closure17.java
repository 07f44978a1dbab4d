package com.calvetia.ustad.DasadLatif;

final class Audio615657Closure17 implements InfoCallback
{
    Audio615657Closure17(Audio615657 audio, AudioItem item)
    {
      this.audio = audio;
      this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
      audio.removeDialog(3);
      Audio615657.access$5300(audio);
      audio.infoTitle = item.title;
      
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
      Audio615657.access$5100(audio);
      audio.showingTrackInfo = true;
      Audio615657.access$5500(audio);
      audio.showDialog(2);
    }
    final Audio615657 audio;
    final AudioItem item;
  }
