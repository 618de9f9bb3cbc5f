package com.fenvirel.taylorlover;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a live stream for its status. A SHOUTcast server gives it at /7.html as one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title. Answers null when the server can't be asked or gives no such line.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

  public interface Callback {
    void onQueryComplete(ShoutcastInfo result);
  }

  private final StreamTrackInfoTask.Callback callback;

  public StreamTrackInfoTask(StreamTrackInfoTask.Callback callback) {
    this.callback = callback;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(urls[0]);
      URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) status.openConnection();
      // The server sends the stream itself, not its status, to a client that is not a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"));
      String line = reader.readLine();
      reader.close();
      return line != null ? parse(line) : null;
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /** The status in a 7.html line, such as "<html><body>2,1,3,32,2,128,Title</body></html>". */
  static ShoutcastInfo parse(String html) {
    String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
    if (fields.length < 7) return null;
    int[] numbers = new int[6];
    for (int i = 0; i < 6; i++) {
      numbers[i] = Integer.parseInt(fields[i].trim());
    }
    return new ShoutcastInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
        fields[6]);
  }

  @Override
  protected void onPostExecute(ShoutcastInfo result) {
    callback.onQueryComplete(result);
  }
}
