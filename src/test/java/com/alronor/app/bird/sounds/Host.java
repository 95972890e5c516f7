/*
 * Drives AudioCacheService under Robolectric for the tests and for HostRun. The constructor makes
 * AsyncTasks run inline, registers one local receiver that records, and may print, every broadcast
 * listed in BROADCASTS, then start() clears the service's static cacheMaps and creates, starts and
 * binds the service. step() and send() queue work through startService, and settle() alternates
 * idling the main Looper with running the next queued service until neither has work left, so a
 * step returns only after its broadcasts are recorded. actions() and last() read the recorded
 * broadcasts in arrival order.
 */
package com.alronor.app.bird.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves to the test: it starts and binds AudioCacheService, runs
 * each step, then every service that was started, as Android would (an IntentService through
 * onHandleIntent), letting the main Looper deliver until nothing is left. It records each local
 * broadcast, and prints it when asked.
 */
class Host {

    /**
     * Extras are named by appending to this prefix, for example EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.alronor.app.bird.sounds.extra.";

    /**
     * The constructor puts the package name in front of each entry to form the full action, so a
     * broadcast whose action is not listed here is never recorded.
     */
    static final String[] BROADCASTS = {
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR",
            "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
            "FileDownloader.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED",
            "AudioCacheSaver.broadcast.CANCELLED", "AudioCacheSaver.broadcast.ERROR",
            "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR",
            "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED",
            "AudioCacheUpdater.broadcast.ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the main Looper delivers; actions() and last() read it.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Simple class name of each started service that runNextService ran, in order, for example
     * "AudioCacheService".
     */
    final List<String> ran = new ArrayList<String>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Never reset, so every startCommand gets a new, increasing id, even across RESTART.
     */
    private int startId;

    Host(boolean print) throws Exception {
        // AsyncTask background work then runs at once on the calling thread, so settle() never
        // waits on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction("com.alronor.app.bird.sounds." + action);
        }
        // IntentFilter.match fails if the intent carries a category the filter lacks, so this lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before start() so that broadcasts sent while the service is created are
        // recorded too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
        start();
    }

    /**
     * As a new process does: the static registry starts empty, and the service is created, started
     * with START and bound.
     */
    private void start() throws Exception {
        Field registry = AudioCacheService.class.getDeclaredField("cacheMaps");
        registry.setAccessible(true);
        // Reflection on a private static field; if the field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        registry.set(null, null);
        Intent intent = action("START");
        // startId is incremented first, so the first start gets id 1.
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(intent);
        service = binder.getService();
        settle();
    }

    Intent action(String name) {
        return new Intent("com.alronor.app.bird.sounds.AudioCache.action." + name).setClass(app, AudioCacheService.class);
    }

    /**
     * OPEN:name, DOWNLOAD:url, DELETE:url, SAVE_CACHE[:name], LOAD_CACHE[:name], MERGE:name, and
     * RESTART, which stops the service and starts it in a new process.
     */
    void step(String verb, String argument) throws Exception {
        switch (verb) {
            case "OPEN":
                // Calls the bound service directly, so no started service is queued for this step.
                service.setCurrentFile(argument, false);
                break;
            case "DOWNLOAD":
            case "DELETE":
                // From HostRun, a step with no colon passes a null argument, which goes in as a
                // null extra.
                app.startService(action(verb).putExtra(EXTRA + "FROM_URI", argument));
                break;
            case "SAVE_CACHE":
            case "LOAD_CACHE":
                app.startService(action(verb).putExtra(EXTRA + "FILENAME", argument));
                break;
            case "MERGE":
                // Starts AudioCacheLoader itself, not AudioCacheService.
                app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", argument)
                        .putExtra(EXTRA + "MERGE_AND_DELETE", true));
                break;
            case "RESTART":
                controller.destroy();
                // Settled before start() so that broadcasts from the destroyed instance are
                // delivered before the registry is cleared.
                settle();
                start();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
        settle();
    }

    void send(Intent intent) throws Exception {
        app.startService(intent);
        settle();
    }

    void settle() throws Exception {
        // Idling delivers posted messages, and a started service may post more or start another,
        // so the loop repeats until a pass finds no started service; for example, DOWNLOAD runs
        // AudioCacheService, which may queue a worker for the next pass.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (runNextService());
    }

    boolean runNextService() throws Exception {
        // Taken off the queue of started services, so each intent runs once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        ran.add(name.substring(name.lastIndexOf('.') + 1));
        if (name.equals(AudioCacheService.class.getName())) {
            // Reuses the existing controller, so the command reaches the same instance that
            // start() bound.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        else {
            // Any other service is built fresh, handed its intent through onHandleIntent, then
            // destroyed; getDeclaredMethod finds the method only where the class itself declares
            // it, and an exception thrown inside arrives wrapped in InvocationTargetException.
            ServiceController<?> worker = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
            Method handle = worker.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker.get(), intent);
            worker.destroy();
        }
        return true;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // For example, "com.alronor.app.bird.sounds.AudioCache.broadcast.SAVED" becomes
            // "AudioCache.broadcast.SAVED".
            actions.add(intent.getAction().replace("com.alronor.app.bird.sounds.", ""));
        }
        return actions;
    }

    /**
     * Takes the action without the package prefix and returns the latest matching broadcast, or
     * null if none was recorded.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.alronor.app.bird.sounds." + action)) {
                found = intent;
            }
        }
        return found;
    }
}
