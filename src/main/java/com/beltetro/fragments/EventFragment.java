/*
 * Shows the user's events in a list, with a "no event" text when the list is empty. Once the views
 * exist, onActivityCreated binds an adapter to listEvents and requests the events with the stored
 * user id and token. The response replaces the contents of that same list and tells the adapter to
 * refresh.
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
import com.beltetro.adapters.EventRecycleAdapter;
import com.beltetro.custom.EmptyRecyclerView;
import com.beltetro.models.Event;
import com.beltetro.models.Events;
import com.beltetro.models.ObjId;
import com.beltetro.utils.AndyUtils;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_event, container, false);
        tvEmpty = ((TextView) view.findViewById(R.id.tvEmpty));
        tvEmpty.setText(getString(R.string.no_event));
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        // The recycler view swaps to tvEmpty whenever the adapter has no items.
        recyclerView.setEmptyView(tvEmpty);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is given the listEvents instance itself, so the clear and addAll in the
        // callback are what it displays. Reassigning the field would detach it.
        adapter = new EventRecycleAdapter(activity, listEvents) {
            @Override
            public void onItemClick(View view, int pos) {

            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        getEvents();
    }

    /**
     * A progress dialog is shown before the request and removed in both callbacks. This assumes
     * stored user data is present, since getUserData() is dereferenced directly.
     */
    private void getEvents() {
        AndyUtils.showCustomProgressDialog(activity);
        ObjId requestParam = new ObjId();
        requestParam.setToken(PreferenceHelper.getInstance(activity).getUserData().getToken());
        requestParam.setUserId(PreferenceHelper.getInstance(activity).getUserData().getUserId());

        activity.requestInterface.getEventList(requestParam).enqueue(new Callback<Events>() {
            @Override
            public void onResponse(Call<Events> call, Response<Events> response) {
                AndyUtils.removeCustomProgressDialog();
                Events events = response.body();
                // Cleared even when the body is null or unsuccessful, so such a response leaves
                // the empty view showing.
                listEvents.clear();
                if (events != null && events.isSuccess()) {
                    listEvents.addAll(events.getEventList());
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<Events> call, Throwable t) {
                t.printStackTrace();
                AndyUtils.removeCustomProgressDialog();
                AndyUtils.showToast(activity.getString(R.string.request_failed), activity);
            }
        });

    }

    private ArrayList<Event> listEvents = new ArrayList<>();
    private EventRecycleAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private TextView tvEmpty;

}
