/*
 * Stands in for the device in Robolectric tests. launch binds the player and cache services, then
 * starts the manifest's launcher activity. drain runs the main looper and hands each queued
 * started-service intent to one cached controller per service class, skipping intents recorded as
 * binds. listen registers a local receiver that appends to received, and await repeats drain and
 * scans received for up to ten seconds. serve and url run a loopback HTTP server that answers
 * every path with one fixed body.
 */
package com.lannotra.suara.anjing.mp3.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the device's part in tests: hands every started intent to one real instance of its
 * service, and records local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers from listen and read by await, which removes what it returns; a
     * copy-on-write list lets await remove an entry while iterating over a snapshot.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * One controller per service class, created once, so every start and bind for that class
     * reaches the same instance and its state.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Intents handed to bind; isBound uses them to keep drain from starting services that were
     * only bound.
     */
    private final List<Intent> bound = new CopyOnWriteArrayList<>();
    /**
     * Incremented before each delivered start, so the first start gets id 1 and later starts get
     * distinct ids.
     */
    private int startId;

    Host() {
        // Static state outlives a test in Robolectric's sandbox: drop receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Builds and creates the service on first request only; later calls return the stored
     * controller without calling onCreate again.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> controller(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return controller;
    }

    <T extends Service> T service(Class<T> type) {
        return controller(type).get();
    }

    /**
     * Serves bindService calls for intent with the real service's binder.
     */
    <T extends Service> T bind(Class<T> type, Intent intent) {
        T service = service(type);
        bound.add(intent);
        // onBind is called on the cached instance, so a client binding with this intent holds a
        // binder from the same object that started intents reach.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /**
     * Starts the manifest's launcher activity with the player and cache services it binds.
     */
    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> launch(Bundle savedState) throws Exception {
        // Bindings are registered before the activity is built, so the bind calls it makes while
        // it is created and started already find them.
        bind(AudioService.class, new Intent("com.lannotra.suara.anjing.mp3.offline.audio.action.START", null, app, AudioService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // The activity class comes from the manifest's launch intent and is loaded by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<A> type = (Class<A>) Class.forName(launch.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(type, launch);
        controller.create(savedState).start();
        // Restoring between start and postCreate follows the platform order; with a null bundle
        // this step is skipped.
        if (savedState != null) controller.restoreInstanceState(savedState);
        controller.postCreate(savedState).resume().visible();
        // Runs services started during launch before the controller is returned.
        drain();
        return controller;
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // broadcasts carrying the default category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    void drain() throws Exception {
        // Idling first runs posted work that may itself call startService, before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so the loop also picks up services
        // started by the ones it delivers and ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (isBound(intent)) continue; // Robolectric lists binds among the started services
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            controller(type).withIntent(intent).startCommand(0, ++startId);
            // Lets main-thread work posted by the service, such as its broadcasts, run before the
            // next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * filterEquals compares action, data, type, class and categories but ignores extras, so a bind
     * intent with different extras still counts as bound.
     */
    private boolean isBound(Intent intent) {
        for (Intent b : bound) {
            if (b.filterEquals(intent)) return true;
        }
        return false;
    }

    /**
     * Runs started services until a broadcast with action arrives, and returns it.
     */
    Intent await(String action) throws Exception {
        // Each pass drains first, because work finishing on service threads can queue new starts
        // or broadcasts between passes.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            drain();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing the match lets a second await for the same action return the next
                    // broadcast, as with the two PLAYLIST_NOT_LOADED waits in PlaylistManagerTest.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        // Lists the broadcasts that did arrive, to show what came instead.
        throw new AssertionError("no broadcast " + action + ", got " + received);
    }

    static HttpServer serve(String type, byte[] body) throws Exception {
        // Port 0 makes the OS pick a free port; url reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is sent in advance, so the body is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
