package lex.trancemusic.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric as the host that Android is on a device. It sends AudioCacheService the
 * intents named by the system property intents, `;`-separated ACTION=value, and prints every
 * AudioCache broadcast. The tests start services through it too.
 * Run: mvn -q test -Dtest=AudioCacheHost -Dintents='START;DOWNLOAD=http://127.0.0.1:8000/a.mp3;SAVE_CACHE=mine.dat'
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {

    static final String BROADCAST = "lex.trancemusic.biz.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();

    /** the one instance of each service class, created on first use */
    private final HashMap<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    private int startId;

    /** AsyncTask work that has not finished yet */
    private final AtomicInteger running = new AtomicInteger();

    /** AudioCacheService, created on a connected network */
    AudioCacheService create() {
        // every AsyncTask runs on Android's thread pool, counted so that settle knows when all are done
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return (AudioCacheService) service(AudioCacheService.class);
    }

    private Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** startService of an AudioCacheService action, then all that follows from it */
    void send(String action, String extra, String value) {
        Intent intent = new Intent("lex.trancemusic.biz.AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra("lex.trancemusic.biz.extra." + extra, value);
        }
        app.startService(intent);
        settle();
    }

    /** run until started services, background work and broadcasts are all done */
    void settle() {
        runUntil(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** deliver started services and broadcasts until done answers true */
    void runUntil(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                try {
                    service(Class.forName(started.getComponent().getClassName())).onStartCommand(started, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("the work did not finish");
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** the AudioCache broadcasts sent so far, in order */
    List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().startsWith(BROADCAST)).toList();
    }

    @Test
    public void start() {
        final AudioCacheService service = create();
        int printed = 0;
        for (String command : System.getProperty("intents", "START").split(";")) {
            final String[] parts = command.trim().split("=", 2);
            final boolean url = parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE");
            send(parts[0], parts.length > 1 ? (url ? "FROM_URI" : "FILENAME") : null, parts.length > 1 ? parts[1] : null);
            printed = print(printed);
        }
        service.onDestroy();
        settle();
        print(printed);
        System.out.println("onDestroy");
    }

    private int print(int from) {
        final List<Intent> sent = broadcasts();
        for (Intent intent : sent.subList(from, sent.size())) {
            final StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
            final Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        return sent.size();
    }
}
