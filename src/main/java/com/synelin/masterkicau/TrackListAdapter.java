/*
 * Binds a Playlist to RecyclerView rows and reports row clicks and long presses back as adapter
 * positions. The playlist may be null or replaced at any time through setPlaylist, which redraws
 * every row; the item count and getItem then report nothing. Listeners are attached once per
 * holder in onCreateViewHolder. onBindViewHolder sets only text, typeface and activated state, so
 * a recycled row keeps working listeners.
 */
package com.synelin.masterkicau;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows a track's title and description, and the playlist's
 * current track is marked (activated, bold title). A click plays the row's track; a long press
 * opens the screen's context menu, filled by the ContextMenuListener, whose items reach the
 * activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null means there is no playlist yet. getItemCount then returns 0, so onBindViewHolder is not
     * called and can use the playlist without a null check.
     */
    private Playlist playlist;

    public TrackListAdapter(final Context context, final TrackClickListener clickListener, final ContextMenuListener menuListener,
                            final Playlist playlist, final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The AudioItem at position, null if there is none.
     */
    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, order and current track.
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
                // The position is read at click time rather than captured at creation, so a
                // recycled or shifted row reports its current index.
                final int position = holder.getAdapterPosition();

                // NO_POSITION occurs while a row is being removed or before a pending layout;
                // clicks in that state are dropped.
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        // Setting the listener also makes the row long-clickable. The menu is shown through the
        // activity's window, so its items go to the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
                final int position = holder.getAdapterPosition();

                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override public void onBindViewHolder(final ViewHolder holder, final int position) {
        // item may be null; both texts are then set to null rather than keeping a recycled row's
        // old text.
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);

        // Either view may be missing from the row layout, in which case findViewById returned
        // null.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
            // The typeface is set on every bind, so a recycled row that used to be current loses
            // its bold.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }

        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }

        // Drives any activated-state drawable in the row layout.
        holder.itemView.setActivated(current);
    }
}
