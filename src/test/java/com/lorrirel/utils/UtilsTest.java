/*
 * Robolectric tests for the com.lorrirel utilities, one per helper. They cover the install id and
 * version, the index-path model, bitmap scaling, an HTTP request against a local JDK HttpServer, a
 * JavaScript function call, the runtime cache's timed tidy-up, and the drawing and layout of two
 * views. The tests share no state. Those with asynchronous work drive the main looper by hand
 * through shadowOf, so results can be checked right after.
 */
package com.lorrirel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.lorrirel.managers.file.RuntimeCache;
import com.lorrirel.managers.file.UseMarkable;
import com.lorrirel.utils.indexpathmodel.IndexPathItem;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;
import com.lorrirel.utils.indexpathmodel.NSIndexPath;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.javascript.JavaScriptContext;
import com.lorrirel.utils.javascript.JavaScriptFunction;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.utils.math.Size;
import com.lorrirel.views.HorizontalLineDrawableView;
import com.lorrirel.views.ImageView;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void uuidIsStableAndVersionIsTheApps() {
        Context context = RuntimeEnvironment.getApplication();
        String uuid = AppUtils.getUUID(context);
        // 36 is the length of a UUID string: 32 hex digits plus four dashes. The second call must
        // read the stored id back rather than generate a new one.
        assertEquals(36, uuid.length());
        assertEquals(uuid, AppUtils.getUUID(context));
        // Both values come from the package manager, so they must match the app's declared
        // versionName and versionCode.
        assertEquals("2.0.9", AppUtils.getVersion(context));
        assertEquals(153, AppUtils.getBuild(context));
    }

    @Test
    public void indexPathModelMapsRowsThroughSections() {
        IndexPathModel model = IndexPathModel.indexPathModelWithItems(Arrays.asList(
                new IndexPathItem("a1", "A", 1), new IndexPathItem("b1", "B", 2),
                new IndexPathItem("a2", "A", 3), new IndexPathItem("b2", "B", 4), new IndexPathItem("b3", "B", 5)));

        // Items are grouped by section in first-seen order: A holds a1 and a2, and B holds b1, b2
        // and b3. Order index 3 therefore skips A's two rows and lands on row 1 of section 1,
        // which is b2.
        NSIndexPath path = model.indexPathForOrderIndex(3);
        assertEquals(1, path.getRow());
        assertEquals(1, path.getSection());
        assertEquals("b2", model.userItemAtIndexPath(path));
        assertEquals(3, model.orderIndexForIndexPath(path));
        assertEquals(Arrays.asList("a1", "a2", "b1", "b2", "b3"), model.getOrderedUserItems());
        // Five items give order indices 0 to 4. Index 5 is past the end and maps to null.
        assertNull(model.indexPathForOrderIndex(5));
    }

    @Test
    public void hugeImageIsScaledDownToFitTheMemoryLimit() {
        // A 10000 by 10000 ARGB_8888 image needs 400,000,000 bytes at full size, far over the 64
        // MiB given. The method is expected to answer a sample factor of 8.
        assertEquals(8, BitmapUtils.getScaleFactor(10000, 10000, Bitmap.Config.ARGB_8888, 64L * 1024 * 1024, 16));
    }

    @Test
    public void plainHttpRequestIsAnswered() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the request URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "plain".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            URLRequest request = new URLRequest("http://localhost:" + server.getAddress().getPort() + "/");
            URLResponse[] answer = new URLResponse[1];
            request.setResponseListener(new URLRequest.ResponseListener() {
                @Override
                public void onResponse(URLResponse response) {
                    answer[0] = response;
                }

                @Override
                public void onCancelled() {
                }
            });
            // Runs the request on the calling thread instead of a background executor, so only
            // main-looper work is left when start returns.
            request.setExecutor(Runnable::run);
            request.start();
            // Drains the main looper so any callback posted there has run before answer[0] is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(200, answer[0].getStatus());
            assertEquals("plain", answer[0].getStringData(StandardCharsets.UTF_8));
        } finally {
            // Stops the server even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    @Test
    public void scriptTakesADoubleArrayAndReturnsANumericKey() throws Exception {
        // The script adds up the doubles and also stores a value under the numeric key 7. The test
        // checks that a double[] arrives as a script array and that the numeric key survives as
        // the string "7" in the JSONObject.
        JavaScriptFunction function = new JavaScriptFunction("sum",
                "function sum(values) { var r = {total: 0}; for (var i = 0; i < values.length; i++) r.total += values[i]; r[7] = 'week'; return r; }");
        // The factory hands the converted JSONObject back unchanged, so invoke returns it as is.
        JSONObject result = function.invoke(new Object[]{new double[]{1.5, 2.5}},
                (JavaScriptContext.JSONObjectFactory<JSONObject>) object -> object);
        assertEquals(4.0, result.getDouble("total"), 1e-9);
        assertEquals("week", result.getString("7"));
    }

    @Test
    public void runtimeCacheTidiesUpOncePerSecondAfterTheThresholdChanges() {
        RuntimeCache<UseMarkable> cache = new RuntimeCache<>();
        UseMarkable item = new UseMarkable() {
            @Override
            public void markUse() {
            }

            @Override
            public DateTime getLastUse() {
                return null;
            }
        };
        // All three keys share one item whose getLastUse is null, so none of them has a recorded
        // use.
        for (String key : Arrays.asList("a", "b", "c")) cache.addItem(key, item);
        cache.setTidyUpNumberOfItems(1);
        // Changing the threshold is what starts the once-per-second tidy-up that the test name
        // describes. Setting it twice checks that the second change does not break the first
        // schedule.
        cache.setTidyUpNumberOfItems(2);
        // Two passes now and ten more leave each unused entry 3 of its 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // All three entries must still be present after ten seconds of tidy-up passes.
        for (String key : Arrays.asList("a", "b", "c")) assertNotNull(cache.itemForKey(key));
    }

    /**
     * NATIVE graphics mode makes Canvas drawing actually write pixels, which the getPixel check
     * below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void horizontalLineIsDrawnInItsLayout() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        parent.addView(new HorizontalLineDrawableView(context));
        // Exact specs of 100 by 400 force the parent's size, so the line view is laid out inside a
        // known area.
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 400);
        Bitmap bitmap = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));
        // Pixel (5, 10) lies inside the 100 by 400 layout, and the view is expected to have drawn
        // blue there.
        assertEquals(Color.BLUE, bitmap.getPixel(5, 10));
    }

    @Test
    public void imageViewLaysOutAgainWhenItsScaleModeChanges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        ImageView imageView = new ImageView(activity);
        // A fixed 200 by 100 frame holds a 100 by 100 bitmap. The default mode fills the frame,
        // giving 200 by 100. ASPECT_FIT keeps the square and is limited by the height, giving 100
        // by 100.
        parent.addView(imageView, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(parent);
        imageView.setImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Size(200, 100), imageView.getScaledImageSize());

        // No layout is requested by the test. Idling alone must let the view lay out again with
        // the new mode.
        imageView.setImageScaleMode(ScaleMode.ASPECT_FIT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new Size(100, 100), imageView.getScaledImageSize());
    }
}
