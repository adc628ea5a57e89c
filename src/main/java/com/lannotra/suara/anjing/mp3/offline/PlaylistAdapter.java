/*
 * Binds a playlist's items to rows inflated from audio_list_row, showing title, description and a
 * marker on the current index, and forwards taps and context-menu creation to optional listeners
 * with the row's adapter position. The adapter reads the playlist directly, so changes to it
 * appear only after setPlaylist or another notify call.
 */
package com.lannotra.suara.anjing.mp3.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, title over description, with the current track marked. A tap plays
 * a row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuCreateListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the new playlist may differ in any item or in size; a null
        // playlist shows an empty list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position stays below getItemCount, which uses the same playlist, so getItem returns an
        // item here as long as the playlist is not changed without a notify.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the marker's space in every row.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View current;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            current = view.findViewById(R.id.row_current);
            // The holder itself is both the click and the context-menu listener, so one object per
            // row serves both and reports the row's current position.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound; the value is passed on unchanged.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
