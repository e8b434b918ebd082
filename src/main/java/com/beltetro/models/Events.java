package com.beltetro.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Events extends BaseResponse {

    /**
     * Starts empty, so a response without "event_list" gives an empty list.
     */
    @SerializedName("event_list")
    private List<Event> eventList = new ArrayList<Event>();

    public List<Event> getEventList() {
        return eventList;
    }
}
