/*
 * Holds app-wide mutable settings as static fields, plus the Article model parsed from feed JSON.
 * An Article reads its link, an optional picture, a live flag, a list of colored text runs and a
 * headline flag, and turns a layout category into a Slot constant. Each text run is a ColoredText
 * that maps a color name to a TextColor constant. Parse failures are logged and swallowed, so a
 * caller can receive a partly filled object.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrudgeConfig {
  public static String primarySiteId = "YOUR_PRIMARY_SITE_ID";

  public static String secondarySiteId = "YOUR_SECONDARY_SITE_ID";

  public static String articleBaseUrl = "https://news.example/article/";

  public static String reportTag = null;

  public static boolean verbose = false;

  public static boolean enabled = true;

  public static final class Article {
    public boolean highlighted;

    public String href;

    public boolean live;

    public List<ColoredText> texts;

    public ArticleImage image;

    public int layout;

    public boolean headline;

    public int index;

    /**
     * Builds a one-run article with no image; a null title becomes "Drudge", and the "" color
     * falls through to BLACK in ColoredText.
     */
    public Article(@org.jetbrains.annotations.NotNull String href, @org.jetbrains.annotations.Nullable String title) {
      this.href = href;
      this.texts = new ArrayList(1);
      if (title == null) {
        title = "Drudge";
      }

      try {
        // If building the JSON fails, the error is only logged and texts stays empty.
        this.texts.add(new ColoredText((new JSONObject()).put("t", title).put("c", "")));
      } catch (JSONException e) {
        Log.w("REPORT", e);
      }

    }

    /**
     * Any exception is caught below, so a missing "href" or "txts" leaves the later fields at
     * defaults; texts stays null if the failure comes before it is created.
     */
    public Article(@org.jetbrains.annotations.NotNull JSONObject jsonObject, int layoutCategory,
        int articleIndex) {
      try {
        this.href = jsonObject.getString("href");
        if (jsonObject.has("p")) {
          // A picture needs "p" to hold "src" and a "d" object with "w" and "h"; missing parts
          // abort the rest of the parse.
          this.image = new ArticleImage(jsonObject.getJSONObject("p").getString("src"),
              jsonObject.getJSONObject("p").getJSONObject("d").getInt("w"),
              jsonObject.getJSONObject("p").getJSONObject("d").getInt("h"));
        }

        if (jsonObject.has("l")) {
          this.live = jsonObject.getBoolean("l");
        }

        JSONArray textArray = jsonObject.getJSONArray("txts");
        // Presized to the array length, since one ColoredText is added per entry.
        this.texts = new ArrayList(textArray.length());

        for (int index = 0; index < textArray.length(); ++index) {
          this.texts.add(new ColoredText(textArray.getJSONObject(index)));
        }

        // Category 0 gives FIRST (1) through 3 giving FOURTH (4); any other category leaves layout
        // at 0, which matches no Slot constant, and FIFTH is never chosen here.
        switch (layoutCategory) {
          case 0:
            this.layout = Slot.FIRST;
            break;
          case 1:
            this.layout = Slot.SECOND;
            break;
          case 2:
            this.layout = Slot.THIRD;
            break;
          case 3:
            this.layout = Slot.FOURTH;
        }

        // Presence of "h" alone marks a headline, whatever its value.
        this.headline = jsonObject.has("h");
        this.index = articleIndex;
      } catch (Exception e) {
        Log.e("DRUDGE", "", e);
      }

    }

    public static final class ArticleImage {
      public final String src;

      public final int height;

      public final int width;

      /**
       * Arguments come in width, height order, matching the call above.
       */
      ArticleImage(@org.jetbrains.annotations.NotNull String src, int width, int height) {
        this.src = src;
        this.height = height;
        this.width = width;
      }
    }

    /**
     * Int constants 1 to 5 standing in for an enum; values() returns a copy so callers cannot
     * change the shared array.
     */
    public static final class Slot {
      public static final int FIRST = 1;

      public static final int SECOND = 2;

      public static final int THIRD = 3;

      public static final int FOURTH = 4;

      public static final int FIFTH = 5;

      private static final int[] VALUES = {FIRST, SECOND, THIRD, FOURTH, FIFTH};

      public static int[] values() {
        return VALUES.clone();
      }

      protected Slot() {
      }
    }

    /**
     * One run of text with a color and an icon flag, read from "t", "c" and "i".
     */
    public static final class ColoredText {
      public String text;

      public int color;

      public boolean hasIcon;

      ColoredText(@org.jetbrains.annotations.NotNull JSONObject jsonObject) {
        try {
          this.text = jsonObject.getString("t");
          // A missing "c" defaults to "black", which matches neither case below and so ends as
          // BLACK.
          String colorString = jsonObject.optString("c", "black");
          int colorIndex;
          // Case labels are string hash codes, and equals confirms each match because different
          // strings can share a hash; "red" gives index 0, "blue" gives 1 and "green" gives -1.
          switch (colorString.hashCode()) {
            case 112785:
              if (colorString.equals("red")) {
                colorIndex = 0;
                break;
              }
            // The red case falls through to here when the hash matches but the string differs,
            // giving -1.
            default:
              colorIndex = -1;
              break;
            case 3027034:
              if (colorString.equals("blue")) {
                colorIndex = 1;
              } else {
                colorIndex = -1;
              }
          }

          // Index 0 maps to RED, 1 to BLUE, and anything else, including unknown names, to BLACK.
          int result;
          switch (colorIndex) {
            case 0:
              result = TextColor.RED;
              break;
            case 1:
              result = TextColor.BLUE;
              break;
            default:
              result = TextColor.BLACK;
          }

          this.color = result;
          this.hasIcon = jsonObject.has("i");
        } catch (Exception e) {
          // If "t" is missing, color is left at 0, which matches no TextColor constant.
          Log.w("REPORT", e);
        }

      }

      public static final class TextColor {
        public static final int BLACK = 1;

        public static final int RED = 2;

        public static final int BLUE = 3;

        private static final int[] VALUES = {BLACK, RED, BLUE};

        protected TextColor() {
        }
      }
    }
  }
}
