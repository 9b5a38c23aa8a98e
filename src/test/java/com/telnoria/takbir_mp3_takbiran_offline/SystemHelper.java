package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, for the tests and the start: runs the services that
 * the app starts, hands bound services' binders over and delivers what the main looper holds.
 */
public final class SystemHelper {

    /**
     * One controller per service class, so every service() call returns the same instance until
     * destroy().
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Types passed to bindable(); run() skips their action-less starts.
     */
    private final Set<Class<?>> bound = new HashSet<>();

    /** AsyncTasks do their work at once, so their results wait only for the main looper. */
    public SystemHelper() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The one instance of a (non-intent) service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            // Only onCreate runs here; onStartCommand waits for a started intent in run().
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Makes a later bindService of this type connect to its one instance. */
    public <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        bound.add(type);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), type), service.onBind(new Intent(app(), type)));
        return service;
    }

    /** Runs every started service and idles the main looper until nothing more is asked for. */
    @SuppressWarnings("unchecked")
    public void run() {
        // The 200-round cap ends a service that keeps restarting itself; run() then returns with
        // work possibly left.
        for (int round = 0; round < 200; round++) {
            idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                idle();
                // Idling again may let posted work start more services, so run() returns only once
                // the queue stays empty.
                if (shadowOf(app()).peekNextStartedService() == null) return;
                continue;
            }
            try {
                // Started intents must name their component; getComponent() is null otherwise.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (bound.contains(type) && intent.getAction() == null) {
                    // Robolectric records a bindService as a start too: a bind only creates the service
                    continue;
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Each intent gets a fresh IntentService that is created, handled and
                    // destroyed, never kept in running.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else {
                    service(type);
                    // The round number serves as the start id.
                    running.get(type).withIntent(intent).startCommand(0, round);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Destroys the running services as the system would; their local receivers would otherwise
     * outlive the test, as LocalBroadcastManager's instance is static.
     */
    public void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }

    /** Delivers posted work, waiting a little for work that background threads still owe it. */
    public void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // With the flag restored, the remaining sleeps throw at once, so the passes finish
                // without waiting.
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
