/*
 * Builds one immutable comment record from a JSON object, reading the id, text, flag, optional
 * page size and timestamp. The children list is never assigned here, so it stays null until a
 * caller sets it.
 */
package unnamed;

import java.util.List;

import org.json.JSONObject;

public final class Comment {
  public final int commentId;

  @org.jetbrains.annotations.NotNull
  public final String content;

  public final boolean flagged;

  @org.jetbrains.annotations.Nullable
  public final String pageSize;

  public final long timestamp;

  public List<Comment> children;

  public Comment(@org.jetbrains.annotations.NotNull JSONObject jsonObject) {
    try {
      this.commentId = jsonObject.getInt("ci");
      String value = jsonObject.getString("c");
      IntrinsicsKt.checkNotNullExpressionValue(value, "jsonObject.getString(\"c\")");
      this.content = value;
      // Only the presence of "f" matters, so even "f": false marks the comment flagged.
      this.flagged = jsonObject.has("f");
      // Passing null as the fallback makes pageSize null when "ps" is absent, rather than an empty
      // string.
      this.pageSize = jsonObject.optString("ps", null);
      this.timestamp = jsonObject.getLong("ts");
    } catch (Throwable thrown) {
      // A missing "ci", "c" or "ts" key surfaces as the original exception, with nothing wrapped
      // around it.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked JSON exceptions without declaring them on the constructor.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
