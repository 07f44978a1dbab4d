package com.calvetia.ustad.DasadLatif;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track from its AssetFileDescriptor (closed when done). */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
  private final InfoCallback callback;

  AssetMetadataTask(InfoCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params)
  {
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readInfo(retriever);
    }
    catch (RuntimeException e)
    {
      // Not a readable media file: the track has no tags.
      return new TrackInfo(null, null, null, null);
    }
    finally
    {
      release(retriever);
      try
      {
        afd.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info)
  {
    this.callback.onInfoLoaded(info);
  }
}
