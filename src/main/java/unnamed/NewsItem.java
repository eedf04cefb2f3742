/*
 * Reads a news entry from a JSON object; only "id" is required, and the other fields fall back to
 * defaults.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewsItem {
  public int id;

  public String title;

  public String url;

  public String author;

  public long pubDate;

  private String imageUrl;

  public String description;

  public boolean ready;

  public NewsItem(@org.jetbrains.annotations.NotNull JSONObject jsonObject) throws JSONException {
    // A missing or non-numeric "id" throws the declared JSONException, and no object is built.
    this.id = jsonObject.getInt("id");
    String value = jsonObject.optString("title");
    IntrinsicsKt.checkNotNullExpressionValue(value, "jsonObject.optString(\"title\")");
    this.title = value;
    value = jsonObject.optString("url");
    IntrinsicsKt.checkNotNullExpressionValue(value, "jsonObject.optString(\"url\")");
    this.url = value;
    // A missing "pubdate" gives 0.
    this.pubDate = jsonObject.optLong("pubdate");
    // Every successfully built item starts ready.
    this.ready = true;
    // Missing string keys here give "" through optString, not null.
    this.imageUrl = jsonObject.optString("imgurl");
    this.author = jsonObject.optString("author");
    this.description = jsonObject.optString("description");
  }
}
