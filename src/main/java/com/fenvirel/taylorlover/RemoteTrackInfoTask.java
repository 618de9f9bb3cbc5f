package com.fenvirel.taylorlover;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file path or an http(s) URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
  private final TrackInfoTask.Callback callback;

  public RemoteTrackInfoTask(TrackInfoTask.Callback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The form with headers takes URLs as well as paths; the plain form refuses http on some
      // platforms.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    } finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    callback.onQueryComplete(metadata);
  }
}
