package lex.trancemusic.biz;

/** state of a cache item */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
