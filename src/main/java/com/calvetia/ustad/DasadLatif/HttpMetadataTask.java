package com.calvetia.ustad.DasadLatif;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its URL. */
final class HttpMetadataTask extends MetadataTask<String, TrackInfo>
{
  private final InfoCallback callback;

  HttpMetadataTask(InfoCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... urls)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // The headers variant is the one that takes http(s) URLs.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readInfo(retriever);
    }
    catch (RuntimeException e)
    {
      // No answer, or not a media file: the track has no tags.
      return new TrackInfo(null, null, null, null);
    }
    finally
    {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    this.callback.onInfoLoaded(info);
  }
}
