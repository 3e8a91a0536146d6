/*
 * Binds each AudioItem of the current Playlist to a row inflated from the layout given at
 * construction. The status text joins the state label and the saved position, both read through
 * the CacheLookup. Either the playlist or the lookup can be replaced later, and each replacement
 * redraws every row. Each ViewHolder is its own click and context-menu listener and hands the
 * row's current adapter position to the screen's listeners.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list screen: one per playlist item, with its title, description, date and
 * cache or playback state. A tap goes to the EpisodeClickListener, a long press builds the row's
 * context menu through the EpisodeContextMenuListener.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextMenuListener contextMenuListener;
    /**
     * The row layout comes from the screen, so one adapter serves screens with different row
     * designs; it must contain the four ids looked up in ViewHolder.
     */
    private final int rowLayoutRes;
    /**
     * May be null, and the list is then empty.
     */
    private Playlist playlist;
    private CacheLookup cacheLookup;

    public EpisodeListAdapter(Context context, EpisodeClickListener clickListener,
                              EpisodeContextMenuListener contextMenuListener, Playlist playlist,
                              CacheLookup cacheLookup, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheLookup = cacheLookup;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** null while the cache service is unbound: the rows then show no state. */
    public void setCacheLookup(CacheLookup cacheLookup) {
        this.cacheLookup = cacheLookup;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist; otherwise whatever Playlist.getItem returns for the
     * position.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout parameters but not attached, because
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached for positions below getItemCount, which is zero while the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.titleText.setText(item.title);
        holder.descriptionText.setText(item.description);
        holder.dateText.setText(item.pubDate);
        // Stays empty when the lookup is missing, the state is null or NONE, and no position is
        // saved.
        String status = "";
        if (cacheLookup != null) {
            CacheItem.CacheState state = cacheLookup.getState(item.uri);
            if (state != null && state != CacheItem.CacheState.NONE) {
                status = state.getLabel(context);
            }
            int savedPosition = cacheLookup.getPosition(item.uri);
            // A saved position of zero counts as none; otherwise the formatted time follows the
            // label after a space, or stands alone when there is no label.
            if (savedPosition > 0) {
                status = status.length() == 0 ? TimeFormatter.formatMillis(savedPosition)
                        : status + " " + TimeFormatter.formatMillis(savedPosition);
            }
        }
        holder.statusText.setText(status);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;
        final TextView dateText;
        final TextView statusText;

        ViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_text);
            descriptionText = (TextView) view.findViewById(R.id.description_text);
            dateText = (TextView) view.findViewById(R.id.date_text);
            statusText = (TextView) view.findViewById(R.id.status_text);
            // One holder per row view handles both events, so they always report that holder's
            // current position.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back while the row is being removed or the data changed before the
            // next layout, and then the tap is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onEpisodeClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick: no menu items are added for a row without a valid position.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateEpisodeContextMenu(menu, position);
            }
        }
    }
}
