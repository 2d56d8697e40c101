package com.obdeno.emanuel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: runs each service the app starts (one instance a class, as
 * Android keeps them), delivers the main thread's messages, records the app's local broadcasts,
 * and serves files over HTTP on 127.0.0.1.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private int startId;
    private HttpServer server;
    final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /** The slow path sends 2.5 MiB, then waits for this before it sends the rest. */
    final CountDownLatch slowRelease = new CountDownLatch(1);

    /** Records every local broadcast with one of these actions. */
    Host(String... actions) {
        // A new application each test: so a new LocalBroadcastManager, with no receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create()).get();
    }

    /** Starts the intent's service as Android would. */
    void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ShadowService shadow = Shadow.extract(service(serviceClass));
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            lastStartIds.put(serviceClass, ++startId);
            services.get(serviceClass).withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts every service the app asked for, runs the main thread's messages, and destroys each
     * service that stopped itself: with stopSelf(), or with stopSelf(id) of its last start.
     */
    void pump() {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            start(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        services.entrySet().removeIf(entry -> {
            ShadowService shadow = Shadow.extract(entry.getValue().get());
            boolean stopped = shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == -1 || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()));
            if (stopped) {
                entry.getValue().destroy();
            }
            return stopped;
        });
    }

    /** Pumps until a broadcast with the action comes, and takes it. */
    Intent await(String action) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Pumps until the condition holds. */
    void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("timed out");
    }

    /** Pumps for a while, until the app has nothing more to do. */
    void settle() {
        for (int i = 0; i < 20; i++) {
            pump();
            sleep();
        }
    }

    /** The actions of the broadcasts not taken yet, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Serves /NAME as the bytes of NAME with the given type, "/slow" slowly, and 404 for the rest.
     *
     * @return The server's base URL.
     */
    String serve(String type, Map<String, byte[]> files) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = path.equals("/slow") ? new byte[5 * 1024 * 1024] : files.get(path.substring(path.lastIndexOf('/') + 1));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int half = path.equals("/slow") ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    slowRelease.await();
                    out.write(body, half, body.length - half);
                }
            } catch (IOException | InterruptedException ignore) {
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        slowRelease.countDown();
        if (server != null) {
            server.stop(0);
        }
    }
}
