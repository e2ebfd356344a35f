package quran.tilawatequran.AlZainMohammadAhmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extends GridLayoutManager by automatically setting the number of spans based on the actual widget width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * No initializer on purpose. The GridLayoutManager constructor calls the overridden
     * setSpanCount before field initializers run, so "= 0" here would wipe the value it stored.
     */
    protected int spanCount;
    /**
     * Weak, so the manager never keeps a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Returns the span count unchanged when no view is attached, the width is still 0, or auto
     * columns are off.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recycler = recyclerRef.get();

        if (recycler == null)
            return spanCount;

        if (recycler.getWidth() == 0)
        {
            //Intended to handle case where width is not available yet.
            //Once the recycler gets its width, make sure span count gets recalculated
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recycler));
            return spanCount;
        }

        Context context = recycler.getContext();

        if (! ThemeUtils.useAutoColumns(context))
        {
            return spanCount;
        }

        int width = recycler.getWidth();
        int columnWidth = ThemeUtils.getReferenceWidth(context);
        int newSpanCount = spanCount;
        int prevDifference = Integer.MAX_VALUE;
        // The search never returns fewer spans than spanCount, because it starts there. spanCount
        // is at least 1 since GridLayoutManager rejects smaller values.
        int targetColumnWidth = columnWidth / spanCount;

        //just to ensure that we do not process too much span counts.
        int maxCount = spanCount + 9;

        // Pick the span count whose column width comes closest to the target column width.
        for (int i = spanCount; i < maxCount; ++i)
        {
            // Stops at the first local minimum, and ties keep the smaller count. Example: width
            // 1080, reference 300, spanCount 2 gives a target of 150. The differences run 390,
            // 210, 120, 66, 30, 4, 15, so the result is 7.
            final int difference = Math.abs((width / i) - targetColumnWidth);

            if (difference < prevDifference)
            {
                newSpanCount = i;
                prevDifference = difference;
            }
            else if (difference > prevDifference)
                break;
        }
        return newSpanCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Recomputed on every attach, from the count the caller asked for.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView view)
        {
            recyclerView = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener exists only from API 16. The listener removes itself
            // first so it fires only once.
            if (Build.VERSION.SDK_INT < 16)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
