/*
 * Keeps a playlist's tracks and a current index, and finds the next and previous track through a
 * play order. That order is either plain index order or a shuffled permutation, which is kept
 * until the track count changes. PlaylistBuilder assembles the tracks from resource arrays or
 * string arrays, replacing each remote .m3u or .pls URL with the tracks fetched from it, and build
 * copies the builder's settings into a Playlist. PlaylistLoader saves a playlist as JSON in the
 * app's files folder and reads it back, with a volatile state that a caller can set to CANCELLED.
 */
package com.calvetia.ustad.DasadLatif;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

// A list of tracks with the current track, its play order and its shuffle and repeat modes
public class Playlist
{
  public enum ShuffleMode
  {
    SEQUENTIAL, SHUFFLE
  }

  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum ExpandMode
  {
    AUTOMATIC
  }

  public enum AdvanceReason
  {
    MANUAL, END_OF_TRACK
  }

  /**
   * Created lazily by prepareShuffle and shared by all playlists; shuffle calls prepareShuffle
   * itself before using it.
   */
  private static Random random;

  public String id;
  public String name;
  public String folder;
  public String source;
  public String tags;
  public String category;
  public String ownerClassName;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  private final List<AudioItem> items;
  /**
   * A permutation of item indexes used in SHUFFLE mode. It is null until the first shuffle, and
   * playOrder draws a new one whenever its size no longer matches the item count.
   */
  private List<Integer> shuffledOrder;
  /**
   * -1 means there is no current track; setCurrentIndex also turns any invalid index into -1.
   */
  private int currentIndex = -1;

  Playlist(String id, String name, List<AudioItem> items)
  {
    this.id = id;
    this.name = name;
    this.items = items;
  }

  // Makes sure the random source for shuffling exists before playlists are compared or shuffled
  public static void prepareShuffle()
  {
    if (random == null) {
      random = new Random();
    }
  }

  /**
   * The types array must be at least as long as files. The result is true as soon as one entry
   * that is not a live stream is an http(s) .m3u or .pls URL, which is an entry that building will
   * fetch and expand.
   */
  public static boolean isExpandable(Context context, int typesRes, int filesRes)
  {
    String[] types = context.getResources().getStringArray(typesRes);
    String[] files = context.getResources().getStringArray(filesRes);
    for (int i = 0; i < files.length; i++) {
      if ((!AudioItem.TrackType.LIVE_STREAM.name().equals(types[i])) && (isPlaylistUrl(files[i]))) {
        return true;
      }
    }
    return false;
  }

  static boolean isPlaylistUrl(String uri)
  {
    // Only http and https URIs count, so a local or asset .m3u stays an ordinary track.
    if ((uri == null) || (!uri.startsWith("http://") && !uri.startsWith("https://"))) {
      return false;
    }
    String path = uri.toLowerCase(Locale.US);
    int end = path.indexOf('?');
    if (end != -1) {
      path = path.substring(0, end);
    }
    return path.endsWith(".m3u") || path.endsWith(".pls");
  }

  public int size()
  {
    return this.items.size();
  }

  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? this.items.get(index) : null;
  }

  public boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < this.items.size());
  }

  public int getCurrentIndex()
  {
    return this.currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    this.currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index)
  {
    // Excluding -1 means that no row is current while there is no current track; otherwise index
    // -1 would equal currentIndex -1.
    return (index != -1) && (index == this.currentIndex);
  }

  public AudioItem getCurrentItem()
  {
    return getItem(this.currentIndex);
  }

  public String getTrackUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int indexOfItem(AudioItem item)
  {
    for (int i = 0; i < this.items.size(); i++) {
      // Matching uses AudioItem.matches (type, URI and title), so when there are duplicates the
      // first equal track wins.
      if (this.items.get(i).matches(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri)
  {
    for (int i = 0; i < this.items.size(); i++) {
      // A null uri never matches, not even an item whose uri is also null.
      if ((uri != null) && (uri.equals(this.items.get(i).uri))) {
        return i;
      }
    }
    return -1;
  }

  public boolean isSameList(Playlist other)
  {
    // A playlist with a null id is never the same list as any other, itself included.
    return (other != null) && (this.id != null) && (this.id.equals(other.id));
  }

  public boolean hasSameOrder(Playlist other)
  {
    // playOrder may draw a fresh shuffle for either list when its shuffled order is missing or has
    // the wrong size, so this comparison can change the lists' state.
    return (other != null) && (playOrder().equals(other.playOrder()));
  }

  // The same list: same id and the same tracks in the same places
  public boolean matches(Object other)
  {
    if (!(other instanceof Playlist) || !isSameList((Playlist) other)) {
      return false;
    }
    Playlist playlist = (Playlist) other;
    if (playlist.size() != size()) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      // Items are compared in stored order; shuffle order, modes and current index are not part of
      // the match.
      if (!this.items.get(i).matches(playlist.getItem(i))) {
        return false;
      }
    }
    return true;
  }

  // Draws a new play order; the current track, if any, comes first
  public void shuffle()
  {
    prepareShuffle();
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < this.items.size(); i++) {
      order.add(i);
    }
    Collections.shuffle(order, random);
    if (isValidIndex(this.currentIndex))
    {
      // Integer.valueOf makes remove delete the element equal to currentIndex rather than the
      // element at that position. For example, current 2 and a drawn order [1, 2, 0] become [2, 1,
      // 0], so the next advance plays 1.
      order.remove(Integer.valueOf(this.currentIndex));
      order.add(0, this.currentIndex);
    }
    this.shuffledOrder = order;
  }

  private List<Integer> playOrder()
  {
    // Shuffle mode redraws here when the track count has changed since the last shuffle.
    // Sequential mode builds a fresh 0..n-1 list on every call.
    if ((this.shuffleMode == ShuffleMode.SHUFFLE) && ((this.shuffledOrder == null) || (this.shuffledOrder.size() != this.items.size()))) {
      shuffle();
    }
    if (this.shuffleMode == ShuffleMode.SHUFFLE) {
      return this.shuffledOrder;
    }
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < this.items.size(); i++) {
      order.add(i);
    }
    return order;
  }

  // Moves to the track after the current one; returns its index, or -1 when there is none
  public int advance(AdvanceReason reason)
  {
    if (this.items.isEmpty()) {
      return -1;
    }
    // Only an automatic end of track replays the same track in ONE_TRACK mode; a MANUAL advance
    // moves on as with ALL_TRACKS.
    if ((reason == AdvanceReason.END_OF_TRACK) && (this.repeatMode == RepeatMode.ONE_TRACK) && (isValidIndex(this.currentIndex))) {
      return this.currentIndex;
    }
    List<Integer> order = playOrder();
    // When the current index is -1 or missing from the order, indexOf gives -1, so position 0
    // starts at the order's first track. Example: order [2, 0, 1] and current 1 give position 3,
    // past the end. With OFF the result is -1 and the current index is unchanged; in any other
    // mode it wraps to 2.
    int position = order.indexOf(this.currentIndex) + 1;
    if (position >= order.size())
    {
      if (this.repeatMode == RepeatMode.OFF) {
        return -1;
      }
      position = 0;
    }
    this.currentIndex = order.get(position);
    return this.currentIndex;
  }

  // Moves to the track before the current one; returns its index, or -1 when there is none
  public int previous()
  {
    if (this.items.isEmpty()) {
      return -1;
    }
    List<Integer> order = playOrder();
    // With no current track, indexOf gives -1 and position becomes -2. previous then returns -1
    // when repeat is OFF, or jumps to the last track of the order otherwise.
    int position = order.indexOf(this.currentIndex) - 1;
    if (position < 0)
    {
      if (this.repeatMode == RepeatMode.OFF) {
        return -1;
      }
      position = order.size() - 1;
    }
    this.currentIndex = order.get(position);
    return this.currentIndex;
  }

  // Makes a playlist from resource arrays or from track lists, fetching remote playlists (.m3u, .pls)
  public static class PlaylistBuilder
  {
    public String path;
    public String name;
    public String ownerClassName;
    public String folder;
    public String source;
    public String tags;
    public String category;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * pending stays true until withTracks starts, and running is true only while it runs. All
     * three flags are volatile so that another thread can poll progress and call cancel.
     */
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean cancelled;
    /**
     * remoteLists counts the playlist URLs met, and expandedLists counts those fetched and parsed;
     * build compares the two.
     */
    private int remoteLists;
    private int expandedLists;

    /**
     * Leaves path and name null, so the built playlist has a null id unless path is set before
     * build.
     */
    public PlaylistBuilder(Context context) {}

    public PlaylistBuilder(String id, String name)
    {
      this.path = id;
      this.name = name;
    }

    /**
     * The four arrays are read in parallel by index and must each be at least as long as files.
     * types must hold TrackType names, or valueOf throws. Remote playlist URLs are added as plain
     * tracks here, without being fetched.
     */
    public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
    {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesRes);
      String[] titles = resources.getStringArray(titlesRes);
      String[] descriptions = resources.getStringArray(descriptionsRes);
      String[] types = resources.getStringArray(typesRes);
      for (int i = 0; i < files.length; i++) {
        this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
      }
      return this;
    }

    // Adds each entry as a track; a remote playlist entry is replaced by the tracks it lists
    public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      this.pending = false;
      this.running = true;
      try
      {
        // A cancel from another thread is seen between entries; an entry that is already being
        // fetched finishes first.
        for (int i = 0; (i < files.length) && (!this.cancelled); i++)
        {
          AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
          // A live stream stays a single track even when its URL looks like a playlist.
          if ((type.isLiveStream()) || (!isPlaylistUrl(files[i])))
          {
            this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            continue;
          }
          this.remoteLists++;
          try
          {
            String text = fetch(files[i]);
            // The format is picked by .pls appearing anywhere in the lowercased URL, else M3U. A
            // failed fetch or parse is only logged, so the entry adds no tracks and stays counted
            // in remoteLists but not in expandedLists.
            List<AudioItem> tracks = files[i].toLowerCase(Locale.US).contains(".pls") ? parsePls(text, descriptions[i]) : parseM3u(files[i], text, titles[i], descriptions[i]);
            this.items.addAll(tracks);
            this.expandedLists++;
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
      finally
      {
        this.running = false;
      }
      return this;
    }

    private static String fetch(String url)
      throws IOException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // Connecting and reading each wait at most 15 seconds. Any status other than 200 becomes an
      // IOException, and disconnect runs in every case.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try
      {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return readText(connection.getInputStream());
      }
      finally
      {
        connection.disconnect();
      }
    }

    static List<AudioItem> parseM3u(String baseUrl, String text, String defaultTitle, String description)
      throws IOException
    {
      List<AudioItem> tracks = new ArrayList<AudioItem>();
      String title = null;
      for (String line : text.split("\r?\n"))
      {
        line = line.trim();
        // An #EXTINF line names only the next URI line, using the text after its first comma; for
        // example, #EXTINF:123,Talk gives Talk. The title is reset after each URI.
        if (line.startsWith("#EXTINF:"))
        {
          int comma = line.indexOf(',');
          title = comma != -1 ? line.substring(comma + 1).trim() : null;
        }
        else if ((line.length() > 0) && (!line.startsWith("#")))
        {
          String uri = new URL(new URL(baseUrl), line).toString();
          tracks.add(new AudioItem(uri, (title != null) && (title.length() > 0) ? title : defaultTitle, description, AudioItem.TrackType.REMOTE));
          title = null;
        }
      }
      return tracks;
    }

    static List<AudioItem> parsePls(String text, String description)
    {
      TreeMap<Integer, String> files = new TreeMap<Integer, String>();
      TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
      for (String line : text.split("\r?\n"))
      {
        line = line.trim();
        int equals = line.indexOf('=');
        // Keys are matched without regard to case. The text after file or title must parse as an
        // int, otherwise the line is skipped; for example, a bare file= line is skipped.
        String key = equals != -1 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
        try
        {
          if (key.startsWith("file")) {
            files.put(Integer.parseInt(key.substring(4)), line.substring(equals + 1).trim());
          } else if (key.startsWith("title")) {
            titles.put(Integer.parseInt(key.substring(5)), line.substring(equals + 1).trim());
          }
        }
        catch (NumberFormatException e) {}
      }
      List<AudioItem> tracks = new ArrayList<AudioItem>();
      // TreeMap keeps numeric order, so File10 comes after File2. A number that has a title but no
      // file gives no track, and a file without a title gets an empty title.
      for (Integer number : files.keySet())
      {
        String title = titles.containsKey(number) ? titles.get(number) : "";
        tracks.add(new AudioItem(files.get(number), title, description, AudioItem.TrackType.REMOTE));
      }
      return tracks;
    }

    // The playlist, or null when cancelled or when no remote playlist could be fetched
    public Playlist build()
    {
      // A list with no remote entries always builds. One with remote entries builds when at least
      // one of them was expanded.
      if ((this.cancelled) || ((this.remoteLists > 0) && (this.expandedLists == 0))) {
        return null;
      }
      // The items are copied into a new list, so later calls on the builder do not change the
      // built playlist.
      Playlist playlist = new Playlist(this.path, this.name, new ArrayList<AudioItem>(this.items));
      playlist.ownerClassName = this.ownerClassName;
      playlist.folder = this.folder;
      playlist.source = this.source;
      playlist.tags = this.tags;
      playlist.category = this.category;
      playlist.shuffleMode = this.shuffleMode;
      playlist.repeatMode = this.repeatMode;
      return playlist;
    }

    public boolean isPending()
    {
      return this.pending;
    }

    public boolean isRunning()
    {
      return this.running;
    }

    public boolean isCancelled()
    {
      return this.cancelled;
    }

    public void cancel()
    {
      this.cancelled = true;
    }
  }

  static String readText(InputStream in)
    throws IOException
  {
    StringBuilder text = new StringBuilder();
    // Text is decoded as UTF-8, and every line ending becomes '\n', including one after the last
    // line. Closing the reader also closes the given stream.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    try
    {
      String line;
      while ((line = reader.readLine()) != null) {
        text.append(line).append('\n');
      }
    }
    finally
    {
      reader.close();
    }
    return text.toString();
  }

  // Reads and writes a playlist as JSON in the app's files folder
  public static class PlaylistLoader
  {
    public enum LoaderState
    {
      IDLE, LOADING, PARSING, LOADED, SAVING, SAVED, FAILED, CANCELLED
    }

    /**
     * Volatile so that another thread can set CANCELLED. load checks it after reading the file and
     * before each track, and returns quietly when it is set.
     */
    public volatile LoaderState state = LoaderState.IDLE;
    public long lastModified;
    private Playlist playlist;

    public PlaylistLoader() {}

    public PlaylistLoader(Playlist playlist)
    {
      this.playlist = playlist;
    }

    public void load(Context context, String filename)
      throws IOException
    {
      this.state = LoaderState.LOADING;
      File file = new File(context.getFilesDir(), filename);
      // A missing file sets FAILED before FileNotFoundException is thrown.
      if (!file.exists())
      {
        this.state = LoaderState.FAILED;
        throw new FileNotFoundException(file.getPath());
      }
      this.lastModified = file.lastModified();
      String text = readText(context.openFileInput(filename));
      // On cancellation load returns without throwing, keeping the state CANCELLED and the earlier
      // playlist in place.
      if (this.state == LoaderState.CANCELLED) {
        return;
      }
      this.state = LoaderState.PARSING;
      try
      {
        JSONObject json = new JSONObject(text);
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++)
        {
          if (this.state == LoaderState.CANCELLED) {
            return;
          }
          JSONObject track = tracks.getJSONObject(i);
          // uri, type, id, shuffleMode and repeatMode are required, and any other field may be
          // missing. optString gives an empty string for a missing track text, while the playlist
          // fields fall back to null. org.json's put removes a key whose value is null, so those
          // null fallbacks restore null fields written by save.
          AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
          item.artist = track.optString("artist");
          item.album = track.optString("album");
          item.year = track.optString("year");
          items.add(item);
        }
        Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), items);
        loaded.ownerClassName = json.optString("owner", null);
        loaded.folder = json.optString("folder", null);
        loaded.source = json.optString("source", null);
        loaded.tags = json.optString("tags", null);
        loaded.category = json.optString("category", null);
        loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        this.playlist = loaded;
        this.state = LoaderState.LOADED;
      }
      catch (JSONException | IllegalArgumentException e)
      {
        this.state = LoaderState.FAILED;
        throw new IOException("Bad playlist file " + filename, e);
      }
    }

    /**
     * Returns the playlist from the constructor or from the last successful load, or null if there
     * is neither.
     */
    public Playlist buildPlaylist(Context context)
    {
      return this.playlist;
    }

    public void save(Context context, String filename)
      throws IOException
    {
      this.state = LoaderState.SAVING;
      try
      {
        JSONArray tracks = new JSONArray();
        // save needs a playlist, either from the constructor or from an earlier load.
        for (int i = 0; i < this.playlist.size(); i++)
        {
          AudioItem item = this.playlist.getItem(i);
          tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description).put("type", item.type.name())
            .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        JSONObject json = new JSONObject().put("id", this.playlist.id).put("name", this.playlist.name).put("owner", this.playlist.ownerClassName)
          .put("folder", this.playlist.folder).put("source", this.playlist.source).put("tags", this.playlist.tags).put("category", this.playlist.category)
          .put("shuffleMode", this.playlist.shuffleMode.name()).put("repeatMode", this.playlist.repeatMode.name()).put("tracks", tracks);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
          out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
          out.close();
        }
        this.state = LoaderState.SAVED;
      }
      catch (JSONException e)
      {
        this.state = LoaderState.FAILED;
        throw new IOException("Unable to write playlist " + filename, e);
      }
    }

    public boolean isLoading()
    {
      return this.state == LoaderState.LOADING;
    }

    public boolean isParsing()
    {
      return this.state == LoaderState.PARSING;
    }

    public boolean isFailed()
    {
      return this.state == LoaderState.FAILED;
    }

    public boolean isCancelled()
    {
      return this.state == LoaderState.CANCELLED;
    }
  }
}
