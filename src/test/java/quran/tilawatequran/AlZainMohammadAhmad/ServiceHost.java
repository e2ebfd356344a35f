/*
 * Creates one AudioService and one AudioCacheService a single time and registers their binders for
 * the screens' bind actions. Afterwards it routes each started intent that Robolectric recorded
 * either to those two instances or to a freshly built IntentService. Tests create one host per
 * test, call runStartedServices after any action that starts services, and call destroy at the
 * end.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out: it only records the services a screen starts or
 * binds. As Android would, one AudioService and one AudioCacheService answer the screens' binds
 * and take the intents started at them, directly or through a PendingIntent, and each
 * IntentService started handles its intent, in the order they were started.
 */
class ServiceHost {
    /**
     * Both services live as long as the host, and every start or bind aimed at their classes
     * reaches these same instances.
     */
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Application application = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();

    ServiceHost() {
        audioService = audioController.get();
        cacheService = cacheController.get();
        bind(audioService, "quran.tilawatequran.AlZainMohammadAhmad.audio.action.START",
                "quran.tilawatequran.AlZainMohammadAhmad.audio.action.PLAY");
        bind(cacheService, "quran.tilawatequran.AlZainMohammadAhmad.AudioCache.action.START");
    }

    /**
     * The screens bind with these actions.
     */
    private void bind(Service service, String... actions) {
        ComponentName component = new ComponentName(application, service.getClass());
        // A single binder is obtained once and reused for every action.
        IBinder binder = service.onBind(null);
        for (String action : actions) {
            // Pairs an intent with this action and component to the binder, so a bind with an
            // equal intent is answered with it.
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(component), component, binder);
        }
    }

    /**
     * Ends both services, so that their broadcast receivers hear nothing after the test.
     */
    void destroy() {
        audioController.destroy();
        cacheController.destroy();
    }

    /**
     * Hands out the started intents until none is left, running the main looper after each, so
     * that the broadcasts they cause are delivered and the services those start run too.
     */
    void runStartedServices() throws Exception {
        ShadowApplication shadow = shadowOf(application);
        // Idling first runs broadcasts and posts that are already queued, so any services they
        // start are in the queue before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
            // Dispatch goes by the component class named in the intent; a started service of any
            // other kind is taken off the queue and ignored.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected in IntentService, so it is called through reflection
                // on the fresh instance, on the test thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the started services and the main looper until the condition holds, for ten seconds
     * at most, so that background tasks can finish; tells whether it held.
     */
    boolean runUntil(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each make up the ten seconds, not counting the time each
        // round itself takes.
        for (int i = 0; i < 500; i++) {
            runStartedServices();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
