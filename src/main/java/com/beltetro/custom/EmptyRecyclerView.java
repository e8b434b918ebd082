/*
 * One observer instance is moved from adapter to adapter: setAdapter unregisters it from the old
 * one and registers it on the new one, so only the current adapter's changes reach checkIfEmpty.
 * setEmptyView and setAdapter each check at once, so they work in either order. Only the empty
 * view's visibility changes; the list itself is never hidden.
 */
package com.beltetro.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that shows its empty view while the adapter has no rows (or there is no
 * adapter), following every change of the adapter's data.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * A single final instance, so unregistering passes the same object that was registered.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // Read before super.setAdapter replaces it, or the old adapter would keep the observer.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Runs after super.setAdapter so getAdapter already returns the new adapter; a null
        // adapter shows the empty view.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // Does nothing until setEmptyView has been called.
        if (emptyView != null) {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            // GONE rather than INVISIBLE, so a hidden empty view takes no space in the layout.
            emptyView.setVisibility(empty ? VISIBLE : GONE);
        }
    }
}
