/*
 * Binds a list of events to rows: onCreateViewHolder inflates one layout_event row, and the
 * ViewHolder forwards a tap anywhere on the row to onItemClick with its position. onBindViewHolder
 * fills name and location and turns the event date from AndyUtils' web format into its display
 * format. getItem maps a click position back to its event for subclasses.
 */
package com.beltetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltetro.R;
import com.beltetro.models.Event;
import com.beltetro.utils.AndyUtils;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Plain event list with no filtering; the list passed in is used as is, not copied.
 */
public class EventRecycleAdapter extends RecyclerView.Adapter<EventRecycleAdapter.ViewHolder> {
    private Context context;
    private ArrayList<Event> eventList;

    public EventRecycleAdapter(Context context, ArrayList<Event> eventList) {
        this.context = context;
        this.eventList = eventList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_event, parent, false);
        return new ViewHolder(layoutView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tvName;
        private final TextView tvLocation;
        private final TextView tvEventDate;

        ViewHolder(View itemView) {
            super(itemView);
            // The listener sits on the whole row view, not on one of its text views.
            itemView.setOnClickListener(this);
            tvName = itemView.findViewById(R.id.tvName);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvEventDate = itemView.findViewById(R.id.tvEventDate);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on as is, without a NO_POSITION check.
            onItemClick(view, getLayoutPosition());
        }
    }

    /**
     * Empty hook for subclasses. pos comes from getLayoutPosition and can be
     * RecyclerView.NO_POSITION while layout is pending.
     */
    public void onItemClick(View view, int pos) {
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position runs from 0 to getItemCount() - 1 of the shared list.
        Event event = eventList.get(position);
        holder.tvName.setText(event.getEventName());
        holder.tvLocation.setText(event.getLocation());
        // A date that does not parse leaves the date empty rather than a recycled row's date.
        holder.tvEventDate.setText(null);
        try {
            // Parse and format both go through AndyUtils' formats; only a ParseException is
            // caught, leaving the date cleared by the line above.
            holder.tvEventDate.setText(AndyUtils.getDisplayDateFormat().format(AndyUtils.getDateFormatWeb().parse(event.getEventDate())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The list is shared with the caller, so a change to it needs a notify call before the row
        // count shown here matches.
        return eventList.size();
    }

    public Event getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, such as NO_POSITION.
        return eventList.get(position);
    }
}
