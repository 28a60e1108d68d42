package com.blogspot.dordenix.krdtransit.cache;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SDCacheTest {

    @Test
    public void keepsATenByteFloorForTextBytesAndBitmaps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Cache cache = SDCache.getInstance(RuntimeEnvironment.getApplication());

        cache.putText("short", "1234567");
        assertFalse(cache.hasText("short"));
        cache.putText("long", "123456789");
        assertTrue(cache.hasText("long"));
        assertEquals("123456789", cache.getText("long"));

        cache.putBytes("b9", new byte[9]);
        assertFalse(cache.hasBytes("b9"));
        assertNull(cache.getBytes("b9"));
        cache.putBytes("b10", new byte[10]);
        assertArrayEquals(new byte[10], cache.getBytes("b10"));

        cache.putBitmap("p9", new byte[9]);
        assertFalse(cache.hasBitmap("p9"));
        assertNull(cache.getBitmap("p9"));
        cache.putBitmap("icon", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(cache.hasBitmap("icon"));
        assertNotNull(cache.getBitmap("icon"));
    }

    @Test
    public void storesNothingWhileStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Cache cache = SDCache.getInstance(RuntimeEnvironment.getApplication());
        cache.putText("unmounted", "some longer text");
        assertFalse(cache.hasText("unmounted"));
        assertNull(cache.getStreamToPutBytes("unmounted"));
    }
}
