/*
 * Feeds a RecyclerView from a Playlist and an optional CacheController, and either can be swapped
 * after construction. Each row is built once in onCreateViewHolder, which attaches the tap and
 * context-menu handlers; these read the holder's current adapter position only when they fire.
 * onBindViewHolder then fills in the title and a status label that getStatus chooses. The player
 * state kept on the playlist takes precedence over the cache status, but only for the current
 * index.
 */
package cloud.torviria.mahmudshahatanwer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The podcast list: one row per playlist item with its title and a status label. The current
 * item shows the player's Playing / Paused state; other items show their cache status. A tap
 * and a long press (context menu) are passed on with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;
    private CacheController cacheController;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist,
            CacheController cacheController) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the new playlist can differ from the old one in size
        // and in order.
        notifyDataSetChanged();
    }

    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_row, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is clicked, not when the holder is made,
                // because one holder is reused for many rows. During a pending removal it is
                // RecyclerView.NO_POSITION (-1), and that value is passed on unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position with no item binds an empty title instead of failing.
        holder.title.setText(item == null ? "" : item.title);
        CacheItem.Status status = getStatus(position, item);
        // As on the episode screen, STOPPED and READY leave the status empty.
        holder.status.setText(status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY
                ? "" : status.getLabel(context));
    }

    /**
     * Needs a non-null playlist. This holds because binding only happens for positions below
     * getItemCount, and getItemCount is 0 when there is no playlist.
     */
    private CacheItem.Status getStatus(int position, AudioItem item) {
        // If the current item's player state is neither Playing nor Paused, it falls through and
        // gets its cache status like any other row.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.State.Playing) {
                return CacheItem.Status.PLAYING;
            }
            if (playlist.playerState == AudioService.State.Paused) {
                return CacheItem.Status.PAUSED;
            }
        }
        if (cacheController != null && item != null) {
            // A null status means the controller has nothing for this URL, so the row shows NONE.
            CacheItem.Status status = cacheController.getStatus(item.url);
            if (status != null) {
                return status;
            }
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Keeps the two TextViews so that each bind does not search the row's view tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }
}
