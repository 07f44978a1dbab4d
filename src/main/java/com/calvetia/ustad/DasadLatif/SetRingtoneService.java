/*
 * Sets a track as the device's default sound of one type, in one background pass per intent.
 * onHandleIntent reads the item, its asset folder and the RingtoneManager type, and
 * getDirectoryType picks the public directory. copyTrack then writes the file there, and
 * findOrInsertMedia turns that file into a media store content uri that RingtoneManager can use. A
 * local broadcast follows, carrying either ACTION_RINGTONE_SET or ACTION_ERROR.
 */
package com.calvetia.ustad.DasadLatif;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track (asset or remote file) into the public folder of its sound type, makes it the
// default ringtone, notification or alarm sound and tells the screens with a local broadcast
public class SetRingtoneService
  extends IntentService
{
  /**
   * Intent extras for the parcelable AudioItem, its asset folder (read only for items that are not
   * remote) and a RingtoneManager TYPE_ constant.
   */
  public static final String EXTRA_AUDIO_ITEM = "com.calvetia.ustad.DasadLatif.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.calvetia.ustad.DasadLatif.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = "com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_TYPE";
  /**
   * Actions of the local result broadcast sent at the end of onHandleIntent.
   */
  public static final String ACTION_RINGTONE_SET = "com.calvetia.ustad.DasadLatif.SetRingtoneService.RINGTONE_SET";
  public static final String ACTION_ERROR = "com.calvetia.ustad.DasadLatif.SetRingtoneService.ERROR";
  private static final String TAG = "SetRingtoneService";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type extra counts as TYPE_RINGTONE.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // Starts as the error action and changes only after the default was set, so an IOException or
    // a null uri from the media store both end in ACTION_ERROR.
    String action = ACTION_ERROR;
    try
    {
      File file = copyTrack(item, folder, Environment.getExternalStoragePublicDirectory(getDirectoryType(type)));
      Uri uri = findOrInsertMedia(file, item, type);
      if (uri != null)
      {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        action = ACTION_RINGTONE_SET;
      }
    }
    catch (IOException e)
    {
      Log.w(TAG, "Could not set " + item.uri + " as sound of type " + type, e);
    }
    // Sent on both paths, and only the action tells the receiver whether it worked.
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to the matching public directory name,
   * and any other value throws IllegalArgumentException.
   */
  private static String getDirectoryType(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  // Copies the asset (in the playlist's folder) or downloads the remote file into the directory
  private File copyTrack(AudioItem item, String folder, File directory)
    throws IOException
  {
    // Creates the directory only when it is missing, and a failed mkdirs stops the copy before any
    // stream is opened.
    if ((!directory.isDirectory()) && (!directory.mkdirs())) {
      throw new IOException("Cannot create " + directory);
    }
    // The file is named after the last segment of the item's uri, so "sounds/bell.mp3" gives
    // bell.mp3, and an existing file of that name is overwritten.
    File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
    InputStream in;
    // An asset path gets the playlist folder in front when one is given, so folder "tones" and uri
    // "a.mp3" open "tones/a.mp3".
    if (item.isRemote()) {
      in = new URL(item.uri).openStream();
    } else if ((folder != null) && (folder.length() > 0)) {
      in = getAssets().open(folder + "/" + item.uri);
    } else {
      in = getAssets().open(item.uri);
    }
    // The output is closed before the input. On a copy failure the partial file is deleted and the
    // same exception rethrown, and the input is closed on every path.
    try
    {
      OutputStream out = new FileOutputStream(file);
      try
      {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
        }
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      file.delete();
      throw e;
    }
    finally
    {
      in.close();
    }
    return file;
  }

  // The media store row of the copied file (the one the system already made for it, or a new one),
  // marked with the sound type; RingtoneManager only takes a content uri it can read the type of
  private Uri findOrInsertMedia(File file, AudioItem item, int type)
  {
    String path = file.getAbsolutePath();
    String name = file.getName();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // The extension after the last dot, lowercased, picks the MIME type, so "Bell.MP3" gives
    // "mp3", and a name without a dot passes the whole name.
    values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
    // Exactly one of the three flags is true for a valid type, and IS_MUSIC is always written as
    // false.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();
    Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // The row is matched by absolute file path, so a file the system already scanned is reused
    // instead of being added twice.
    Cursor cursor = resolver.query(contentUri, new String[] { BaseColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
    if (cursor != null)
    {
      try
      {
        // The first match gets the new values, flags included, and its id-based uri is returned.
        if (cursor.moveToFirst())
        {
          Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
          resolver.update(uri, values, null, null);
          return uri;
        }
      }
      finally
      {
        cursor.close();
      }
    }
    // With no cursor or no matching row, a new row is inserted, and a null result makes
    // onHandleIntent broadcast the error.
    return resolver.insert(contentUri, values);
  }
}
