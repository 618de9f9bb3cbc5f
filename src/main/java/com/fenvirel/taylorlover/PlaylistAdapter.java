/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read its size, current
 * index and playerState each time a row is drawn, and TrackHolder hands taps and context-menu
 * requests back to the screen's two listeners as adapter positions. The adapter holds no row state
 * of its own, so when the playlist's index or player state changes, the screen has to ask for a
 * redraw; setPlaylist swaps the whole list and redraws every row.
 */
package com.fenvirel.taylorlover;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screen's list: a row per track with its title. The playlist's current track is marked
 * as playing, paused or just current, from the player state that the playlist holds. A tap selects
 * the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

  /**
   * Receives the tapped row's adapter position, which is also the track's index in the playlist.
   */
  public interface OnTrackSelectedListener {
    void onTrackSelected(int index);
  }

  public interface OnTrackMenuListener {
    void onCreateTrackMenu(ContextMenu menu, int index);
  }

  /**
   * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached without
   * a playlist.
   */
  Playlist playlist;
  private final Context context;
  private final OnTrackSelectedListener selectedListener;
  private final OnTrackMenuListener menuListener;

  public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
      OnTrackMenuListener menuListener, Playlist playlist) {
    this.context = context;
    this.selectedListener = selectedListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    String title = item != null ? item.title : null;
    // Falls back to the url when the title is null or empty; a track titled "" with url "a.mp3"
    // shows "a.mp3".
    holder.title.setText(title != null && title.length() > 0 ? title : (item != null ? item.url : ""));
    // Only the row equal to the current index is marked and bold; with index -1 no row is.
    boolean current = position == playlist.getCurrentIndex();
    int mark = 0;
    if (current) {
      // Preparing shares the playing mark, so the mark appears as soon as a track starts; Stopped
      // and any other state get the plain current mark.
      switch (playlist.playerState) {
        case Preparing:
        case Playing:
          mark = R.string.track_mark_playing;
          break;
        case Paused:
          mark = R.string.track_mark_paused;
          break;
        default:
          mark = R.string.track_mark_current;
          break;
      }
    }
    // Rows are recycled, so the mark text and typeface are set on every bind; otherwise a reused
    // row would keep an old mark or bold title.
    holder.mark.setText(mark != 0 ? context.getString(mark) : "");
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
  }

  class TrackHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView mark;
    final TextView title;

    TrackHolder(View row) {
      super(row);
      mark = (TextView) row.findViewById(R.id.track_mark);
      title = (TextView) row.findViewById(R.id.track_row_title);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing; the
      // listener gets it unchanged.
      if (selectedListener != null) selectedListener.onTrackSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      if (menuListener != null) menuListener.onCreateTrackMenu(menu, getAdapterPosition());
    }
  }
}
