package cloud.torviria.mahmudshahatanwer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: Robolectric records startService and bindService without carrying them out. This carries them
 * out as the system would: one instance per service class, created on first use; every recorded start goes to
 * it (an IntentService's intent to onHandleIntent, on the calling thread, as its worker would); binds to the
 * services named in {@link #bindable} reach the service's own binder.
 */
final class ServiceRunner {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    private int startId;

    /** Each test starts as a new process would: no statics left from an earlier test's app. */
    ServiceRunner() {
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMaps");
        clear(AudioService.class, "instance");
        Podcast25766_PlaylistManager.setCachedPlaylist(null);
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes binds with these actions to cls connect to the running instance's binder. */
    ServiceRunner bindable(Class<? extends Service> cls, String... actions) {
        Service service = get(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
        return this;
    }

    /** The running instance of cls, created the first time. */
    <T extends Service> T get(Class<T> cls) {
        return cls.cast(running.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get()));
    }

    /** Delivers every recorded start, and those they cause, idling the main looper between them. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the list screen as its launcher does, and runs what it starts. */
    ActivityController<Podcast25766> startList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Podcast25766.class);
        ActivityController<Podcast25766> list = Robolectric.buildActivity(Podcast25766.class, launch).setup();
        run();
        return list;
    }

    /** Taps the list's row, then opens the episode screen the list started. */
    ActivityController<Podcast25766_Episode> openEpisode(Podcast25766 list, int index) {
        row(list, index).performClick();
        ActivityController<Podcast25766_Episode> episode = Robolectric.buildActivity(Podcast25766_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        run();
        return episode;
    }

    /** The list's row at index, laid out as the screen shows it. */
    static View row(Podcast25766 list, int index) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler.getChildAt(index);
    }

    static String rowStatus(Podcast25766 list, int index) {
        return ((TextView) row(list, index).findViewById(R.id.row_status)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs starts and the main looper until done holds (work on other threads included), for at most 10 s. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        run();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }
}
