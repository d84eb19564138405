/*
 * A test builds the driver once and chains bindable() and servingPodcastHost(), then ends it with
 * destroyAll. Services are created on their first get and kept by class name, so the binder a page
 * connects to and the instance that later receives started intents are one object. runUntil
 * delivers queued startService intents, destroys services that stopped themselves and idles the
 * main looper until its condition holds. The static helpers reach a page from the home screen and
 * tap episode rows the way a user would.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import podcasthost.PodcastHost;

/**
 * Runs the services that the code starts, as Android would: each started intent reaches its
 * service's onStartCommand, one instance a class, and a service that stops itself is destroyed.
 * Also records local broadcasts.
 */
final class ServiceDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Creation order is kept, so destroyAll destroys the services in the order they were made.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Every local broadcast the receiver heard, in arrival order.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The latest start id each service was given, compared with the id a stopSelf(id) names.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, so ids keep rising across them, starting at 1.
     */
    private int startId;
    HttpServer host;

    ServiceDriver(String... actions) {
        // A new app each test: the receivers of an earlier test's screens must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With no actions, as StartApp passes, the receiver is indexed under no action and records
        // nothing.
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    <T extends Service> T get(Class<T> type) {
        // Created at most once per class name; later calls return the same instance.
        return type.cast(services.computeIfAbsent(type.getName(), name -> {
            ServiceController<T> controller = Robolectric.buildService(type).create();
            // -1 stands for a stop that named no id, which runUntil treats as an unconditional
            // stopSelf().
            ReflectionHelpers.setField(shadowOf(controller.get()), "stopSelfId", -1);
            return controller;
        }).get());
    }

    /**
     * A device on Wi-Fi with storage, whose media player (simulated by Robolectric) takes every
     * track as 2 s long, and the podcast host stand-in serving on this machine until destroyAll.
     */
    ServiceDriver servingPodcastHost() throws IOException {
        // Every data source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The folder path is relative, so the tests must run with the repository root as their
        // working directory.
        host = PodcastHost.start(PodcastHost.PORT, new File("stubs/podcasthost/files"));
        return this;
    }

    /** As a new user: the home screen, then a tap on the page's title. */
    static <T extends Activity> ActivityController<T> openPage(Class<T> page) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicks the row at the position AppActivities.getActivityId returns for the page's class
        // name, then builds the page from the intent the click started.
        shadowOf((ListView) home.findViewById(R.id.pages)).performItemClick(AppActivities.getActivityId(home, page.getName()));
        return Robolectric.buildActivity(page, shadowOf(home).getNextStartedActivity()).setup().visible();
    }

    /** Taps a page's episode row and returns the intent it starts. */
    static Intent tapEpisode(Activity page, int position) {
        RecyclerView episodes = page.findViewById(R.id.recycler);
        // Unspecified measure specs and a 1080 x 1920 layout create the row views; without a
        // layout, findViewHolderForAdapterPosition returns null and the click throws.
        episodes.measure(0, 0);
        episodes.layout(0, 0, 1080, 1920);
        episodes.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Opens the screen a tap on a page's episode row starts, as Android would, once its controls
     * are in.
     */
    <T extends Activity> T openEpisode(Activity page, int position, Class<T> screen) {
        T episode = Robolectric.buildActivity(screen, tapEpisode(page, position)).setup().visible().get();
        // The seek bar may not exist right after setup, so this waits until it appears.
        runUntil(() -> episode.findViewById(R.id.seekbar) != null);
        return episode;
    }

    static String text(Activity activity, int id) {
        // Throws if the id is missing or its view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the pages bind AudioService and AudioCacheService, started with their START actions. */
    ServiceDriver bindable() {
        bindable(AudioService.class, "com.mivorio.dev711371.app852507.audio.action.START");
        bindable(AudioCacheService.class, "com.mivorio.dev711371.app852507.AudioCache.action.START");
        return this;
    }

    private void bindable(Class<? extends Service> type, String action) {
        // Gets the service, creating it if needed, and registers its binder so that a bindService
        // with an equal intent connects to this instance.
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), get(type).onBind(intent));
    }

    /**
     * Linear search returning the first intent with the action, or null when none has arrived.
     */
    Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    void runUntil(BooleanSupplier condition) {
        // Wall-clock limit of 20 s, checked once before each round, so a condition that never
        // holds fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent intent;
            // Drains every queued start intent, creating its service if needed and handing it the
            // next id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                    lastStartIds.put(service, ++startId);
                    service.onStartCommand(intent, 0, startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // stopSelf() stops a service, stopSelf(id) only when id is its latest start.
            services.values().removeIf(controller -> {
                ShadowService shadow = shadowOf(controller.get());
                if (!shadow.isStoppedBySelf()) {
                    return false;
                }
                // For example, a service started with ids 3 and then 5 that calls stopSelf(3)
                // survives: 3 differs from 5, so both flags are reset below and it keeps running.
                if (shadow.getStopSelfId() == -1 || shadow.getStopSelfId() == lastStartIds.get(controller.get())) {
                    controller.destroy();
                    return true;
                }
                // Clearing the flags keeps an outdated stopSelf(id) from ending the service in a
                // later round.
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", -1);
                return false;
            });
            // Runs work posted to the main thread, such as callbacks from the services.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads, such as downloads and the HTTP host, time to progress
                // between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared so that a later get builds new services.
        services.clear();
        // host is null when servingPodcastHost was never called; stop(0) does not wait for
        // exchanges in progress.
        if (host != null) {
            host.stop(0);
        }
    }
}
