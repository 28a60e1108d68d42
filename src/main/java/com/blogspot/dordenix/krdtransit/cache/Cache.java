/*
 * Defines a key-addressed store for text, raw bytes, byte streams and bitmaps, with existence
 * checks and removal for each kind and for the whole store.
 */
package com.blogspot.dordenix.krdtransit.cache;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public interface Cache {

    public void putText(String key, String content);

    public String getText(String key);

    public byte[] getBytes(String key);

    public void putBytes(String key, byte[] content);

    public InputStream getStreamBytes(String key);

    public OutputStream getStreamToPutBytes(String key);

    /**
     * Download methods take both a source path and the key to file the result under.
     */
    public Bitmap downloadBitmap(String path, String key);

    public byte[] downloadBytes(String path, String key);

    public Bitmap getBitmap(String key);

    public void putBitmap(String key, Bitmap bmp);

    public void putBitmap(String key, byte[] bytes);

    public boolean hasText(String key);

    public boolean hasBytes(String key);

    public boolean hasBitmap(String key);

    /**
     * Drops the entry for a key as a whole, while the three methods below each name one kind of
     * entry.
     */
    public void clearItem(String key);

    public void clearItemBitmap(String key);

    public void clearItemBytes(String key);

    public void clearItemText(String key);

    public boolean clearCache();

    public String getCacheRoot();
}
