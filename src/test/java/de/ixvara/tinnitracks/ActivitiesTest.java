/*
 * Smoke test that builds every activity in the manifest with a signed-in user on the local
 * backend, runs it to resumed, lets the looper settle, and checks that its content view was
 * filled.
 */
package de.ixvara.tinnitracks;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void everyManifestActivityIsCreatedAndResumedWithItsLayout() throws Exception {
        BackendServer.ensureStarted();
        AppHost.signUp("smoke@example.com", "secret-pass");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against the package manager returning a short or empty list, which would make the
        // loop prove nothing.
        assertTrue(activities.length >= 17);
        for (ActivityInfo info : activities) {
            // setup() drives create, start, postCreate, resume and visible. settle then runs the
            // looper and follows any activity this one starts.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup().get();
            new AppHost().settle();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The activity's class name is the message, so a failure names the screen without a
            // layout.
            assertTrue(info.name, content.getChildCount() > 0);
        }
    }
}
