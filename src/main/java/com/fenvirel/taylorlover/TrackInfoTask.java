package com.fenvirel.taylorlover;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info queries, which run on a worker thread and answer on the UI thread in
 * onPostExecute(), so a cancelled query never answers.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  /** Gets the tags of a track file, or null when they could not be read. */
  public interface Callback {
    void onQueryComplete(TrackMetadata metadata);
  }

  /** Reads the tags of the source the retriever was set to. */
  static TrackMetadata readTags(MediaMetadataRetriever retriever) {
    TrackMetadata metadata = new TrackMetadata();
    metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return metadata;
  }

  /** release() declares IOException on newer platforms; nothing is left to do when it fails. */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
