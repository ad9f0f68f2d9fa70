/*
 * Shows a Playlist in a RecyclerView, with one inflated row per track. Each row shows the title,
 * or the uri when there is none, plus the description and a state indicator for the current track.
 * Clicks and context-menu requests pass the holder's adapter position to the two listeners, which
 * resolve it against the same playlist. setPlaylist swaps the list and redraws every row, and a
 * null playlist shows no rows.
 */
package com.zallerel.yirumadanrichardpiano;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track (position = playlist index). The current track's row shows the
 * playlist's playing or paused state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public interface OnTrackClickListener {
    void onItemClick(int position);
  }

  public interface OnTrackContextListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextListener contextListener;
  private final int rowLayoutRes;
  /**
   * The screen and AudioService change this playlist's current index and playerState; rows show
   * those changes only after the adapter is notified.
   */
  private Playlist playlist;

  public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
      OnTrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextListener = contextListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /** The item at a position, or null. */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Listeners are attached once per holder rather than on each bind, and they read the position
    // at event time, so a recycled row reports its current position.
    final RecyclerView.ViewHolder holder =
        new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {};
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // getAdapterPosition() can be NO_POSITION (-1) while the adapter is updating; the listener
        // receives that value unchanged.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    // The menu's items reach the activity's onContextItemSelected.
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    View row = holder.itemView;
    ((TextView) row.findViewById(R.id.track_row_title)).setText(
        item.title != null ? item.title : item.uri);
    ((TextView) row.findViewById(R.id.track_row_description)).setText(item.description);

    ImageView indicator = (ImageView) row.findViewById(R.id.track_row_indicator);
    // Only the current row gets a state. Every other row, and any state other than Playing or
    // Paused, clears the indicator, which recycled rows need because they keep their old image.
    AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
    if (state == AudioService.PlayerState.Playing) {
      indicator.setImageResource(R.drawable.ic_play);
    } else if (state == AudioService.PlayerState.Paused) {
      indicator.setImageResource(R.drawable.ic_pause);
    } else {
      indicator.setImageDrawable(null);
    }
  }
}
