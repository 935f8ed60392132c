package com.lorrirel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrirel.utils.indexpathmodel.IndexPathItem;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;
import com.lorrirel.utils.indexpathmodel.NSIndexPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void uuidIsStableAndVersionIsTheApps() {
        Context context = RuntimeEnvironment.getApplication();
        String uuid = AppUtils.getUUID(context);
        assertEquals(36, uuid.length());
        assertEquals(uuid, AppUtils.getUUID(context));
        assertEquals("2.0.9", AppUtils.getVersion(context));
        assertEquals(153, AppUtils.getBuild(context));
    }

    @Test
    public void indexPathModelMapsRowsThroughSections() {
        IndexPathModel model = IndexPathModel.indexPathModelWithItems(Arrays.asList(
                new IndexPathItem("a1", "A", 1), new IndexPathItem("b1", "B", 2),
                new IndexPathItem("a2", "A", 3), new IndexPathItem("b2", "B", 4), new IndexPathItem("b3", "B", 5)));

        NSIndexPath path = model.indexPathForOrderIndex(3);
        assertEquals(1, path.getRow());
        assertEquals(1, path.getSection());
        assertEquals("b2", model.userItemAtIndexPath(path));
        assertEquals(3, model.orderIndexForIndexPath(path));
        assertEquals(Arrays.asList("a1", "a2", "b1", "b2", "b3"), model.getOrderedUserItems());
        assertNull(model.indexPathForOrderIndex(5));
    }

    @Test
    public void hugeImageIsScaledDownToFitTheMemoryLimit() {
        assertEquals(8, BitmapUtils.getScaleFactor(10000, 10000, Bitmap.Config.ARGB_8888, 64L * 1024 * 1024, 16));
    }
}
