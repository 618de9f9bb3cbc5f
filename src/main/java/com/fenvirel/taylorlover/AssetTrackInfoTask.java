package com.fenvirel.taylorlover;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, given as an open AssetFileDescriptor,
 * which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
  private final TrackInfoTask.Callback callback;

  public AssetTrackInfoTask(TrackInfoTask.Callback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // The retriever throws IllegalArgumentException or RuntimeException on a file it can't read.
      e.printStackTrace();
      return null;
    } finally {
      release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    callback.onQueryComplete(metadata);
  }
}
