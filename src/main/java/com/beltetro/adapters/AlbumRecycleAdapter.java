/*
 * Shows albums in a searchable RecyclerView list, and each row has the album name, a reformatted
 * release date and a cover loaded from the server. The adapter keeps two lists. albumsList is the
 * caller's list: rows are drawn from it, and filtering rewrites it in place. albumFullList is a
 * private snapshot of every album, and filters search it. A tap on a row goes through
 * ViewHolder.onClick to the onItemClick hook, with the row's position in the shown list.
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
import com.beltetro.models.Album;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.Const;

import java.text.ParseException;
import java.util.ArrayList;

public class AlbumRecycleAdapter extends RecyclerView.Adapter<AlbumRecycleAdapter.ViewHolder> implements Filterable {
    private Context context;
    private AlbumFilter albumFilter;
    /**
     * Held by reference, not copied, so when publishResults clears and refills it, the caller's
     * list changes too.
     */
    private ArrayList<Album> albumsList;
    /**
     * Filled with a copy at construction and searched by every filter pass. Narrowing from "ro" to
     * "rock" therefore searches all albums again, not just the previous result.
     */
    private ArrayList<Album> albumFullList = new ArrayList<>();

    public AlbumRecycleAdapter(Context context, ArrayList<Album> albumsList) {
        this.context = context;
        this.albumsList = albumsList;
        albumFullList.addAll(albumsList);
        albumFilter = new AlbumFilter();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_album, parent, false);
        return new ViewHolder(layoutView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView ivPhoto;
        private TextView tvAlbumName;
        private TextView tvReleaseDate;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);
            tvAlbumName = itemView.findViewById(R.id.tvTitle);
            tvReleaseDate = itemView.findViewById(R.id.tvReleaseDate);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition indexes albumsList as it is currently filtered, so getItem(pos)
            // returns the album that was tapped.
            onItemClick(view, getLayoutPosition());
        }
    }

    /**
     * Call this only while albumsList holds every album. If a filter is active, the snapshot
     * becomes the filtered subset, and later searches cannot bring back the other albums.
     */
    public void refreshAdapter() {
        albumFullList.clear();
        albumFullList.addAll(albumsList);
        notifyDataSetChanged();
    }

    /**
     * Empty here, so a tap does nothing unless a subclass overrides this method.
     */
    public void onItemClick(View view, int pos) {
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Album album = albumsList.get(position);
        holder.tvAlbumName.setText(album.getName());
        try {
            // Parses the server date with the web format and formats it again for display. On a
            // ParseException the stack trace is printed and the date text is not set.
            holder.tvReleaseDate.setText(AndyUtils.getDisplayDateFormatAlbum().format(AndyUtils.getDateFormatWeb().parse(album.getReleaseDate())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The image path is relative to Const.HOST_URL. Glide resizes the image to 150x150 and
        // caches both the source and the resized image on disk.
        Glide.with(context).load(Const.HOST_URL + album.getAlbumImage())
                .override(150, 150)
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.ivPhoto);
    }

    @Override
    public int getItemCount() {
        return albumsList.size();
    }

    public Album getItem(int position) {
        return albumsList.get(position);
    }

    @Override
    public Filter getFilter() {
        return albumFilter;
    }

    private class AlbumFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Builds a new list on the filter's thread; publishResults puts it into the shared
            // list on the UI thread. constraint must not be null.
            ArrayList<Album> filtered = new ArrayList<>();
            FilterResults results = new FilterResults();
            if (constraint.length() == 0) {
                filtered.addAll(albumFullList);
            } else {
                // Case-insensitive prefix match: "Ro " becomes "ro", which matches "Rock Night"
                // but not "Hard Rock".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (Album album : albumFullList) {
                    if (album.getName().toLowerCase().startsWith(filterPattern)) {
                        filtered.add(album);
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
            albumsList.clear();
            albumsList.addAll((ArrayList<Album>) results.values);
            notifyDataSetChanged();
        }
    }
}
