package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class News extends BaseResponse {

    /**
     * Starts empty, so a response without "news_list" gives an empty list.
     */
    @SerializedName("news_list")
    private List<NewsItem> newsList = new ArrayList<NewsItem>();

    public List<NewsItem> getNewsList() {
        return newsList;
    }
}
