/*
 * Stand-in for androidx.recyclerview's GridLayoutManager, which no registry here serves: it only
 * tells the RecyclerView stand-in how many rows go side by side.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }
}
