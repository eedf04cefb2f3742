/*
 * Reads a summary's title "t", url "u" and timestamp "ts" from JSON; missing strings become "" and
 * a missing timestamp becomes 0.
 */
package unnamed;

import org.json.JSONObject;

public final class Summary {
  public String title;

  public String url;

  public long timestamp;

  public Summary(@org.jetbrains.annotations.NotNull JSONObject jsonObject) {
    String value = jsonObject.optString("t");
    IntrinsicsKt.checkNotNullExpressionValue(value, "jsonObject.optString(\"t\")");
    this.title = value;
    value = jsonObject.optString("u");
    IntrinsicsKt.checkNotNullExpressionValue(value, "jsonObject.optString(\"u\")");
    this.url = value;
    this.timestamp = jsonObject.optLong("ts");
  }
}
