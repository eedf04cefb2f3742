/*
 * Shows DrudgeConfig.Article rows in a RecyclerView. It keeps the full list in items and the rows
 * on screen in visibleItems, chosen by comparing each article's layout with the current filter.
 * Binding joins an article's coloured text parts into one styled string whose size comes from the
 * txtSize preference. Articles that have an image get a separate layout through getItemViewType,
 * and their image is loaded with Picasso. A row click maps the holder's layout position back into
 * visibleItems and reports the first text and href to NewsClickListener. It then marks the article
 * highlighted, so its uncoloured parts are redrawn in the read colour.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import daily.conservative.news.report.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class NewsAdapter extends RecyclerView.Adapter {
    final NewsClickListener listener;
    private final SharedPreferences prefs;
    /**
     * Full list. visibleItems is derived from it by filterItems and must be recomputed whenever
     * this list or filter changes.
     */
    public List<DrudgeConfig.Article> items;
    /**
     * Rows actually shown. Every position-based method indexes this list, never items.
     */
    List<DrudgeConfig.Article> visibleItems;

    /**
     * Compared with each article's layout, except that Slot.FIFTH disables filtering.
     */
    private int filter;

    public NewsAdapter(SharedPreferences preferences, NewsClickListener listener, List<DrudgeConfig.Article> newsItems, int filter) {
        this.listener = listener;
        items = newsItems;
        this.filter = filter;
        // With a null list, visibleItems also stays null instead of filterItems reading a null
        // list, and getItemCount then reports 0.
        visibleItems = newsItems == null ? items : filterItems();
        prefs = preferences;
    }

    private List<DrudgeConfig.Article> filterItems() {
        // FIFTH shows everything by returning items itself, so visibleItems then shares
        // that list.
        if (filter == DrudgeConfig.Article.Slot.FIFTH) {
            return items;
        }
        ArrayList<DrudgeConfig.Article> filteredItems = new ArrayList<>();
        // Matching rows keep their original order.
        for (int i = 0; i < items.size(); ++i) {
            DrudgeConfig.Article row = items.get(i);
            if (row.layout == filter) {
                filteredItems.add(row);
            }
        }
        return filteredItems;
    }

    /**
     * Marks every article in items, hidden ones included, so bound rows use the read colour, then
     * redraws all rows.
     */
    public void markAllRead() {
        for (DrudgeConfig.Article item : items) {
            item.highlighted = true;
        }
        notifyDataSetChanged();
    }

    public void setFilter(int filter) {
        // An unchanged filter skips both refiltering and the full redraw.
        if (this.filter != filter) {
            this.filter = filter;
            visibleItems = filterItems();
            notifyDataSetChanged();
        }
    }

    /**
     * Filters the new list into visibleItems but does not notify, so the caller must trigger a
     * redraw. The list that visibleItems held before is left as it was.
     */
    public void setItems(final List<DrudgeConfig.Article> newsItems) {
        items = newsItems;
        visibleItems = filterItems();
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final NewsViewHolder holder = (NewsViewHolder) viewHolder;
        final DrudgeConfig.Article item = visibleItems.get(position);

        holder.divider.setBackgroundResource(item.live ? R.drawable.line_separator : R.drawable.dotted_seperator);

        final SpannableStringBuilder sb = new SpannableStringBuilder();
        int fontSize;
        // txtSize defaults to "2". "1" gives 16sp, "2" gives 18sp and any other value 20sp.
        switch (prefs.getString("txtSize", "2")) {
            case "1":
                fontSize = 16;
                break;
            case "2":
                fontSize = 18;
                break;
            default:
                fontSize = 20;
                break;
        }

        // Each text part is appended in order, with a blank line between parts, and styled over
        // its own span.
        for (int i = 0; i < item.texts.size(); ++i) {
            DrudgeConfig.Article.ColoredText col = item.texts.get(i);
            if (i != 0) {
                sb.append("\n\n");
            }
            final ImageView imageView = holder.imageView;
            // imageView is present here, because image != null also made getItemViewType choose
            // the image layout.
            if (item.image != null) {
                // load the image
                int screenWidth = imageView.getResources().getDisplayMetrics().widthPixels;
                int targetWidth = Math.min(screenWidth, 800);
                int width = item.image.width, height = item.image.height;
                // Keeps the image's aspect ratio at a width capped at 800px. For example, a
                // 1600x900 image on a 1080px screen gives 800x450. When either size is zero or
                // missing, the target is square.
                int targetHeight = height > 0 && width > 0 ? (targetWidth * height / width) : targetWidth;
                // The "picasso" tag groups these requests, so Picasso can pause or cancel them
                // together by tag.
                Picasso.get().load(item.image.src).resize(targetWidth, targetHeight).tag("picasso").into(imageView);
            }
            sb.append(col.text);
            if (col.hasIcon) {
                // The span covers only the text just appended.
                sb.setSpan(new StyleSpan(Typeface.ITALIC), sb.length() - col.text.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // RED and BLUE parts keep fixed colours. Other parts use the read colour once the
            // article is highlighted, and the unread colour before that.
            sb.setSpan(col.color == DrudgeConfig.Article.ColoredText.TextColor.RED ?
                            new ForegroundColorSpan(ContextCompat.getColor(holder.textView.getContext(), R.color.colorUnReadRedText)) :
                            col.color == DrudgeConfig.Article.ColoredText.TextColor.BLUE ?
                                    new ForegroundColorSpan(ContextCompat.getColor(holder.textView.getContext(), R.color.colorUnReadBlueText)) :
                                    new ForegroundColorSpan(ContextCompat.getColor(holder.textView.getContext(), item.highlighted ? R.color.colorReadText : R.color.colorUnReadText)),
                    sb.length() - col.text.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Gravity and size depend only on the article, so each pass sets the same values.
            // Headlines get 2sp extra; for example, 18 becomes 20.
            float textSize = fontSize;
            if (item.headline) {
                sb.setSpan(col.hasIcon ? new StyleSpan(Typeface.BOLD_ITALIC) : new StyleSpan(Typeface.BOLD), sb.length() - col.text.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textView.setGravity(Gravity.CENTER);
                textSize += 2;
            } else {
                holder.textView.setGravity(Gravity.CENTER_VERTICAL);
            }
            // SP units also follow the user's system font scale.
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        }
        holder.textView.setText(sb, TextView.BufferType.SPANNABLE);
        // A new listener on each bind reads visibleItems at click time, so after setItems or
        // setFilter a position maps to whatever article is now at that index.
        holder.clickListener = new NewsViewHolder.PositionListener() {
            @Override
            public void onPositionClick(final int position) {
                // Ignores a position past the current list, for example after the list shrank
                // before the next layout, and the row being removed (NO_POSITION).
                if (position == RecyclerView.NO_POSITION || position >= visibleItems.size())
                    return;
                final DrudgeConfig.Article item = visibleItems.get(position);
                // Expects at least one text part; the first part's text is reported as the
                // headline, together with href.
                listener.onNewsClick(item.texts.get(0).text, item.href);
                item.highlighted = true;
                // Redraws only this row, so its colour switches to the read colour.
                NewsAdapter.this.notifyItemChanged(position);
            }
        };
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType 0 inflates the text-only layout and any other value the image layout, both with
        // a null parent.
        final View root = LayoutInflater.from(parent.getContext()).inflate((viewType == 0) ? R.layout.news_item : R.layout.news_item_img, null);
        return new NewsViewHolder(root, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for articles with an image, otherwise 0. The holder looks up imgView only for 1.
        return visibleItems.get(position).image != null ? 1 : 0;
    }


    @Override
    public final long getItemId(final int position) {
        // The row id is the article's index field, not its position.
        return visibleItems.get(position).index;
    }

    @Override
    public final int getItemCount() {
        // visibleItems is null only when the adapter was built with a null list, which shows as
        // zero rows.
        return visibleItems != null ? visibleItems.size() : 0;
    }

    static final class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        final TextView textView;
        final View divider;
        /**
         * Set by onBindViewHolder; a click is expected only after the holder has been bound.
         */
        private PositionListener clickListener;

        private NewsViewHolder(final View viewContent, int viewType) {
            super(viewContent);
            // Only the image layout has imgView, so imageView stays null for viewType 0.
            if (viewType == 1) {
                imageView = viewContent.findViewById(R.id.imgView);
            }
            textView = viewContent.findViewById(R.id.textView);
            divider = viewContent.findViewById(R.id.customDivider);
            viewContent.setOnClickListener(this);
        }

        interface PositionListener {
            void onPositionClick(int position);
        }

        @Override
        public final void onClick(final View view) {
            // getLayoutPosition can be NO_POSITION or out of date; the listener checks it against
            // visibleItems before use.
            clickListener.onPositionClick(getLayoutPosition());
        }

    }

    public interface NewsClickListener {
        void onNewsClick(String headLine, String url);
    }

}
