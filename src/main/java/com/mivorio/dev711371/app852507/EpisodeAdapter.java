/*
 * Binds a Playlist to RecyclerView rows, taking each row's status from the audio cache and
 * replacing it with the playlist's own playback state on the current row. Rows are inflated from
 * the layout resource given at construction. The holder forwards taps and context-menu creation
 * with the row's adapter position, so the owning screen maps positions back to episodes through
 * getItem. setPlaylist and setCache swap the data sources and redraw every row.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast page: each episode's title and its playing or cache state. A tap
 * goes to the click listener; a long press builds the row's context menu through the menu
 * listener.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface OnEpisodeMenuListener {
        void onEpisodeMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnEpisodeMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and the adapter then shows no rows.
     */
    private Playlist playlist;
    private AudioCacheApi cache;

    public EpisodeAdapter(Context context, OnEpisodeClickListener clickListener, OnEpisodeMenuListener menuListener,
            Playlist playlist, AudioCacheApi cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ in length and order.
        notifyDataSetChanged();
    }

    /** null when there is no cache to show states from. */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Without a cache every row starts as NONE, which shows an empty status.
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // Playing and paused override the cache state only on the current row; any other playlist
        // state, such as Stopped, leaves the cached state shown.
        if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Playing) {
            state = CacheItem.CacheState.PLAYING;
        } else if (playlist.isCurrentIndex(position) && playlist.playbackState == AudioService.PlaybackState.Paused) {
            state = CacheItem.CacheState.PAUSED;
        }
        // NONE gets empty text instead of its label, so idle rows show no status.
        holder.status.setText(state == CacheItem.CacheState.NONE ? "" : state.getLabel(context));
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.episode_title);
            status = (TextView) row.findViewById(R.id.episode_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not bind time, so it reflects inserts or
            // removals since the row was bound; during a layout change it can be NO_POSITION (-1).
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu listener fills the menu for the row under the long press, using the same
            // position rule as a tap.
            menuListener.onEpisodeMenu(menu, getAdapterPosition());
        }
    }
}
