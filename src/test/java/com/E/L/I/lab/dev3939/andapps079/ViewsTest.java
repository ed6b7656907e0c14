/*
 * Checks three custom views inside a plain activity. NATIVE graphics mode makes Canvas drawing
 * produce real pixels, so the scrim test can read colours back from a bitmap.
 */
package com.E.L.I.lab.dev3939.andapps079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    @Test
    public void scrimInsetsLayoutPaintsOnlyTheInsetBands() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        // With insets of left 5, top 10, right 15 and bottom 20 on a 100 by 100 layout, the bands
        // are y below 10, y from 80, x below 5 and x from 85. The sampled points (50,5), (50,90),
        // (2,50) and (90,50) each fall inside one band. The centre point (50,50) lies outside
        // every band and must stay transparent.
        layout.fitSystemWindows(new Rect(5, 10, 15, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 5));   // top band
        assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom band
        assertEquals(Color.RED, bitmap.getPixel(2, 50));   // left band
        assertEquals(Color.RED, bitmap.getPixel(90, 50));  // right band
        assertEquals(0, bitmap.getPixel(50, 50));          // content area untouched
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal one-item adapter, just enough to confirm the adapter is set before the view
        // leaves the window.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        // Removing the view from its attached parent detaches it from the window, and the adapter
        // is expected to be cleared at that point.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void scrollingTextViewKeepsReportingFocusAfterLosingIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScrollingTextView text = new ScrollingTextView(activity);
        // The view must be focusable, or `requestFocus()` would not give it focus in the first
        // place.
        text.setFocusable(true);
        activity.setContentView(text);
        text.requestFocus();
        text.clearFocus();
        // Even after `clearFocus()` and a loss of window focus, the view must still report that it
        // is focused.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }
}
