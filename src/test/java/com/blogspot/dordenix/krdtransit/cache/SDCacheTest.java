/*
 * Tests the storage-backed cache under Robolectric: each test sets the external-storage state
 * first and only then takes the cache from SDCache.getInstance with the test application. The
 * tests pin three behaviours: a ten-byte lower bound for stored bytes and bitmaps, storing nothing
 * while storage is not mounted, and a null result when a bitmap server never answers.
 */
package com.blogspot.dordenix.krdtransit.cache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.blogspot.dordenix.krdtransit.util.PackageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SDCacheTest {

    @Test
    public void keepsATenByteFloorForBytesAndBitmaps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The readiness check is asserted before the cache is used, so a failure points at the
        // storage setup rather than at the cache.
        assertTrue(PackageUtils.isSDCardReady());
        Cache cache = SDCache.getInstance(RuntimeEnvironment.getApplication());

        cache.putText("short", "1234567");
        assertTrue(cache.hasText("short"));
        cache.putText("long", "123456789");
        assertTrue(cache.hasText("long"));
        assertEquals("123456789", cache.getText("long"));

        // Nine bytes fall below the floor, so nothing is stored and the read gives null. Ten
        // bytes, the smallest size kept, come back unchanged.
        cache.putBytes("b9", new byte[9]);
        assertFalse(cache.hasBytes("b9"));
        assertNull(cache.getBytes("b9"));
        cache.putBytes("b10", new byte[10]);
        assertArrayEquals(new byte[10], cache.getBytes("b10"));

        // putBitmap also takes raw bytes, and the same nine-byte floor applies to them.
        cache.putBitmap("p9", new byte[9]);
        assertFalse(cache.hasBitmap("p9"));
        assertNull(cache.getBitmap("p9"));
        cache.putBitmap("icon", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(cache.hasBitmap("icon"));
        assertNotNull(cache.getBitmap("icon"));
    }

    @Test
    public void storesNothingWhileStorageIsNotMounted() {
        // With storage removed, the readiness check fails. Neither write path works: the text is
        // absent and the byte output stream is null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(PackageUtils.isSDCardReady());
        Cache cache = SDCache.getInstance(RuntimeEnvironment.getApplication());
        cache.putText("unmounted", "some longer text");
        assertFalse(cache.hasText("unmounted"));
        assertNull(cache.getStreamToPutBytes("unmounted"));
    }

    @Test
    public void aBitmapDownloadFromASilentServerTimesOut() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Cache cache = SDCache.getInstance(RuntimeEnvironment.getApplication());
        // Port 0 picks a free loopback port with a backlog of one. The socket never reads or
        // answers, so the download must give up by itself and return null within the 30-second
        // wait, or get throws a TimeoutException.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The download runs on its own thread so the test can bound how long it waits.
            Future<Bitmap> download = Executors.newSingleThreadExecutor().submit(
                    () -> cache.downloadBitmap("silent", "http://127.0.0.1:" + silent.getLocalPort() + "/icon.png"));
            assertNull(download.get(30, TimeUnit.SECONDS));
        }
    }
}
