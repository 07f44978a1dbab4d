/*
 * Binds a Playlist to a RecyclerView. The row count and rows come from the playlist, and each
 * row's root view is used as a TextView showing the title, or the URI when the title is empty. A
 * tap or a context-menu request forwards the row's adapter position to one of the two listeners.
 * setPlaylist swaps the list and rebinds every row, which also refreshes the bold marking of the
 * current track.
 */
package com.calvetia.ustad.DasadLatif;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Shows a playlist's tracks, one row each; the current track is bold
public class AudioListAdapter
  extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
  public interface TrackClickListener
  {
    void onTrackClick(int index);
  }

  public interface TrackLongClickListener
  {
    void onCreateTrackContextMenu(ContextMenu menu, int index);
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final TrackLongClickListener longClickListener;
  private final int rowLayout;
  private Playlist playlist;

  public AudioListAdapter(Context context, TrackClickListener clickListener, TrackLongClickListener longClickListener, Playlist playlist, int rowLayout)
  {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int index)
  {
    // With no playlist there are no rows; Playlist.getItem gives null for an index out of range.
    return this.playlist != null ? this.playlist.getItem(index) : null;
  }

  @Override
  public int getItemCount()
  {
    return this.playlist != null ? this.playlist.size() : 0;
  }

  @Override
  public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // One listener pair is attached per created holder, and the position is read when the event
    // happens. A recycled row therefore reports its present place, which can be
    // RecyclerView.NO_POSITION (-1) while the list is being updated.
    final TrackViewHolder holder = new TrackViewHolder(this.inflater.inflate(this.rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        AudioListAdapter.this.clickListener.onTrackClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        AudioListAdapter.this.longClickListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(TrackViewHolder holder, int position)
  {
    AudioItem item = getItem(position);
    // The row layout's root must be a TextView, because the whole item view is cast to one.
    TextView view = (TextView) holder.itemView;
    view.setText((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
    // Bold marks the playlist's current index. Playlist.setCurrentIndex does not notify the
    // adapter, so a row changes weight only when it is rebound.
    view.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
  }

  static class TrackViewHolder
    extends RecyclerView.ViewHolder
  {
    TrackViewHolder(View view)
    {
      super(view);
    }
  }
}
