/*
 * Binds each track of a Playlist to a row inflated from the layout passed to the constructor,
 * reading the count and items straight from the playlist, so a new one takes effect through
 * setPlaylist's full refresh. Row listeners are attached once per holder in onCreateViewHolder and
 * pass the holder's current adapter position to the two callback interfaces, which decide what a
 * tap or a menu does. onBindViewHolder fills text, typeface and activated state each time a holder
 * shows a row.
 */
package com.dorreto.shvets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows, the current track's row marked. A tap on a row plays it, a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /**
     * Lets the owner fill the context menu for the row at the given position; the adapter adds no
     * items itself.
     */
    public interface PlaylistContextMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the two text views, looked up once per inflated row, so binding does no view lookups.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    /**
     * Inflated for every row; RowHolder expects it to hold TextViews with ids row_title and
     * row_description.
     */
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist,
                           int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No difference is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        View row = inflater.inflate(layoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured here, because the holder is later
                // rebound to other rows.
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });

        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.buildContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        // A null or empty title falls back to the track's uri string.
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        holder.titleView.setText(title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        if (item.description != null && item.description.length() > 0) {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            // Cleared as well as hidden, so a reused holder shows no description left from an
            // earlier row.
            holder.descriptionView.setText("");
            holder.descriptionView.setVisibility(View.GONE);
        }

        // Set on every bind, true or false, because holders are reused and would otherwise keep
        // another row's marking.
        holder.itemView.setActivated(current);
    }
}
