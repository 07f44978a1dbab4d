package com.calvetia.ustad.DasadLatif;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks the screens keep while the "getting track info" dialog is up.
 * The result goes to the task's listener in onPostExecute, on the main thread; after cancel() there is none.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
  /** Reads title, artist, album and year from a retriever whose data source is set. */
  static TrackInfo readInfo(MediaMetadataRetriever retriever)
  {
    return new TrackInfo(
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
  }

  static void release(MediaMetadataRetriever retriever)
  {
    try
    {
      retriever.release();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
