/*
 * Fetches the news list for the logged-in user and shows it in a list with an empty-state text.
 * onCreateView finds the views, and onActivityCreated binds an adapter to listNews and starts
 * getNews. getNews sends the stored user id and token, then on a response refills listNews and
 * tells the adapter to redraw. A progress dialog covers the request and is removed on both
 * response and failure.
 */
package com.beltetro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.adapters.NewsRecycleAdapter;
import com.beltetro.custom.EmptyRecyclerView;
import com.beltetro.models.News;
import com.beltetro.models.NewsItem;
import com.beltetro.models.ObjId;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the news from the server; tvEmpty shows when the list is empty.
 */
public class NewsFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same screen as the events: an empty text over a list.
        View view = inflater.inflate(R.layout.activity_event, container, false);
        tvEmpty = ((TextView) view.findViewById(R.id.tvEmpty));
        tvEmpty.setText(getString(R.string.no_news));
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(tvEmpty);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter holds listNews itself, which is only cleared and refilled.
        adapter = new NewsRecycleAdapter(activity, listNews);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // Runs after the adapter is set, since the response callback calls
        // adapter.notifyDataSetChanged.
        getNews();
    }

    private void getNews() {
        AndyUtils.showCustomProgressDialog(activity);
        ObjId requestParam = new ObjId();
        // Both values come from the stored user data of the logged-in user.
        requestParam.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        requestParam.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());

        activity.requestInterface.getNewsList(requestParam).enqueue(new Callback<News>() {
            @Override
            public void onResponse(Call<News> call, Response<News> response) {
                // Removed before the body is checked, so the dialog closes for any response,
                // successful or not.
                AndyUtils.removeCustomProgressDialog();
                News news = response.body();
                // An unsuccessful or empty body leaves an empty list, so the empty view shows.
                listNews.clear();
                if (news != null && news.isSuccess()) {
                    listNews.addAll(news.getNewsList());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<News> call, Throwable t) {
                // listNews is not touched here, so the list keeps what it showed before; on the
                // first load that is nothing, and the empty text shows.
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
            }
        });
    }

    /**
     * Filled only by clear and addAll; assigning a new list would leave the adapter drawing the
     * old one.
     */
    private ArrayList<NewsItem> listNews = new ArrayList<>();
    private NewsRecycleAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private TextView tvEmpty;
}
