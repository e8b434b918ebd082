/*
 * Shows popular songs with name, star rating and cover image, filterable by name prefix. songList
 * is the caller's list: rows are drawn from it, and filtering rewrites it. songFullList is the
 * full snapshot, searched by SongFilter and refreshed by refreshAdapter. Each ViewHolder recolors
 * its RatingBar once, when it is created. onBindViewHolder then only sets the text, the rating and
 * the image. getOriginalPositionFromList turns a song into its index in the full list, which
 * differs from the row position while a filter is active.
 */
package com.beltetro.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.beltetro.R;
import com.beltetro.models.Audio;
import com.beltetro.utils.Const;

import java.util.ArrayList;

public class PopularSongRecycleAdapter extends RecyclerView.Adapter<PopularSongRecycleAdapter.ViewHolder> implements Filterable {
    private Context context;
    private SongFilter songFilter;
    private ArrayList<Audio> songList;
    /**
     * Set by the constructor and by setCurrentPlayingPosition; changing it does not redraw any
     * row.
     */
    private int currentListPlayingPosition;
    private ArrayList<Audio> songFullList = new ArrayList<>();

    public PopularSongRecycleAdapter(Context context, ArrayList<Audio> songList, int currentListPlayingPosition) {
        this.context = context;
        this.songList = songList;
        songFullList.addAll(songList);
        this.currentListPlayingPosition = currentListPlayingPosition;
        songFilter = new SongFilter();
    }

    public void setCurrentPlayingPosition(int currentListPlayingPosition)
    {
        this.currentListPlayingPosition=currentListPlayingPosition;
    }

    public void refreshAdapter() {
        songFullList.clear();
        songFullList.addAll(songList);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_popular_song, parent, false);
        return new ViewHolder(layoutView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvSongName;
        public RatingBar ratingBar;
        private ImageView ivSong;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvSongName = itemView.findViewById(R.id.tvSongName);
            ratingBar = itemView.findViewById(R.id.ratingBar);
            ivSong = itemView.findViewById(R.id.ivSong);
            // Colors are resolved once per holder rather than on every bind, since holders are
            // reused across rows.
            int color = ResourcesCompat.getColor(context.getResources(), R.color.progress_blue, null);
            int colorGray = ResourcesCompat.getColor(context.getResources(), R.color.light_gray, null);
            // The cast requires the RatingBar's progress drawable to be a LayerDrawable. Layer 0
            // is the empty-star background and is tinted gray. Layers 1 and 2 are the secondary
            // and primary progress and are tinted blue. SRC_ATOP keeps each star's shape and
            // replaces only its color.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(0).setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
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
        Audio audio = songList.get(position);
        holder.tvSongName.setText(audio.getName());
        // Set on every bind, because a recycled holder may still show the previous song's stars.
        holder.ratingBar.setRating(audio.getRate());
        // The cover path is appended to Const.HOST_URL. Glide loads it at 150x150 and caches both
        // the source and the resized version on disk.
        Glide.with(context).load(Const.HOST_URL + audio.getImage())
                .override(150, 150)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivSong);
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }

    public Audio getItem(int position) {
        return songList.get(position);
    }

    /**
     * Returns the index of the first song in songFullList whose id matches ignoring case. When
     * none matches it returns 0, the same value as a match at index 0. Example: the full list [a,
     * b, c] is filtered to [c]; tapping row 0 gives song c, and this method returns 2.
     */
    public int getOriginalPositionFromList(Audio audio) {
        int pos = 0;
        for (int i = 0; i < songFullList.size(); i++) {
            if (audio.getId().equalsIgnoreCase(songFullList.get(i).getId())) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public Filter getFilter() {
        return songFilter;
    }

    private class SongFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            ArrayList<Audio> filtered = new ArrayList<>();
            FilterResults results = new FilterResults();
            if (constraint.length() == 0) {
                filtered.addAll(songFullList);
            } else {
                // Case is folded and outer spaces are trimmed before the prefix test. "HEY "
                // therefore matches "Hey Jude" but not "Oh Hey".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Audio audio : songFullList) {
                    if (audio.getName().toLowerCase().startsWith(filterPattern)) {
                        filtered.add(audio);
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
            // Runs on the UI thread. It refills the caller's list in place rather than swapping
            // references, so anything holding that list sees the filtered content.
            songList.clear();
            songList.addAll((ArrayList<Audio>) results.values);
            notifyDataSetChanged();
        }
    }
}
