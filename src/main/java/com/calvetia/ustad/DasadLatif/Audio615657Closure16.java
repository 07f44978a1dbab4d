package com.calvetia.ustad.DasadLatif;

final class Audio615657Closure16 implements StreamMetadataTask.ResultListener
{
  final Audio615657 audio;
  final AudioItem item;
  
  Audio615657Closure16(Audio615657 audio, AudioItem item)
  {
     this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata trackMetadata)
  {
     Audio615657.access$3300(audio, item, trackMetadata);
  }
  
  @Override
  public final void onError(String html, int statusCode)
  {
    switch(statusCode)
    {
      case -3:
      case -1:
      {
        audio.lastBadHtml = html;
        return;
      }        
    }
  }
}
