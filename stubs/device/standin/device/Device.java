/*
 * Device stand-in for the start command and the tests: it does the host's part and no more.
 * Overlay permission is granted, the media player can play any stream, the device's network sends
 * the YouTube Data API host to the local YouTube stand-in, and the activities and services the app
 * starts are created and run the way Android would run them (IntentServices on their own thread,
 * bound services handing out their binder, components that finish or stop themselves destroyed).
 */
package standin.device;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandIns;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    public static final String YOUTUBE_API_HOST = "www.googleapis.com";
    private static final int TRACK_MS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<Service> created = new HashSet<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /** Boots the device: the servers it talks to, its settings and its network. */
    public Device() {
        StandIns.startAll();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // a stream has a scheme; anything else is a path to a file this device lacks
                String uri = ReflectionHelpers.getField(source, "dataSource");
                // Any stream then lasts 60 seconds and always loads, unlike a real player.
                return uri.contains("://") ? new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0) : null;
            }
        });
        routeYoutubeApi();
        // Android preloads the framework's drawables in every app process; AppCompat's own resources
        // would otherwise look the ProgressDialog spinner's class up outside this host's class loader
        Resources res = app.getResources();
        res.getDrawable(res.getIdentifier("progress_medium_material", "drawable", "android"), null);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES);
            for (ServiceInfo service : info.services) {
                prepareService(service.name);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The URL stream handler factory can be set once per JVM; a second device keeps the first. */
    private static void routeYoutubeApi() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Every other https host fails as unknown, unlike a real network; other
                    // schemes keep the JVM's handlers.
                    if (!YOUTUBE_API_HOST.equals(url.getHost())) {
                        throw new UnknownHostException(url.getHost());
                    }
                    return new URL("http", "127.0.0.1", StandIns.YOUTUBE_PORT, url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier device in this JVM
        }
    }

    /** A service instance exists before it is started, so that binding to it hands out its binder. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> prepareService(String className) throws ClassNotFoundException {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
        ServiceController<? extends Service> controller = Robolectric.buildService(type);
        ComponentName component = new ComponentName(app, type);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                component, controller.get().onBind(new Intent()));
        services.put(className, controller);
        return controller;
    }

    /** Launches an activity as the launcher or the share sheet would. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The activity on top, the one the user sees. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the device until the condition holds; fails after the timeout. */
    public void runUntil(long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("device: condition not reached in " + timeoutMs + " ms");
                }
                step();
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the device for a while, whatever happens. */
    public void run(long ms) {
        final long end = System.currentTimeMillis() + ms;
        runUntil(ms + 1000, () -> System.currentTimeMillis() > end);
    }

    /** One turn: the main thread's queue, then what the app started or stopped meanwhile. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            startService(intent);
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            startActivity(intent);
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (stoppedBySelf(controller.get()) && created.remove(controller.get())) {
                controller.destroy();
                prepareService(controller.get().getClass().getName());
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
    }

    /** As Android does, stopSelf(startId) stops the service only once no later start has come. */
    private boolean stoppedBySelf(Service service) {
        int stopId = shadowOf(service).getStopSelfId();
        return shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(service));
    }

    private void startService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            return;
        }
        if (created.add(controller.get())) {
            controller.create();
        }
        // One counter across all services, where Android numbers each service's starts separately.
        lastStartIds.put(controller.get(), ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        // Android would also resolve implicit intents to this app's own activities; here they are
        // dropped.
        if (intent.getComponent() == null) {
            return; // no other app is installed on this device
        }
        launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }
}
