/*
 * Stand-in for the support library's RecyclerView: a framework ListView whose Adapter and
 * ViewHolder carry the RecyclerView names, with rows built and bound through the holder.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing to do: the fixed-size hint lets a RecyclerView skip relayouts, and a ListView has no
     * such setting to hand it on to.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Lets the manager reach this view for scrolling and visibility queries. */
    public void setLayoutManager(LinearLayoutManager layout) {
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter<?> adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter<?> getAdapter() {
        return (Adapter<?>) super.getAdapter();
    }

    /**
     * Rows come from onCreateViewHolder when the list has no view to reuse, and every shown row is
     * bound through onBindViewHolder. The ListView calls getCount, getItemId and getView; getItem
     * is the adapter's own.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        /** Each row view's holder; kept here so the row's own tag stays free for the adapter. */
        private final Map<View, VH> holders = new WeakHashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // The support library's Adapter returns NO_ID here by default, not the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = (convertView != null) ? holders.get(convertView) : null;
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row this holder was last bound to, or NO_POSITION before its first bind. */
        public final int getAdapterPosition() {
            return position;
        }
    }
}
