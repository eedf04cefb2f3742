/*
 * Shows the comments for a news article whose URL arrives as the "news_url" intent extra. Comments
 * load page by page in a background task and are added to a RecyclerView adapter. New comments,
 * replies, upvotes and flags are posted by a second background task, whose reply drives what the
 * list and snackbars show. State is shared across calls: a long press stores the touched row in
 * adapter.selectedPosition, which the popup menu, reply submission and reply insertion then read.
 * The isReplying flag is set by the reply menu item and cleared by any touch on the list.
 */
package daily.conservative.news.report;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import daily.conservative.news.report.premium.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppVersion;
import unnamed.Comment;
import unnamed.CommentAdapter;
import unnamed.EndlessScrollListener;
import unnamed.IntrinsicsKt;

/**
 * The activity is both the adapter's long-click listener and the popup menu's item listener, so a
 * long press and the menu choice that follows are handled in this class.
 */
public class ActivityComment extends AppCompatActivity implements CommentAdapter.OnItemLongClickListener, PopupMenu.OnMenuItemClickListener {
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private AppCompatEditText commentInput;
    private CommentAdapter adapter;
    /**
     * Stays null when the extra is missing; then no adapter is created and nothing is fetched.
     */
    private String newsUrl;
    /**
     * While true, the next send adds the id of the comment at adapter.selectedPosition as "pid".
     */
    private boolean isReplying = false;
    /**
     * Supplies the "pname" value sent as the poster name, with "Anonymous" used when it is unset.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_comment);
        progressBar = findViewById(R.id.pBar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        recyclerView = findViewById(R.id.recyclerView);
        Bundle extras = getIntent().getExtras();
        // The list, its scroll paging and the first fetch are set up only when the extra is
        // present, so adapter stays null otherwise.
        if (extras != null) {
            newsUrl = extras.getString("news_url");
            if (newsUrl != null) {
                ArrayList<Comment> list = new ArrayList<>();
                adapter = new CommentAdapter(list, this);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
                recyclerView.setLayoutManager(manager);
                recyclerView.addOnScrollListener(new EndlessScrollListener(manager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // Further pages are requested only once at least 20 items are counted, so
                        // an article whose first page holds fewer than 20 top-level comments never
                        // asks for more.
                        if (totalItemsCount >= 20) {
                            new FetchCommentsTask(ActivityComment.this).execute(page);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
                // Page 0 is the first request; later pages come from the scroll listener.
                new FetchCommentsTask(this).execute(0);
            }
        }

        commentInput = findViewById(R.id.editText);
        // Index 2 of the compound drawables is the right-hand slot, which is where the send-icon
        // hit test below looks.
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(this, R.drawable.comment_grey);
        commentInput.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        commentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift is checked, so a press alone never sends.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the send icon at the right edge of the input
                    if (event.getRawX() >= (commentInput.getRight() - 25 - commentInput.getCompoundDrawables()[2].getBounds().width())) {
                        // With a right edge of 1000 and an icon 48 wide, a lift at raw x 927 or
                        // more counts as a tap on send; the keyboard is hidden before the text is
                        // read.
                        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                        commentInput.clearFocus();
                        String comment = commentInput.getText().toString().trim();
                        // After trimming, text under 10 characters is not sent: empty text is
                        // ignored silently, while 1 to 9 characters show an error snackbar. The
                        // touch is consumed either way.
                        if (comment.length() < 10) {
                            if(comment.length()!=0){
                                Snackbar snackbar = Snackbar.make(recyclerView, R.string.comment_error, Snackbar.LENGTH_SHORT);
                                snackbar.getView().setBackgroundColor(ContextCompat.getColor(ActivityComment.this, R.color.colorAccent));
                                snackbar.show();
                            }
                            return true;
                        }
                        String json = null;
                        JSONObject object;
                        try {
                            object = new JSONObject();
                            // The body carries the article URL, the poster name, the text, and
                            // "pid" only in reply mode.
                            object.put("url", newsUrl);
                            object.put("pn", preferences.getString("pname", "Anonymous"));
                            object.put("comment", comment);
                            if (isReplying) {
                                // The parent is whichever row was last long-pressed, because
                                // onItemLongClick stores its position before the menu opens.
                                object.put("pid", adapter.comments.get(adapter.selectedPosition).commentId);
                            }
                            json = object.toString();
                        } catch (JSONException ex) {
                            Log.w("REPORT", ex);
                        }
                        // The reply is handled in SubmitCommentTask.onPostExecute, where a
                        // response action of "post" inserts the new comment.
                        new SubmitCommentTask(ActivityComment.this).execute(json, "https://newsfeed.example/v2/comment");
                        return true;
                    }
                }
                // Touches away from the icon return false, so normal cursor placement and typing
                // still work.
                return false;
            }
        });
        // Any touch on the list leaves reply mode, restores the normal hint and hides the
        // keyboard. Returning false lets scrolling and item clicks go through as usual.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                commentInput.clearFocus();
                isReplying = false;
                commentInput.setHint(R.string.comment_hint);
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                return false;
            }
        });

    }

    /**
     * Acts on the comment at selectedPosition. Upvote and flag post a small action body naming the
     * comment id, copy puts its text on the clipboard, and reply switches the input into reply
     * mode.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Comment comment = adapter.comments.get(adapter.selectedPosition);
        // Never reassigned, so the bodies are written with a literal null, for example
        // {"action":"upvote", "value":null, "cid":42 } for comment 42.
        String value = null;
        switch (item.getItemId()) {
            case R.id.menu_upvote:
                new SubmitCommentTask(this).execute("{\"action\":\"upvote\", \"value\":" + value + ", \"cid\":" + comment.commentId + " }", "https://newsdesk.example/comment/action");
                break;
            case R.id.menu_flag:
                new SubmitCommentTask(this).execute("{\"action\":\"flag\", \"value\":" + value + ", \"cid\":" + comment.commentId + " }", "https://newsdesk.example/comment/action");
                break;
            case R.id.menu_copy:
                ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip is plain text with no label, holding only the comment body.
                ClipData clipData = ClipData.newPlainText(null, comment.content);
                manager.setPrimaryClip(clipData);
                Snackbar.make(recyclerView, R.string.comment_copy, Snackbar.LENGTH_SHORT).show();
                break;
            case R.id.menu_reply:
                commentInput.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Shows the soft keyboard for the focused input so the reply can be typed at once.
                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                commentInput.setHint(R.string.comment_reply_hint);
                // From here the next send includes "pid" until a touch on the list clears this
                // flag.
                isReplying = true;
                break;
        }
        return false;
    }

    @Override
    public void onItemLongClick(int position, View anchorView) {
        // Stored before the menu opens, so the menu handler and any later reply read this
        // position.
        adapter.selectedPosition = position;
        PopupMenu popup = new PopupMenu(this, anchorView);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.comment_action, popup.getMenu());
        popup.show();
    }

    /**
     * Holds the activity only weakly, so a request that outlives the screen does not keep it
     * alive. Each UI step checks for null.
     */
    static final class FetchCommentsTask extends AsyncTask<Integer, Integer, List<Comment>> {
        private WeakReference<ActivityComment> activityRef;

        FetchCommentsTask(ActivityComment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ActivityComment activity = activityRef.get();
            if (activity != null) {
                // Shows the spinner on the UI thread before the network call starts.
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<Comment> doInBackground(Integer... params) {
            // Runs off the UI thread; params[0] is the page number.
            return fetchComments(params);
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            ActivityComment activity = activityRef.get();
            // An empty result leaves the list unchanged. If the list is also empty, an indefinite
            // snackbar invites the first comment, or says that none could be loaded (null).
            if (activity != null && comments != null && comments.size() > 0) {
                // When the adapter is empty the page replaces the list with a full refresh.
                // Otherwise it is appended: with 20 rows and 15 new ones, rows 20 to 34 are
                // reported as inserted.
                if (activity.adapter.getItemCount() == 0) {
                    activity.adapter.comments.clear();
                    activity.adapter.comments.addAll(comments);
                    activity.adapter.notifyDataSetChanged();
                } else {
                    int startPosition = activity.adapter.getItemCount();
                    activity.adapter.comments.addAll(comments);
                    activity.adapter.notifyItemRangeInserted(startPosition, comments.size());
                }
            } else if (activity != null && activity.adapter.getItemCount() == 0) {
                final Snackbar snackbar = Snackbar.make(activity.recyclerView, comments == null ? R.string.comment_load_failure : R.string.comment_first, Snackbar.LENGTH_INDEFINITE);
                // The action button only dismisses the indefinite snackbar.
                snackbar.setAction(R.string.comment_hint, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            }
            if (activity != null) {
                // The spinner is hidden after every result, including empty and failed loads.
                activity.progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Requests page p with c=100 for the URL-encoded article URL. Any failure is logged, and
         * the comments parsed so far are returned, or null when there are none.
         */
        private List<Comment> fetchComments(Integer params[]) {
            InputStream inputStream;
            HttpURLConnection con = null;
            // Read once here and used for both the article URL and the version code in the header.
            ActivityComment activity = activityRef.get();
            StringBuilder responseStrBuilder = new StringBuilder();
            List<Comment> results = new ArrayList<>();
            int page = params[0];
            try {
                // Page 2 becomes a query of p=2, c=100 and the UTF-8 URL-encoded article URL as u.
                URL url = new URL("https://newsfeed.example/commentreplies?p=" + page + "&c=100&u=" + URLEncoder.encode(activity.newsUrl, "utf-8"));
                con = (HttpURLConnection) url.openConnection();
                // The User-Agent is "REPORT" followed by the app's version code.
                con.addRequestProperty("User-Agent", "REPORT" + AppVersion.INSTANCE.getVersionCode(activity));
                inputStream = new BufferedInputStream(con.getInputStream());
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    // Lines are joined without separators, which is harmless for a JSON body.
                    responseStrBuilder.append(inputStr);
                }
                inputStream.close();
                JSONObject jsonResp = new JSONObject(responseStrBuilder.toString());
                JSONArray array = jsonResp.getJSONArray("comments");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Comment commentItem = new Comment(json);
                    // Replies follow their parent comment in the list
                    if (json.has("pi")) {
                        // The reply is attached to the last top-level comment added so far, not
                        // looked up by its "pi" value, so nesting relies on the server sending
                        // each reply after its parent.
                        Comment parent = results.get(results.size() - 1);
                        IntrinsicsKt.checkParameterIsNotNull(commentItem, "commentItem");
                        if (parent.children == null) {
                            // The children list is created on first use, sized for a single reply.
                            parent.children = new ArrayList<>(1);
                        }
                        if (parent.children != null) {
                            parent.children.add(commentItem);
                        }
                    } else {
                        // Only top-level comments go into results, so the page's size counts
                        // parents, not replies.
                        results.add(commentItem);
                    }
                }
            } catch (Exception ex) {
                // Network, encoding and JSON errors all land here, after logging.
                Log.e("REPORT", ex.getMessage(), ex);
                if (results.isEmpty()) {
                    return null;
                }
            } finally {
                if (con != null) {
                    // The connection is released on every path, including early returns.
                    con.disconnect();
                }
            }
            return results;
        }
    }

    /**
     * Takes the JSON body as the first argument and the endpoint as the second, and reacts to the
     * reply by its "action" field.
     */
    static final class SubmitCommentTask extends AsyncTask<String, Integer, JSONObject> {
        private WeakReference<ActivityComment> activityRef;

        SubmitCommentTask(ActivityComment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            return postComment(strings);
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            ActivityComment activity = activityRef.get();
            // Success requires a "success" key that is true; anything else, including a null
            // reply, takes the error branch.
            if (activity != null && resp != null && resp.has("success") && resp.optBoolean("success", false)) {
                // A reply with no action defaults to "comment", which matches no case, so nothing
                // is shown.
                String action = resp.optString("action", "comment");
                switch (action) {
                    case "post":
                        activity.commentInput.clearFocus();
                        activity.commentInput.setText(null);
                        JSONObject json = resp.optJSONObject("comment");
                        if (json.has("pi")) {
                            // The parent is the row at selectedPosition, and the reply is inserted
                            // only if that row's id equals the returned "pi".
                            Comment parent = activity.adapter.comments.get(activity.adapter.selectedPosition);
                            if (parent.commentId == json.optInt("pi")) {
                                Comment commentItem = new Comment(json);
                                IntrinsicsKt.checkParameterIsNotNull(commentItem, "commentItem");
                                if (parent.children == null) {
                                    parent.children = new ArrayList<>(1);
                                }
                                if (parent.children != null) {
                                    // A newly posted reply goes to the front of the parent's
                                    // children, while fetched replies are appended in server
                                    // order.
                                    parent.children.add(0, commentItem);
                                }
                                // Only the parent row is redrawn, since the reply lives inside it
                                // rather than as its own row.
                                activity.adapter.notifyItemChanged(activity.adapter.selectedPosition);
                            }
                        } else {
                            Comment comment = new Comment(json);
                            IntrinsicsKt.checkParameterIsNotNull(comment, "item");
                            // A new top-level comment is placed at position 0, and the list
                            // scrolls there so it can be seen.
                            activity.adapter.comments.add(0, comment);
                            activity.adapter.notifyItemInserted(0);
                            activity.recyclerView.scrollToPosition(0);
                        }
                        Snackbar.make(activity.recyclerView, R.string.comment_success, Snackbar.LENGTH_SHORT).show();
                        break;
                    case "upvote":
                        Snackbar.make(activity.recyclerView, R.string.comment_like, Snackbar.LENGTH_SHORT).show();
                        break;
                    case "flag":
                        Snackbar.make(activity.recyclerView, R.string.comment_flag, Snackbar.LENGTH_SHORT).show();
                        break;
                }
            } else if (activity != null) {
                // The generic error text is used unless the reply carries "errDescription". A null
                // reply, from a status other than 200 or 400, shows the generic text.
                String message = activity.getResources().getString(R.string.comment_error);
                if (resp != null && resp.has("errDescription")) {
                    message = resp.optString("errDescription", message);
                }
                Snackbar.make(activity.recyclerView, message, Snackbar.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns the parsed body on status 200. On status 400 or on any exception it returns a
         * built object with success false and an error description, and for any other status it
         * returns null.
         */
        private JSONObject postComment(String... prms) {
            String json = prms[0];
            String url = prms[1];
            HttpURLConnection con = null;
            try {
                URL u = new URL(url);
                con = (HttpURLConnection) u.openConnection();
                con.addRequestProperty("User-Agent", "REPORT" + AppVersion.INSTANCE.getVersionCode(activityRef.get()));
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);
                con.addRequestProperty("Content-type", "application/json; charset=utf-8");
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(json);
                // Closing the writer flushes the body before getResponseCode waits for the
                // server's reply.
                writer.close();
                os.close();
                int responseCode = con.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream = new BufferedInputStream(con.getInputStream());
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null) {
                        responseStrBuilder.append(inputStr);
                    }
                    inputStream.close();
                    return new JSONObject(responseStrBuilder.toString());
                } else if (responseCode == 400) {
                    // For status 400 the description is the HTTP status message, not the response
                    // body.
                    String errorMsg = con.getResponseMessage();
                    JSONObject errJson = new JSONObject();
                    errJson.put("success", false);
                    errJson.put("errDescription", errorMsg);
                    return errJson;
                }
            } catch (Exception ex) {
                Log.w("REPORT", ex);
                // Under org.json rules, a null exception message leaves "errDescription" out, so
                // the generic error text is shown.
                JSONObject errJson = new JSONObject();
                try {
                    errJson.put("success", false);
                    errJson.put("errDescription", ex.getMessage());
                } catch (Exception err) {
                    Log.w("REPORT", err);
                }
                return errJson;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            // Reached only for status codes other than 200 and 400.
            return null;
        }
    }
}
