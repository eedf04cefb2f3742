/*
 * Binds a list of NewsItem objects to RecyclerView rows. Each row is inflated from feed_item and
 * shows the title, description, author and a relative publish time. The adapter owns the list.
 * Each FeedViewHolder keeps the item it last showed, so a row click can report that item to the
 * shared OnItemClickListener and then clear the item's ready flag. Since ready sets the title
 * colour in onBindViewHolder, a clicked row changes colour only when it is bound again. Replacing
 * the list through setItems or the public items field does not notify RecyclerView.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import daily.conservative.news.report.premium.R;

import java.util.List;

public final class FeedAdapter extends RecyclerView.Adapter {
    private final SharedPreferences prefs;
    private final FeedViewHolder.OnItemClickListener clickListener;
    /**
     * Public and replaceable. Every position-based method reads this list, so its size must match
     * what RecyclerView was last told.
     */
    public List<NewsItem> items;

	public FeedAdapter(SharedPreferences preferences, FeedViewHolder.OnItemClickListener onItemClickListener, List<NewsItem> newsItems) {
        clickListener = onItemClickListener;
        items = newsItems;
        prefs = preferences;
    }

    /**
     * Swaps the list without notifying the adapter, so the caller must trigger a redraw
     * afterwards.
     */
    public void setItems(final List<NewsItem> newsItems) {
        items = newsItems;
    }
    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        final FeedViewHolder holder = (FeedViewHolder)viewHolder;
        final NewsItem item = items.get(position);
        // Stores the bound item on the holder so the row's click handler acts on the item now
        // shown, not the one the recycled holder showed first.
        holder.item = item;
        holder.titleView.setText(item.title);
        holder.descView.setText(item.description);
        holder.authorView.setText(item.author);
        // pubDate is measured against the clock at bind time, at minute resolution, so the label
        // only refreshes when the row is bound again.
        holder.dateView.setText(DateUtils.getRelativeTimeSpanString(item.pubDate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
        // Title colour depends on item.ready, which the row's click handler sets to false.
        holder.titleView.setTextColor(ContextCompat.getColor(holder.titleView.getContext(), item.ready ? R.color.colorUnReadText : R.color.colorReadText));
    }

    @Override
    @NonNull
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Inflates with a null parent, so the layout parameters on the row's root element are not
        // resolved against the RecyclerView.
        final View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, null);
        return new FeedViewHolder(root, clickListener);
    }

    @Override
    public final int getItemViewType(final int position) {
        // Every row has the same view type, so all holders come from the single feed_item layout.
        return 1;
    }

    @Override
    public final long getItemId(final int position) {
        // The row id is the NewsItem's own id rather than its position.
        return items.get(position).id;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public static final class FeedViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descView;
        final TextView dateView;
        final TextView authorView;
        public interface OnItemClickListener { void onItemClick(NewsItem item); }
        /**
         * Set on each bind and null until the first onBindViewHolder.
         */
        private NewsItem item;
        private  OnItemClickListener listener;

        public FeedViewHolder(@NonNull final View viewContent, final OnItemClickListener onItemClickListener) {
            super(viewContent);
            titleView = viewContent.findViewById(R.id.title);
            descView = viewContent.findViewById(R.id.desc);
            authorView = viewContent.findViewById(R.id.author);
            dateView = viewContent.findViewById(R.id.pubDate);
            listener = onItemClickListener;
            // One listener per holder, made once. It reads the item field at click time, so
            // recycling the holder needs no new listener.
            viewContent.setOnClickListener(new View.OnClickListener() {
				@Override public final void onClick(View view) {
                    listener.onItemClick(item);
                    // Cleared after the callback. Nothing here notifies the adapter, so the title
                    // colour updates on the next bind.
                    item.ready = false;
                }
			});
        }
    }
}
