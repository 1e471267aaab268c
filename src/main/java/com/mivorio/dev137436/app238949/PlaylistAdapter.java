package com.mivorio.dev137436.app238949;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description, and marks the current
 * track's row as activated, and also selected while it plays. A tap and a long press go back to
 * the screen through its listeners. To the screen's row menu it adds the entries the screens'
 * onContextItemSelected handles, with the action as group id and the row index as item id: 14
 * play on every row, 16 pause and 17 stop on the current row, and on a downloadable track that is
 * no live stream 11 download then play, 12 download, 13 cancel the download, 18 reset the saved
 * progress and 19 delete the download.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener menuListener, Playlist playlist,
                           int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current && playlist.playerState == AudioService.PlaybackState.Playing);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            menu.add(14, position, Menu.NONE, R.string.play);
            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, Menu.NONE, R.string.pause);
                menu.add(17, position, Menu.NONE, R.string.stop);
            }
            if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
