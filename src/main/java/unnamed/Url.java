package unnamed;

public final class Url {
    /**
     * @note url's are immutable
     */
    public final String url;

    /**
     * The string is stored as given, with no check, so null and malformed values are kept.
     */
    public Url(String url) {
        this.url = url;
    }
}
