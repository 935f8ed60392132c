/*
 * Checks, under Robolectric, that system broadcasts reach the application's receivers and come out
 * as events on the EventUtils bus. Each test registers the shared Recorder with EventUtils, and
 * tearDown unregisters it. While registered, it collects every ConnectivityChangeEvent and
 * MediaPlayerHeadphonePlugEvent posted during the test. The tests then assert on the count and
 * contents of that list, together with the state the app or service reports.
 */
package de.ixvara.tinnitracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorrirel.receivers.ConnectivityStateReceiver;
import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Subscriber with two onEvent overloads, one per event type. Both append to a single list in
     * arrival order, so index 0 holds the first event posted after registration.
     */
    public static class Recorder {
        public final List<Object> events = new ArrayList<>();

        public void onEvent(ConnectivityStateReceiver.ConnectivityChangeEvent event) {
            events.add(event);
        }

        public void onEvent(BaseMediaPlayerEvents.MediaPlayerHeadphonePlugEvent event) {
            events.add(event);
        }
    }

    private final Recorder recorder = new Recorder();

    @After
    public void tearDown() {
        // Pairs with the register call inside each test. Without it, the recorder would stay
        // registered with EventUtils after the test has ended.
        EventUtils.unregister(recorder);
    }

    @Test
    public void connectivityChangeReachesTheApplicationsReceiver() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        EventUtils.register(recorder);
        // Registering before the network change makes the resulting ConnectivityChangeEvent the
        // only recorded event. The assertions rely on that: exactly one event, carrying the very
        // same NetworkInfo instance.
        NetworkInfo mobile = AppHost.network(ConnectivityManager.TYPE_MOBILE, true);

        assertEquals(1, recorder.events.size());
        assertSame(mobile, ((ConnectivityStateReceiver.ConnectivityChangeEvent) recorder.events.get(0)).networkInfo);
        assertEquals(ConnectivityStateReceiver.STATE.MOBILE, ConnectivityStateReceiver.getConnection(app));
        assertFalse(app.hasWIFI());
    }

    @Test
    public void headsetUnplugReachesThePlayerServiceAndLeavesItPaused() {
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        EventUtils.register(recorder);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        // Plugs in (state 1) and then unplugs (state 0), idling the main looper after each send so
        // each broadcast is delivered before the next. That yields two recorded plug events, and
        // the service must end up not playing.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, recorder.events.size());
        assertFalse(service.isPlaying());
    }
}
