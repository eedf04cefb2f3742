/*
 * Maps each feed source to a primary URL, a backup URL and a short tag string. Three independent
 * switches over the FeedSource enum do the lookup. The class holds no state, and the private
 * constructor leaves INSTANCE as its only instance.
 */
package unnamed;

/**
 * Object containing feed urls, backup urls and source tags for each feed source
 */
public final class FeedUrls {
    /**
     * Static lookups from FeedSource to a primary url, a backup url and a tag. Each of the three
     * switches must list every enum constant. A constant with no case makes that method throw
     * AppException.
     */
    public static final FeedUrls INSTANCE = new FeedUrls();
    /**
     * The switches select by constant, not by position, so reordering these constants changes no
     * lookup result.
     */
    public enum FeedSource {
        DRUDGE,
        LIBERTY,
        FOX,
        BREITBART,
        GATEWAYPUNDIT,
        OANN,
        DAILYWIRE,
        NEWSLIST,
        ARCHIVE,
    }

    private FeedUrls() {
    }

    /**
     * Five sources share one endpoint and differ only in the feed-id query parameter, while the
     * other sources each use their own path.
     */
    public static String getFeedUrl(FeedSource source) {
        switch(source) {
            case DRUDGE:
                return "https://newsfeed.example/today/direct";
            case LIBERTY:
                return "https://newsfeed.example/today/liberty";
            case FOX:
                return "https://newsfeed.example/feed?feed-id=1";
            case BREITBART:
                return "https://newsfeed.example/feed?feed-id=2";
            case GATEWAYPUNDIT:
                return "https://newsfeed.example/feed?feed-id=5";
            case OANN:
                return "https://newsfeed.example/feed?feed-id=3";
            case DAILYWIRE:
                return "https://newsfeed.example/feed?feed-id=6";
            case NEWSLIST:
                return "https://newsfeed.example/link";
            case ARCHIVE:
                return "https://newsfeed.example/archive";
        }
        // This line is reached only for a constant with no case. A null source throws
        // NullPointerException at the switch before this point.
        throw new AppException();
    }

    /**
     * Most backup addresses come from one mirror host, but DAILYWIRE and ARCHIVE use a different
     * backup host whose paths match their primary URLs.
     */
    public static String getBackupUrl(FeedSource source) {
        switch(source) {
            case DRUDGE:
                return "https://backup.newsmirror.example/today/direct";
            case LIBERTY:
                return "https://backup.newsmirror.example/today/liberty";
            case FOX:
                return "https://backup.newsmirror.example/fox";
            case BREITBART:
                return "https://backup.newsmirror.example/breitbart";
            case GATEWAYPUNDIT:
                return "https://backup.newsmirror.example/gateway";
            case OANN:
                return "https://backup.newsmirror.example/oann";
            case DAILYWIRE:
                return "https://backup.newsfeed.example/feed?feed-id=6";
            case NEWSLIST:
                return "https://backup.newsmirror.example/link";
            case ARCHIVE:
                return "https://backup.newsfeed.example/archive";
        }
        throw new AppException();
    }


    /**
     * Each tag is distinct and begins with an underscore. FOX has the only three-character tag,
     * and every other tag has two characters.
     */
    public static String getSourceTag(FeedSource source) {
        switch(source) {
            case DRUDGE:
                return "_d";
            case LIBERTY:
                return "_l";
            case FOX:
                return "_fo";
            case BREITBART:
                return "_b";
            case GATEWAYPUNDIT:
                return "_g";
            case OANN:
                return "_o";
            case DAILYWIRE:
                return "_w";
            case NEWSLIST:
                return "_n";
            case ARCHIVE:
                return "_a";
        }
        // Like the other two lookups, this throws only for an enum constant that has no case
        // above.
        throw new AppException();
    }
}
