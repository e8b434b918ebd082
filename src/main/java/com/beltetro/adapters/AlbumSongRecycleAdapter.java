/*
 * Lists an album's songs with a play/pause button on each row, searchable by name prefix. Rows are
 * drawn from songList, the caller's list, which the filter rewrites in place. The filter searches
 * songFullList, a snapshot taken at construction or in refreshAdapter. currentListPlayingPosition
 * marks which row of the shown list reflects playback, and only that row's button copies
 * audio.isPlaying() as its selected state. Taps on the row and taps on the button both reach
 * onItemClick. getOriginalPositionFromList maps a song back to its index in the full list.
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

import com.beltetro.R;
import com.beltetro.models.Audio;

import java.util.ArrayList;

public class AlbumSongRecycleAdapter extends RecyclerView.Adapter<AlbumSongRecycleAdapter.ViewHolder> implements Filterable {
    private Context context;
    private SongFilter songFilter;
    private ArrayList<Audio> songList;
    /**
     * An index into songList, not songFullList; -1 means no row is playing.
     */
    private int currentListPlayingPosition;
    private ArrayList<Audio> songFullList = new ArrayList<>();

    public AlbumSongRecycleAdapter(Context context, ArrayList<Audio> songList, int currentListPlayingPosition) {
        this.context = context;
        this.songList = songList;
        songFullList.addAll(songList);
        this.currentListPlayingPosition = currentListPlayingPosition;
        songFilter = new SongFilter();
    }

    public void refreshAdapter() {
        songFullList.clear();
        songFullList.addAll(songList);
        notifyDataSetChanged();
    }

    /**
     * Does not redraw anything. The caller must notify the adapter so that rows pick up the new
     * position.
     */
    public void setCurrentPlayingPosition(int currentListPlayingPosition) {
        this.currentListPlayingPosition = currentListPlayingPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album_song, parent, false);
        return new ViewHolder(layoutView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvSongName;
        public ImageView btnPlayPause;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvSongName = itemView.findViewById(R.id.tvSongName);
            btnPlayPause = itemView.findViewById(R.id.btnPlayPause);
            // The button shares the row's listener. onItemClick receives the button view for a
            // button tap and the row view otherwise, so the handler can tell them apart.
            btnPlayPause.setOnClickListener(this);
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
        // Every row keeps its button visible. Rows are rebound from recycled holders, so each
        // branch resets the selected state. Example: with position 2 playing and isPlaying true,
        // row 2 is selected and every other row is cleared.
        if (currentListPlayingPosition != -1) {
            if (position == currentListPlayingPosition) {
                holder.btnPlayPause.setSelected(audio.isPlaying());
                holder.btnPlayPause.setVisibility(View.VISIBLE);
            } else {
                holder.btnPlayPause.setSelected(false);
                holder.btnPlayPause.setVisibility(View.VISIBLE);
            }
        } else {
            holder.btnPlayPause.setSelected(false);
            holder.btnPlayPause.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return songList.size();
    }

    public Audio getItem(int position) {
        return songList.get(position);
    }

    /**
     * Compares ids ignoring case and returns the index of the first match. It returns 0 both for
     * the first song and when no id matches.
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
                // Trimmed, lowercase prefix match. "  lov" becomes "lov", which finds "Love Song"
                // but not "Endless Love".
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
            songList.clear();
            songList.addAll((ArrayList<Audio>) results.values);
            notifyDataSetChanged();
        }
    }
}
