package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

/**
 * One event of the event list, shown by EventRecycleAdapter.
 */
public class Event {

    @SerializedName("_id")
    private String id;

    @SerializedName("event_name")
    private String eventName;

    @SerializedName("location")
    private String location;

    /**
     * Kept as the raw string in the server's date format (AndyUtils.getDateFormatWeb()).
     */
    @SerializedName("event_date")
    private String eventDate;

    @SerializedName("description")
    private String description;

    public String getId() {
        return id;
    }

    public String getEventName() {
        return eventName;
    }

    public String getLocation() {
        return location;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getDescription() {
        return description;
    }
}
