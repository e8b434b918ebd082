/*
 * Shows news items in a RecyclerView, one row per item, with its description and a date
 * reformatted from the server's format. The list is held by reference and never filtered. getItem
 * and the position passed to onItemClick therefore both index the caller's list directly.
 */
package com.beltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.models.NewsItem;
import com.beltetro.utils.AndyUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class NewsRecycleAdapter extends RecyclerView.Adapter<NewsRecycleAdapter.ViewHolder> {
    private Context context;
    private ArrayList<NewsItem> newsList;

    public NewsRecycleAdapter(Context context, ArrayList<NewsItem> newsList) {
        this.context = context;
        this.newsList = newsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_news, parent, false);
        return new ViewHolder(layoutView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tvNews;
        private final TextView tvLocation;
        private final TextView tvNewsDate;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            tvNews = itemView.findViewById(R.id.tvNews);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvNewsDate = itemView.findViewById(R.id.tvNewsDate);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's index in newsList, so getItem(pos) returns the
            // tapped item.
            onItemClick(view, getLayoutPosition());
        }
    }

    /**
     * Empty here, so a tap does nothing unless a subclass overrides this method.
     */
    public void onItemClick(View view, int pos) {
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NewsItem news = newsList.get(position);
        holder.tvNews.setText(news.getDescription());
        try {
            // If the date does not parse, it is shown as the server sent it.
            holder.tvNewsDate.setText(AndyUtils.getDisplayDateFormat().format(AndyUtils.getDateFormatWeb().parse(news.getNewsDate())));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.tvNewsDate.setText(news.getNewsDate());
        }
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    public NewsItem getItem(int position) {
        return newsList.get(position);
    }
}
