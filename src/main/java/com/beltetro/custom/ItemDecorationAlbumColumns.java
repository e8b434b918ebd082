package com.beltetro.custom;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing for a grid: the same gap between columns, between rows and along every edge.
 */
public class ItemDecorationAlbumColumns extends RecyclerView.ItemDecoration {
    private final int spacingPx;
    private final int columns;

    public ItemDecorationAlbumColumns(int spacingPx, int columns) {
        this.spacingPx = spacingPx;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % columns;
        // Each column gives up part of its side gaps so that all cells keep the same width.
        outRect.left = spacingPx - column * spacingPx / columns;
        outRect.right = (column + 1) * spacingPx / columns;
        if (position < columns) {
            outRect.top = spacingPx;
        }
        outRect.bottom = spacingPx;
    }
}
