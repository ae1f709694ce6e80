package lex.trancemusic.biz;

import android.os.Binder;

/** hands a bound client the service itself */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(final AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
