/*
 * Shows a list of Audio items in a RecyclerView, one inflated song row per item, and filters them
 * by name prefix. Two lists are kept: songList is the caller's own list object, which rows are
 * bound from and which the filter rewrites in place, and songFullList is a private copy, taken at
 * construction and again by refreshAdapter, that every filter pass searches. Clicks on a row or
 * its buttons go from ViewHolder to onItemClick with the row's layout position, and the playing
 * row is found by comparing each bound position with currentListPlayingPosition.
 */
package com.beltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.beltetro.R;
import com.beltetro.models.Audio;
import com.beltetro.utils.Const;

import java.util.ArrayList;

public class SongRecycleAdapter extends RecyclerView.Adapter<SongRecycleAdapter.ViewHolder> implements Filterable {

    private Context context;
    /**
     * Position, in the currently shown list, of the row whose button mirrors the playing state; -1
     * means no row. Filtering does not change it, so after a filter the same number can point at a
     * different song.
     */
    private int currentListPlayingPosition;
    /**
     * Held by reference, not copied: publishResults clears and refills this same object, so the
     * caller's list changes whenever a filter is applied.
     */
    private ArrayList<Audio> songList;
    private boolean shouldShowDeleteOption;
    private SongFilter songFilter;
    /**
     * Unfiltered snapshot that the filter searches; only the constructor and refreshAdapter change
     * it.
     */
    private ArrayList<Audio> songFullList = new ArrayList<>();

    public SongRecycleAdapter(Context context, ArrayList<Audio> songList,
                              int positionPlaying) {
        this(context, songList, positionPlaying, false);
    }

    public SongRecycleAdapter(Context context, ArrayList<Audio> songList, int positionPlaying, boolean shouldShowDeleteOption) {

        super();
        this.context = context;
        this.songList = songList;
        this.songFullList.addAll(songList);
        this.currentListPlayingPosition = positionPlaying;
        this.songFilter = new SongFilter();
        this.shouldShowDeleteOption = shouldShowDeleteOption;
    }

    /**
     * Only stores the position and notifies nothing, so rows already on screen keep their old play
     * state until they are rebound or the caller notifies the adapter.
     */
    public void setCurrentPlayingPosition(int position) {

        currentListPlayingPosition = position;
    }

    /**
     * Call after changing songList so later filters see the change; the snapshot is whatever
     * songList holds at that moment, including a filtered subset if a filter is active.
     */
    public void refreshAdapter() {

        this.songFullList.clear();
        this.songFullList.addAll(songList);
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_song,
                parent, false);

        return new ViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Audio audio = songList.get(position);
        holder.tvSongName.setText(audio.getName());

        // Only the playing row takes its selected state from audio.isPlaying(); every other row is
        // reset to unselected, because a recycled holder keeps the state of the row it last
        // showed.
        if (currentListPlayingPosition != -1 && position == currentListPlayingPosition) {

            holder.btnPlayPause.setSelected(audio.isPlaying());
            holder.btnPlayPause.setVisibility(View.VISIBLE);
        } else {
            holder.btnPlayPause.setSelected(false);
            holder.btnPlayPause.setVisibility(View.VISIBLE);
        }

        // Load Song Image
        Glide.with(context).load(Const.HOST_URL + audio.getImage()).override(150, 150)
                .crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.ivSong);
    }


    @Override
    public int getItemCount() {

        return songList.size();
    }


    /**
     * Reads from the shown list, so positions are those of the filtered view, the same ones
     * getLayoutPosition reports.
     */
    public Audio getItem(int position) {

        return songList.get(position);
    }

    // ---------------------------------------------
    // SongRecycleAdapter.onItemClick() :-
    // A callback method executes when any item of the RecyclerView is
    // clicked.
    // ---------------------------------------------
    public void onItemClick(View v, int position) {

    }

    @Override
    public Filter getFilter() {

        return songFilter;
    }

    /**
     * Maps an audio back to its index in the unfiltered snapshot by case-insensitive id match;
     * with snapshot ids [a, B, c] and an audio whose id is "b", it returns 1. When no id matches,
     * it returns 0.
     */
    public int getOriginalPositionFromList(Audio audio) {

        for (int i = 0; i < songFullList.size(); i++) {
            if (audio.getId().equalsIgnoreCase(songFullList.get(i).getId())) {
                return i;
            }
        }
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvSongName;
        public ImageView btnPlayPause;
        private ImageView ivSong;
        private ImageView btnDelete;

        public ViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);
            tvSongName = (TextView) itemView.findViewById(R.id.tvSongName);
            btnPlayPause = (ImageView) itemView.findViewById(R.id.btnPlayPause);
            ivSong = (ImageView) itemView.findViewById(R.id.ivSong);
            btnPlayPause.setOnClickListener(this);

            btnDelete = (ImageView) itemView.findViewById(R.id.btnDelete);
            // Decided once per holder at creation, so the flag applies to every row this adapter
            // inflates; a hidden delete button gets no click listener.
            if (shouldShowDeleteOption) {
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(this);
            } else
                btnDelete.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {

            // getLayoutPosition indexes the currently laid-out list, which after a filter is
            // songList, not songFullList.
            onItemClick(view, getLayoutPosition());
        }
    }

    private class SongFilter extends Filter {

        /**
         * Filters the songs whose name starts with the given text.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The result is built anew from the full snapshot, so successive filters never narrow
            // each other; publishResults puts it into the shown list on the UI thread.
            ArrayList<Audio> filtered = new ArrayList<>();

            final FilterResults results = new FilterResults();

            // An empty constraint restores the whole snapshot. Otherwise the lowercased name must
            // start with the lowercased, trimmed pattern, so "  Lo" matches "love song" but not
            // "hello".
            if (constraint.length() == 0) {

                filtered.addAll(songFullList);
            } else {

                final String filterPattern = constraint.toString().toLowerCase().trim();

                for (final Audio audio : songFullList) {

                    if (audio.getName().toLowerCase().startsWith(
                            filterPattern)) {

                        filtered.add(audio);
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread; refilling songList in place instead of swapping the reference
            // keeps the caller's list in step with what is shown.
            songList.clear();
            songList.addAll((ArrayList<Audio>) results.values);
            SongRecycleAdapter.this.notifyDataSetChanged();

        }
    }
}
