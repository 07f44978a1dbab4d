package com.calvetia.ustad.DasadLatif;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page 7.html of the Shoutcast server a live stream comes from (same host and port):
 * {@code <body>current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title</body>}.
 * Executed with the stream's URL.
 */
final class StreamMetadataTask extends MetadataTask<String, TrackMetadata>
{
  interface ResultListener
  {
    /** The page's data, or {@link TrackMetadata#empty()} after an error. */
    void onResult(TrackMetadata metadata);

    /** @param statusCode {@link #NO_ANSWER} or {@link #UNREADABLE_PAGE}; onResult follows. */
    void onError(String url, int statusCode);
  }

  /** The server gave no page (no connection, or an HTTP error such as 404). */
  static final int NO_ANSWER = -1;
  /** The page is not a status page. */
  static final int UNREADABLE_PAGE = -3;

  private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final int TIMEOUT_MS = 10000;

  private final ResultListener listener;
  private String url;
  private int errorCode;

  StreamMetadataTask(ResultListener listener)
  {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls)
  {
    this.url = urls[0];
    String page;
    try
    {
      page = readPage(new URL(new URL(this.url), "/7.html"));
    }
    catch (IOException e)
    {
      this.errorCode = NO_ANSWER;
      return TrackMetadata.empty();
    }
    TrackMetadata metadata = parse(page);
    if (metadata == null)
    {
      this.errorCode = UNREADABLE_PAGE;
      return TrackMetadata.empty();
    }
    return metadata;
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata)
  {
    if (this.errorCode != 0) {
      this.listener.onError(this.url, this.errorCode);
    }
    this.listener.onResult(metadata);
  }

  private static String readPage(URL pageUrl) throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
    try
    {
      // Shoutcast servers send the status page to browsers only; others get the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      InputStream in = connection.getInputStream();
      try
      {
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        while ((count = reader.read(buffer)) != -1) {
          page.append(buffer, 0, count);
        }
        return page.toString();
      }
      finally
      {
        in.close();
      }
    }
    finally
    {
      connection.disconnect();
    }
  }

  /** The seven comma-separated fields of the page's body (the song title may hold commas), or null. */
  private static TrackMetadata parse(String page)
  {
    Matcher body = BODY.matcher(page);
    if (!body.find()) {
      return null;
    }
    String[] fields = body.group(1).split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    try
    {
      return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
        Integer.parseInt(fields[5].trim()), fields[6].trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }
}
