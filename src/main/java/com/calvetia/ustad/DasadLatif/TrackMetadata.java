package com.calvetia.ustad.DasadLatif;

/** What a Shoutcast server's status page (7.html) tells about a live stream. */
final class TrackMetadata
{
  private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /** 1 when the server is online (the source is connected), 0 when not. */
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  /** In kbit/s. */
  final int bitrate;
  private final String songTitle;

  /** The fields in the order of the status page. */
  TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
  {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  /** The song on air, "" when none. */
  String getSongTitle()
  {
    return this.songTitle;
  }

  /** The one "nothing known" instance; callers compare with ==. */
  static TrackMetadata empty()
  {
    return EMPTY;
  }
}
