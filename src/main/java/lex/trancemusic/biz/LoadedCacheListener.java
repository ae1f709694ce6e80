package lex.trancemusic.biz;

/** the ServiceCacheListener of a map that AudioCacheLoader loaded */
public class LoadedCacheListener extends ServiceCacheListener {

    public LoadedCacheListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
