package lex.trancemusic.biz;

/** broadcasts the status changes of the service's cache and hands them on to the service's listener */
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String url, CacheStatus status) {
        service.broadcastStatusChange(url, status);
        if (service.listener != null) {
            service.listener.onStatusChange(url, status);
        }
    }
}
