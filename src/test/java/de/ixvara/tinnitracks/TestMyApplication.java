package de.ixvara.tinnitracks;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of MyApplication (by its Test-prefix rule) for each test.
 * A device creates the application once a process, but the tests share one JVM, so the default
 * EventBus that MyApplication.onCreate installs is dropped first.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        try {
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
