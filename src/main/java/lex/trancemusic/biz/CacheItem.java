package lex.trancemusic.biz;

/** one cached track */
public class CacheItem {

    public final String url;
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public int progress;
    public int index;

    public CacheItem(String url) {
        this.url = url;
    }

    /** the item answered for an unknown URL */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
