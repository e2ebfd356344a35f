/*
 * Binds each Playlist item to a row holding a title, a description and an optional status text.
 * Taps and long-press menus go back to the screen as the row's adapter position. setPlaylist swaps
 * the list and redraws every row, while the cache manager is read at bind time and can be swapped
 * or cleared whenever. Rows are recycled, so every bind sets all three texts and the selected
 * flag.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track's title and description, and its cache state when a
 * cache manager is given. The current track's row is selected. A tap and a long-press go to the
 * screen, which builds the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    /**
     * Null shows no rows, because getItemCount then returns 0.
     */
    private Playlist playlist;
    private CacheManager cacheManager;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * A podcast's rows, which also show each episode's cache state while a cache manager is set.
     */
    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, CacheManager cacheManager) {
        // Podcast rows always use R.layout.podcast_list_row.
        this(context, clickListener, menuCreator, playlist, R.layout.podcast_list_row);
        this.cacheManager = cacheManager;
    }

    /**
     * Null stops the rows asking for cache states.
     */
    public void setCacheManager(CacheManager cacheManager) {
        // Rows already drawn keep their label until they are bound again.
        this.cacheManager = cacheManager;
    }

    /**
     * The rows are drawn again from the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when the playlist has no item there.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItemCount is 0 for a null playlist, so binding only happens with a playlist and a
        // position below its size.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        if (holder.status != null) {
            // Clearing the label when there is no manager keeps a recycled row from showing
            // another episode's state; a layout without row_status skips this.
            holder.status.setText(cacheManager != null ? cacheManager.getState(item.uri).getLabel(context) : "");
        }
        // Set on every bind so a recycled row doesn't stay selected; a change of current index
        // only shows on rows that are bound again.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // findViewById gives null when the layout has no such view, which is why status is
            // checked before use.
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed;
            // it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
