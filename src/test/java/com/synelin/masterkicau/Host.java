/*
 * Lets the screen tests run the app's services the way the system would. The constructor clears
 * the shared LocalBroadcastManager, fixes every MediaPlayer's duration, runs AsyncTasks inline and
 * registers binders for the intents the app binds with. service keeps one controller per class
 * name, so binds, started commands and test checks all reach the same instance. run alternates
 * idling the main looper with delivering the next recorded start, and each test calls it after
 * every action that may start a service.
 */
package com.synelin.masterkicau;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part for the screen tests. Robolectric records the services that the app starts and binds
 * without running them: this creates each service once, hands its binder to the app's bindService calls,
 * and delivers every started intent, as the system would.
 */
final class Host
{
    /**
     * Every track reports 30000 ms, so a streamed track is still playing after a test moves the
     * clock on by a few seconds.
     */
    static final int DURATION = 30000;

    /**
     * Keyed by class name; each service is created at most once per Host.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Incremented before each delivered start, so the first command gets id 1 and each later one a
     * new id.
     */
    private int startId;

    Host()
    {
        // A new process: the receivers of earlier tests' services stay in the static LocalBroadcastManager otherwise.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Reports external storage as mounted, so code that writes there finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        // AsyncTasks run at once on the calling thread; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Each intent is registered with the service's binder, so a bindService with a matching
        // intent is answered with the same instance that service returns.
        bind(AudioService.class, new Intent("com.synelin.masterkicau.audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class));
        bind(AudioService.class, new Intent("com.synelin.masterkicau.audio.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class));
        bind(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls)
    {
        // The lookup uses the class name, the same key run uses for services it starts.
        ServiceController<? extends Service> controller = this.services.get(cls.getName());
        if (controller == null) {
            // create() runs onCreate once; later calls reuse this controller and instance.
            controller = Robolectric.buildService(cls).create();
            this.services.put(cls.getName(), controller);
        }
        // The cast holds because the entry under this name was built from the same class.
        return (T)controller.get();
    }

    private void bind(Class<? extends Service> cls, Intent intent)
    {
        // onBind is called on the shared instance, so the binder the app gets talks to the service
        // the tests inspect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), cls), this.service(cls).onBind(intent));
    }

    /** Opens the screen at a position of the root screen's list, as a person does. */
    Activity open(int position) throws Exception
    {
        return this.start(this.chosen(position)).get();
    }

    /** The intent that a tap on a position of a new root screen's list starts. */
    Intent chosen(int position)
    {
        // Each call builds and sets up a new root screen, so no earlier tap is left in its record.
        return this.chosen(Robolectric.buildActivity(MainActivity.class).setup().get(), position);
    }

    Intent chosen(Activity launcher, int position)
    {
        final ListView list = (ListView)launcher.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        // Pops the intent the tap started; null if the tap started nothing.
        return shadowOf(launcher).getNextStartedActivity();
    }

    ActivityController<? extends Activity> start(Intent intent) throws Exception
    {
        // The screen class comes from the intent's component; setup takes it through create, start
        // and resume.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Running here lets the services the screen started during setup handle their intents
        // before the screen is returned.
        this.run();
        return controller;
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    void run() throws Exception
    {
        // At most 200 rounds, each delivering one start, so an app that keeps starting services
        // fails instead of looping forever.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // No start left after idling means the app is at rest.
            if (intent == null) {
                return;
            }
            // Robolectric records every bindService as a start too; a real system starts nothing for a bind.
            // (The cache's helper services are started with no action; only a bind of the cache service has none.)
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    || "com.synelin.masterkicau.audio.action.START".equals(intent.getAction())) {
                continue;
            }
            final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            final Service service = this.service(cls);
            // Delivered through the shared controller with flags 0, so onStartCommand reaches the
            // instance the tests read.
            this.services.get(cls.getName()).withIntent(intent).startCommand(0, ++this.startId);
            if (service instanceof IntentService) {
                // IntentService handles intents on its own looper, held in the private
                // mServiceLooper field; Robolectric does not run it unasked, so idling it runs
                // onHandleIntent now.
                final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper)looper.get(service)).idle();
            }
        }
        // Reached only when all 200 rounds delivered a start.
        throw new AssertionError("the app keeps starting services");
    }
}
