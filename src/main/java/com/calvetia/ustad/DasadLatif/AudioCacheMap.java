package com.calvetia.ustad.DasadLatif;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the remote URI of their track.
 */
public class AudioCacheMap {
  /**
   * Receives the result of deleting a cached file that an item no longer
   * uses.
   */
  public interface DeleteCallback {
    void onDeleted(String fromUri, String deletePath, boolean success);
  }

  /**
   * A map standing for no cache at all.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Folder of the cached files, below the external storage directory.
   */
  private static final String CACHE_FOLDER = "Android/data/com.calvetia.ustad.DasadLatif/files/audio_cache";

  /**
   * Receives the status changes of the items.
   */
  public AudioCacheController.StatusListener statusListener;

  /**
   * Receives the deletions of replaced files.
   */
  public DeleteCallback deleteCallback;

  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(DeleteCallback deleteCallback) {
    this.deleteCallback = deleteCallback;
  }

  /**
   * @return The item of the given URI, or an empty item if it is not tracked.
   */
  public synchronized CacheItem getItem(String fromUri) {
    CacheItem item = items.get(fromUri);

    return item != null ? item : CacheItem.empty();
  }

  public synchronized boolean isTracked(String fromUri) {
    return items.containsKey(fromUri);
  }

  /**
   * @return {@code true} if the item of the given URI is marked as cached.
   */
  public synchronized boolean isStored(String fromUri) {
    CacheItem item = items.get(fromUri);

    return item != null && item.cached;
  }

  /**
   * Path of the cached file of a tracked URI. A key that is not tracked is
   * taken as a file name in the cache folder (the screens pass an item's
   * {@code fileName}); a URI is no file name and gives an empty path.
   */
  public synchronized String getFilePath(String fromUri) {
    CacheItem item = items.get(fromUri);
    String name = item != null ? item.fileName : fromUri;

    if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
      return "";
    }

    return new File(getDirectory(), name).getAbsolutePath();
  }

  public synchronized CacheItem.CacheState getStatus(String fromUri) {
    CacheItem item = items.get(fromUri);

    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  /**
   * Sets the state of the item of the given URI, tracking it if needed, and
   * tells the status listener when it changed.
   */
  public void setStatus(String fromUri, CacheItem.CacheState status) {
    boolean changed;

    synchronized (this) {
      CacheItem item = obtain(fromUri);

      changed = item.state != status;
      item.state = status;
    }

    if (changed) {
      notifyStatus(fromUri, status);
    }
  }

  /**
   * Marks the item of the given URI as cached or not, tracking it if needed;
   * a change goes to the status listener with the item's state.
   */
  public void setCached(String fromUri, boolean cached) {
    boolean changed;
    CacheItem.CacheState status;

    synchronized (this) {
      CacheItem item = obtain(fromUri);

      changed = item.cached != cached;
      item.cached = cached;
      status = item.state;
    }

    if (changed) {
      notifyStatus(fromUri, status);
    }
  }

  public synchronized void setProgress(String fromUri, int position) {
    obtain(fromUri).progress = position;
  }

  /**
   * @return The cache folder on external storage.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
  }

  /**
   * Makes the cache file name of a URI: a hash of the whole URI, so that
   * different URIs never share a file, and the URI's last path segment, which
   * keeps the extension.
   */
  public String createFileName(String fromUri) {
    String path = fromUri;
    int end = path.indexOf('?');

    if (end < 0) {
      end = path.indexOf('#');
    }

    if (end >= 0) {
      path = path.substring(0, end);
    }

    String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    String hash = Integer.toHexString(fromUri.hashCode());

    return name.length() > 0 ? hash + "_" + name : hash;
  }

  /**
   * Sets the cache file name of the item of the given URI, tracking it if
   * needed. A different file the item had before is deleted.
   */
  public void setFileName(String fromUri, String fileName) {
    String oldName;

    synchronized (this) {
      CacheItem item = obtain(fromUri);

      oldName = item.fileName;
      item.fileName = fileName;
    }

    deleteReplaced(fromUri, oldName, fileName);
  }

  /**
   * Takes the items of the other map, which replace those of this map. Files
   * of replaced items that the other map's items do not use are deleted.
   */
  public void merge(AudioCacheMap other) {
    if (other == null || other == this) {
      return;
    }

    Map<String, CacheItem> taken = new LinkedHashMap<>();

    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        taken.put(entry.getKey(), copyOf(entry.getValue()));
      }
    }

    for (Map.Entry<String, CacheItem> entry : taken.entrySet()) {
      CacheItem old;

      synchronized (this) {
        old = items.put(entry.getKey(), entry.getValue());
      }

      if (old != null) {
        deleteReplaced(entry.getKey(), old.fileName, entry.getValue().fileName);
      }
    }
  }

  /**
   * Writes the items as JSON, one object per URI.
   */
  void write(OutputStream out) throws IOException {
    JSONObject json = new JSONObject();

    try {
      synchronized (this) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
          CacheItem item = entry.getValue();
          JSONObject object = new JSONObject();

          object.put("state", item.state.name());
          object.put("cached", item.cached);
          object.put("fileName", item.fileName);
          object.put("progress", item.progress);

          json.put(entry.getKey(), object);
        }
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }

    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads a map written by {@link #write(OutputStream)}.
   */
  static AudioCacheMap read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;

    while ((count = in.read(buffer)) > 0) {
      bytes.write(buffer, 0, count);
    }

    AudioCacheMap map = new AudioCacheMap(null);

    try {
      JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String fromUri = keys.next();
        JSONObject object = json.getJSONObject(fromUri);
        CacheItem item = new CacheItem();

        item.state = CacheItem.CacheState.valueOf(object.getString("state"));
        item.cached = object.getBoolean("cached");
        item.fileName = object.getString("fileName");
        item.progress = object.getInt("progress");

        map.items.put(fromUri, item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }

    return map;
  }

  private CacheItem obtain(String fromUri) {
    CacheItem item = items.get(fromUri);

    if (item == null) {
      item = new CacheItem();

      items.put(fromUri, item);
    }

    return item;
  }

  private static CacheItem copyOf(CacheItem item) {
    CacheItem copy = new CacheItem();

    copy.state = item.state;
    copy.cached = item.cached;
    copy.fileName = item.fileName;
    copy.progress = item.progress;

    return copy;
  }

  private void notifyStatus(String fromUri, CacheItem.CacheState status) {
    AudioCacheController.StatusListener listener = statusListener;

    if (listener != null) {
      listener.onStatusChanged(fromUri, status);
    }
  }

  /**
   * Deletes the old file of an item that now names another one.
   */
  private void deleteReplaced(String fromUri, String oldName, String newName) {
    if (oldName == null || oldName.length() == 0 || newName == null || newName.length() == 0 || oldName.equals(newName)) {
      return;
    }

    File oldFile = new File(getDirectory(), oldName);

    if (oldFile.exists()) {
      String deletePath = oldFile.getAbsolutePath();

      new FileDeleteTask(success -> {
        DeleteCallback callback = deleteCallback;

        if (callback != null) {
          callback.onDeleted(fromUri, deletePath, success);
        }
      }).execute(deletePath);
    }
  }
}
