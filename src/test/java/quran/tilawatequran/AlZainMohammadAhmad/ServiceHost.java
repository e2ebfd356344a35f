package quran.tilawatequran.AlZainMohammadAhmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the app's services under Robolectric: bindService hands over the
 * binders of service instances made here, and every service the app starts, directly or through a
 * PendingIntent, gets the intent in onStartCommand. IntentServices then work on their own threads.
 */
class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        bind(AudioService.class, "quran.tilawatequran.AlZainMohammadAhmad.audio.action.START",
                "quran.tilawatequran.AlZainMohammadAhmad.audio.action.PLAY");
        bind(AudioCacheService.class, "quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.START");
    }

    /**
     * The screens bind with these actions.
     */
    private void bind(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs the main looper and the started services until the condition holds, for ten seconds
     * at most, and tells whether it held.
     */
    boolean runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
