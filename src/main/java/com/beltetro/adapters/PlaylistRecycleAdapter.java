/*
 * Lists playlists by name, with a delete button on each row and a name-prefix filter. Rows come
 * from playList, the caller's list, which publishResults rewrites in place. playlistFull holds the
 * unfiltered snapshot that the filter searches. refreshAdapter takes that snapshot again after the
 * caller changes playList. Taps on the row and on the delete button both go to onItemClick, with
 * the row's position in the shown list.
 */
package com.beltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.models.Audio;
import com.beltetro.models.PlaylistItem;

import java.util.ArrayList;

public class PlaylistRecycleAdapter extends RecyclerView.Adapter<PlaylistRecycleAdapter.ViewHolder> implements Filterable {
    private Context context;
    private PlaylistFilter playlistFilter;
    private ArrayList<PlaylistItem> playList;
    /**
     * Snapshot of every playlist, rebuilt only in the constructor and in refreshAdapter.
     */
    private ArrayList<PlaylistItem> playlistFull = new ArrayList<>();

    public PlaylistRecycleAdapter(Context context, ArrayList<PlaylistItem> playlist) {
        this.context = context;
        playList = playlist;
        playlistFull.addAll(playlist);
        playlistFilter = new PlaylistFilter();
    }

    /**
     * Run this only while playList is unfiltered; otherwise the snapshot keeps just the rows
     * currently shown.
     */
    public void refreshAdapter() {
        playlistFull.clear();
        playlistFull.addAll(playList);
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_playlist, parent, false);
        return new ViewHolder(layoutView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvName;
        private ImageButton btnDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvName = itemView.findViewById(R.id.tvName);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            // Uses the same listener as the row. onItemClick receives btnDelete itself for a
            // delete tap and the row view for any other tap.
            btnDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onItemClick(view, getLayoutPosition());
        }
    }

    public void onItemClick(View view, int pos) {
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PlaylistItem playlist = playList.get(position);
        holder.tvName.setText(playlist.getName());
    }

    @Override
    public int getItemCount() {
        return playList.size();
    }

    public PlaylistItem getItem(int position) {
        return playList.get(position);
    }

    /**
     * Compares the Audio's id with each PlaylistItem id, ignoring case, and returns the index in
     * playlistFull of the first match. When nothing matches it also returns 0.
     */
    public int getOriginalPositionFromList(Audio audio) {
        int pos = 0;
        for (int i = 0; i < playlistFull.size(); i++) {
            if (audio.getId().equalsIgnoreCase(playlistFull.get(i).getId())) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public Filter getFilter() {
        return playlistFilter;
    }

    private class PlaylistFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Builds a new list; publishResults puts it into the shared list on the UI thread.
            // constraint must not be null, and "  " trims to "" and keeps every name.
            ArrayList<PlaylistItem> filtered = new ArrayList<>();
            FilterResults results = new FilterResults();
            if (constraint.length() == 0) {
                filtered.addAll(playlistFull);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (PlaylistItem playlistItem : playlistFull) {
                    // Example: "ro" keeps "Road Trip" and "ROCK" but drops "Retro", because only
                    // the start of each name is compared.
                    if (playlistItem.getName().toLowerCase().startsWith(filterPattern)) {
                        filtered.add(playlistItem);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                final FilterResults results) {
            playList.clear();
            playList.addAll((ArrayList<PlaylistItem>) results.values);
            notifyDataSetChanged();
        }
    }
}
