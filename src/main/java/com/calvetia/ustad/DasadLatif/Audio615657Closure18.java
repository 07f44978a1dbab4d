package com.calvetia.ustad.DasadLatif;

final class Audio615657Closure18 implements Runnable
{
  final Audio615657 audio;
  final AudioItem item;
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio615657.access$5300(audio);
    Audio615657.access$5500(audio);
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoYear = "";
    audio.infoShoutcast = "";
    audio.infoDescription = item.description;
    Audio615657.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
  
  Audio615657Closure18(Audio615657 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
}
