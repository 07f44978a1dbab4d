/*
 * Hands the outcome of a stream metadata request for one item to the given audio object: a result
 * is shown for that item, and some errors record the URL.
 */
package com.calvetia.ustad.DasadLatif;

final class Audio615657StreamInfoListener implements StreamMetadataTask.ResultListener
{
  final Audio615657 audio;
  final AudioItem item;
  
  Audio615657StreamInfoListener(Audio615657 audio, AudioItem item)
  {
     this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata trackMetadata)
  {
     audio.showTrackInfo(item, trackMetadata);
  }
  
  @Override
  public final void onError(String url, int statusCode)
  {
    // Any other status code is ignored.
    switch(statusCode)
    {
      case StreamMetadataTask.UNREADABLE_PAGE:
      case StreamMetadataTask.NO_ANSWER:
      {
        audio.lastBadHtml = url;
        return;
      }        
    }
  }
}
