package com.E.L.I.lab.dev3939.andapps079;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that drops its adapter when it's detached from the window, so the adapter is no longer referenced by the
 * recycler view once it is off screen.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so nothing stays attached
        // to the old adapter, and reattaching shows no items until an adapter is set again.
        swapAdapter(null, true);
    }
}
