/*
 * Gson model for one news entry: its date, image, name, description and id. All of these are kept
 * as plain strings, and none of them is parsed.
 */
package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

public class NewsItem {

    @SerializedName("news_date")
    private String newsDate;

    @SerializedName("image")
    private String image;

    @SerializedName("news_name")
    private String newsName;

    @SerializedName("description")
    private String description;

    /**
     * Mapped from "_id"; the other fields use JSON keys that spell their own names in snake case.
     */
    @SerializedName("_id")
    private String id;

    public void setNewsDate(String newsDate) {
        this.newsDate = newsDate;
    }

    public String getNewsDate() {
        return newsDate;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public void setNewsName(String newsName) {
        this.newsName = newsName;
    }

    public String getNewsName() {
        return newsName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * The output is labelled NewsListItem, not the class name, and a null field appears as 'null'
     * inside the quotes.
     */
    @Override
    public String toString() {
        return
                "NewsListItem{" +
                        "news_date = '" + newsDate + '\'' +
                        ",image = '" + image + '\'' +
                        ",news_name = '" + newsName + '\'' +
                        ",description = '" + description + '\'' +
                        ",_id = '" + id + '\'' +
                        "}";
    }
}
