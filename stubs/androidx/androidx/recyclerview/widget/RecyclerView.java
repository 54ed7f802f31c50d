/*
 * Stand-in for androidx.recyclerview's RecyclerView, which no registry here serves. It creates
 * and binds a holder for every row of its adapter, shows the rows in a scrolling grid of the
 * layout manager's span count, and follows the adapter's notify calls. It recycles nothing.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final GridLayout grid;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid = new GridLayout(context);
        grid.setColumnCount(1);
        addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // Only a GridLayoutManager is accepted here, since any other layout manager fails the
        // cast, while the library's RecyclerView takes any LayoutManager.
        grid.setColumnCount(((GridLayoutManager) layoutManager).spanCount);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        showAll();
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && position < holders.size()) {
            scrollTo(0, holders.get(position).itemView.getTop());
        }
    }

    private void showAll() {
        holders.clear();
        grid.removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            insert(position);
        }
    }

    @SuppressWarnings("unchecked")
    private void insert(int position) {
        // The view type passed is always 0 in this stub, whereas the library passes the adapter's
        // getItemViewType for the position.
        ViewHolder holder = adapter.onCreateViewHolder(grid, 0);
        holder.recyclerView = this;
        holders.add(position, holder);
        grid.addView(holder.itemView, position);
        adapter.onBindViewHolder(holder, position);
    }

    private void remove(int position) {
        holders.remove(position).recyclerView = null;
        grid.removeViewAt(position);
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private RecyclerView recyclerView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row's place in the list now, or -1 once it has been removed. */
        public final int getAdapterPosition() {
            return recyclerView == null ? -1 : recyclerView.holders.indexOf(this);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyItemInserted(int position) {
            if (recyclerView != null) recyclerView.insert(position);
        }

        public final void notifyItemRemoved(int position) {
            if (recyclerView != null) recyclerView.remove(position);
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.showAll();
        }
    }
}
