/*
 * Reads a titled link from a JSON object and keeps the position index given by the caller.
 */
package unnamed;

import org.json.JSONObject;

public final class Link {
  @org.jetbrains.annotations.NotNull
  public String link;

  @org.jetbrains.annotations.NotNull
  public String title;

  private final int index;

  public Link(@org.jetbrains.annotations.NotNull JSONObject jsonObject, int index) {
    this.index = index;
    // optString returns "" for a missing key, so title and link are empty, never null, when
    // "title" or "href" is absent.
    String value = jsonObject.optString("title");
    IntrinsicsKt.checkNotNullExpressionValue(value, "jsonObject.optString(\"title\")");
    this.title = value;
    value = jsonObject.optString("href");
    IntrinsicsKt.checkNotNullExpressionValue(value, "jsonObject.optString(\"href\")");
    this.link = value;
  }
}
