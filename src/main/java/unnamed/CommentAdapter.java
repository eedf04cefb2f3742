/*
 * Binds a list of comments to RecyclerView rows inflated from comment_item. Each row shows the
 * comment's text, a relative age and its direct replies, one per line. The adapter only reads the
 * list it is given, so whoever changes that list must also notify the adapter. Long presses go to
 * the listener with the row's position at press time.
 */
package unnamed;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import daily.conservative.news.report.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per top-level comment: its text, its age and its replies. A long press reports the row
 * and the view it was pressed on.
 */
public final class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    public final List<Comment> comments;
    /**
     * The row last long-pressed.
     */
    public int selectedPosition;
    private final OnItemLongClickListener listener;

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, View anchorView);
    }

    public CommentAdapter(List<Comment> comments, OnItemLongClickListener listener) {
        this.comments = comments;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        holder.textView.setText(comment.content);
        // Age is measured against the current clock with minutes as the smallest unit, so it only
        // changes when the row is bound again.
        holder.ageView.setText(DateUtils.getRelativeTimeSpanString(comment.timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        // Replies are listed under their comment, one per line.
        List<String> replies = new ArrayList<>();
        // children may be null; only the text of direct replies is listed, not replies to replies.
        if (comment.children != null) {
            for (Comment reply : comment.children) {
                replies.add(reply.content);
            }
        }
        holder.repliesView.setText(TextUtils.join("\n", replies));
        // GONE rather than INVISIBLE, so a comment without replies reserves no space for them.
        holder.repliesView.setVisibility(replies.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Position is read when the press happens, not captured at bind time, because rows
                // can move after binding; each bind of a recycled view replaces its old listener.
                listener.onItemLongClick(holder.getAdapterPosition(), view);
                // Returning true consumes the press, so no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Holds the row's three text views, looked up once when the row is inflated so binding does
     * not search the view tree.
     */
    static final class CommentViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final TextView ageView;
        final TextView repliesView;

        CommentViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.comment_text);
            ageView = itemView.findViewById(R.id.comment_age);
            repliesView = itemView.findViewById(R.id.comment_reply);
        }
    }
}
