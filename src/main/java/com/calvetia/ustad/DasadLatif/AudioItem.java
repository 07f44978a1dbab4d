/*
 * Holds one track's URI, texts and type, and carries it between components as a Parcelable. Two
 * items count as the same track when their type, URI and title agree; description, artist, album
 * and year play no part. A track is cacheable only when its URI is http or https, whatever its
 * type.
 */
package com.calvetia.ustad.DasadLatif;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: an asset file, a remote file or a live stream
public class AudioItem
  implements Parcelable
{
  public enum TrackType
  {
    ASSET, REMOTE, LIVE_STREAM;

    public boolean isLiveStream()
    {
      return this == LIVE_STREAM;
    }
  }

  /**
   * A single shared instance is returned by none(), so its public fields are shared by every
   * caller.
   */
  private static final AudioItem NONE = new AudioItem("", "", "", TrackType.ASSET);

  public String title;
  public String artist = "";
  public String album = "";
  public String year = "";
  public String description;
  public String uri;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem none()
  {
    return NONE;
  }

  /**
   * A null first item never matches, even when the second is also null.
   */
  public static boolean areSame(AudioItem first, AudioItem second)
  {
    return (first != null) && first.matches(second);
  }

  public boolean isRemote()
  {
    // This is decided by the URI scheme, not by type, so an ASSET or LIVE_STREAM item with an http
    // URI also counts as remote.
    return (this.uri != null) && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
  }

  public boolean isAsset()
  {
    return this.type == TrackType.ASSET;
  }

  public boolean isCacheable()
  {
    return isRemote();
  }

  public boolean matches(AudioItem other)
  {
    return (other != null) && (this.type == other.type) && equal(this.uri, other.uri) && equal(this.title, other.title);
  }

  private static boolean equal(String first, String second)
  {
    return first == null ? second == null : first.equals(second);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    // The write order must match the reads in createFromParcel. type must be set, because it
    // travels as its enum name and is read back with valueOf.
    out.writeString(this.uri);
    out.writeString(this.title);
    out.writeString(this.description);
    out.writeString(this.type.name());
    out.writeString(this.artist);
    out.writeString(this.album);
    out.writeString(this.year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
