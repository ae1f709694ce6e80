package lex.trancemusic.biz;

/** hears the status changes of the items of a cache */
public interface CacheListener {

    void onStatusChange(String url, CacheStatus status);
}
