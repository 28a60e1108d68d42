package com.blogspot.dordenix.krdtransit.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>
 * Cache implementation which stores data in the application's files
 * directory. The required directories are created automatically when they
 * are missing. The cache data is stored together with an empty hidden
 * '.nomedia' file, so that gallery applications do not index the content.
 * The cache root is '&lt;files dir&gt;/.transit/.rnd'.
 * 
 */
public final class SDCache implements Cache {

    /**
     * Folder created under the files dir; the leading dot hides it from ordinary file listings.
     */
    private static final String APP_DIR = ".transit";

    private static final String LIB_SUB_DIR = ".rnd";

    private static final String NO_MEDIA = ".nomedia";

    private static final String TEXT_ITEM = "description.txt";

    private static final String IMG_ITEM = "picture.png";

    private static final String RAW_ITEM = "data.raw";

    /**
     * Created once by getInstance and kept for the life of the process, so the first Context
     * passed in fixes the root path.
     */
    private static SDCache s_instance = null;

    private final String appRootDir;

    /**
     * Splits absolute paths into segments in getStorageDirectories; a leading "/" yields an empty
     * first element.
     */
    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

    /**
     * You should not use this constructor in your application, use
     * public static SDCache getInstance(Context) method instead.
     * 
     * @param ctx
     *            - Application's context or Activity's context
     */
    private SDCache(final Context ctx) {
        // The root comes from the internal files directory, not from external storage, despite the
        // message below.
        String tmpAppRootDir = getSDCardRoot(ctx);
        if (tmpAppRootDir == null || tmpAppRootDir.trim().length() < 1) {
            // Fails fast here so that every later path helper can assume a non-empty base.
            throw new IllegalStateException(
                    "You try to create SDCache instance, but we can't open external storage!");
        }
        // Resolved once; e.g. "/data/data/<pkg>/files" becomes "/data/data/<pkg>/files/.transit".
        appRootDir = tmpAppRootDir + File.separator + APP_DIR;
    }

    public static String getSDCardRoot(final Context ctx) {
        // Reads the Context's internal files directory, so the result depends only on that
        // Context.
        return ctx.getFilesDir().getAbsolutePath();
    }

    /**
     * The method returns the library instance.
     * 
     * @param ctx
     *            - Application's context or Activity's context.
     * @return Cache - interface which using to split te library instance with
     *         implementation system.
     */
    public synchronized static Cache getInstance(final Context ctx) {
        // Check and assignment run under the class lock, so concurrent callers share a single
        // instance.
        if (s_instance == null) {
            s_instance = new SDCache(ctx);
        }
        return s_instance;
    }

    /**
     * The method returns the application's root dir, includes the library cache
     * root dir.
     * 
     * @return The application's root dir, includes the library cache root. If
     *         external storage is not mounted, returns null.
     */
    public String getAppRootDir() {
        // Every path helper chains through this check, so while external storage is not mounted
        // all paths are null and every read, write and has-check fails quietly, even though
        // appRootDir is on internal storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return appRootDir;
    }

    /**
     * The method makes sure that the directories needed by the library exist,
     * creating them and the hidden '.nomedia' file when missing.
     * 
     * @return True if the library directories are ready. False - if they
     *         can't be accessed or created.
     */
    public synchronized boolean isLibDirReady() {
        // Steps run in order: app dir, then .nomedia inside it, then the cache root; each needs
        // the one before it to exist.
        boolean result = false;
        final String baseDir = getAppRootDir();
        if (baseDir == null) {
            return result;
        }
        File baseAppDir = new File(baseDir);
        // mkdirs also creates missing parents; an existing directory is accepted as is.
        if (!baseAppDir.exists() && !baseAppDir.mkdirs()) {
            return result;
        }
        final String nmPath = getNoMediaPath();
        if (nmPath == null) {
            return result;
        }
        File noMedia = new File(nmPath);
        // An existing .nomedia is left untouched; only its presence matters.
        if (!noMedia.exists()) {
            try {
                if (!noMedia.createNewFile()) {
                    return result;
                }
            } catch (IOException ioEx) {
                return result;
            }
        }
        final String libDir = getCacheRoot();
        if (libDir == null) {
            return result;
        }
        File baselibDir = new File(libDir);
        // Returns false if any step fails, but directories made by earlier steps stay on disk.
        if (!baselibDir.exists() && !baselibDir.mkdirs()) {
            return result;
        }
        result = true;
        return result;
    }

    /**
     * You should never use getNoMediaPath outside from class \ another field\
     * methods. The method returns the hidden file located in the application
     * root directory. This file needs, in order to not provide access to the
     * content of your application.
     * 
     * @return The path to hidden file (.nomedia), which located on root
     *         directory of your application.
     */
    private String getNoMediaPath() {
        final String baseDir = getAppRootDir();
        if (baseDir == null) {
            return null;
        }
        return baseDir + File.separator + NO_MEDIA;
    }

    /**
     * You should never use this method. The method refers irrecoverably delete
     * directory with all the contents.
     * 
     * @param path
     *            - Path to the tree to be deleted.
     * @return true if all files and the target directory are successfully
     *         deleted.
     */
    public synchronized boolean deleteRecursive(final File path) {
        // Works for plain files too: the directory branch is skipped and the file is deleted at
        // the end.
        boolean result = false;
        if (path.exists() && path.isDirectory()) {
            // listFiles returns null on an I/O error; the loop is then skipped and the final
            // delete fails on a non-empty directory.
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Stops at the first failure, leaving the rest of the tree in place and
                        // returning false.
                        if (!deleteRecursive(file)) {
                            return result;
                        }
                    } else if (!file.delete()) {
                        return result;
                    }
                }
            }
        }
        result = path.delete();
        return result;
    }

    /**
     * You should never use this method. The method Creates directory to put
     * cached data.
     * 
     * @param cacheItemId
     *            - A String identification of an Object.
     * @return True - Directory created or directory already exists.
     */
    public synchronized boolean createCacheSubDir(final String cacheItemId) {
        boolean result = false;
        // Makes sure the shared root and .nomedia exist before the item folder is created under
        // it.
        if (!isLibDirReady()) {
            return result;
        }
        final String convPath = convertItemIdToPath(cacheItemId);
        if (convPath == null) {
            return result;
        }
        File convFile = new File(convPath);
        // An existing directory counts as success, so repeated puts for one id reuse the same
        // folder.
        if (!convFile.exists() && !convFile.mkdirs()) {
            return result;
        }
        result = true;
        return result;
    }

    /**
     * You should never use this method. The method converts cacheItemId to path
     * with using hashcode of the string.
     * 
     * @param cacheItemId
     *            - ID of object.
     * @return Path to object directory. If we cant get the path returns null.
     */
    private String convertItemIdToPath(final String cacheItemId) {
        final String baseDir = getCacheRoot();
        final String path;
        // A null id or unavailable storage gives null, which every caller treats as "do nothing".
        if (baseDir == null || cacheItemId == null) {
            path = null;
        } else {
            // Appending the id's hashCode to the raw id; e.g. "abc" has hashCode 96354, giving
            // "<root>/abc96354". Negative hashes add a "-", and the id is used verbatim, so any
            // "/" in it makes nested folders.
            String hash = String.valueOf(cacheItemId.hashCode());
            path = baseDir + File.separator + cacheItemId + hash;
        }
        return path;
    }

    /**
     * You should never use this method. The method provides path to item
     * contains cached text.
     * 
     * @param cacheItemId
     *            - ID of item.
     * @return - Path to item's text data.
     */
    private String getTextFilePath(final String cacheItemId) {
        String convPath = convertItemIdToPath(cacheItemId);
        if (convPath == null) {
            return null;
        }
        return convPath + File.separator + TEXT_ITEM;
    }

    /**
     * You should never use this method. The method provides path to item
     * contains cached picture.
     * 
     * @param cacheItemId
     *            - ID of item.
     * @return - Path to item's cached bitmap.
     */
    private String getImageFilePath(final String cacheItemId) {
        String convPath = convertItemIdToPath(cacheItemId);
        if (convPath == null) {
            return null;
        }
        return convPath + File.separator + IMG_ITEM;
    }

    /**
     * You should never use this method. The method provides path to item
     * contains cached raw bytes.
     * 
     * @param cacheItemId
     *            - ID of item.
     * @return - Path to item's cached raw bytes.
     */
    public String getRawFilePath(final String cacheItemId) {
        String convPath = convertItemIdToPath(cacheItemId);
        if (convPath == null) {
            return null;
        }
        return convPath + File.separator + RAW_ITEM;
    }

    /**
     * You should never use this method. Saves raw bytes to the location in
     * local storage.
     * 
     * @param cacheItemId
     *            - Identificator of item.
     * @param rawData
     *            - Data to save.
     * @param rawPath
     *            - Location of the cached item.
     * @return True - if the data saved successfully.
     */
    private boolean saveRawData(final String cacheItemId, final byte[] rawData,
            final String rawPath) {
        boolean result = false;
        if (cacheItemId == null) {
            return result;
        }
        if (rawData == null) {
            return result;
        }
        // Payloads under 10 bytes are refused; hasBytes and hasBitmap use the same 10-byte floor,
        // so a short file never counts as cached.
        if (rawData.length < 10) {
            return result;
        }
        if (rawPath == null || rawPath.trim().length() < 1) {
            return result;
        }
        File rawFile = new File(rawPath);
        // createNewFile is only a pre-check; the FileOutputStream below creates or truncates the
        // file anyway.
        if (!rawFile.exists()) {
            try {
                if (!rawFile.createNewFile()) {
                    return result;
                }
            } catch (IOException ioEx) {
                return result;
            }
        }
        BufferedOutputStream fos = null;
        try {
            // Opened with append=false, so any earlier content for this item is replaced.
            fos = new BufferedOutputStream(new FileOutputStream(rawFile, false));
            fos.write(rawData, 0, rawData.length);
            fos.flush();
        } catch (FileNotFoundException fnfEx) {
            return result;
        } catch (IOException ioEx) {
            return result;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioEx) {
                    // A failed close turns the result into false even after a successful write.
                    return result;
                }
            }
        }
        result = true;
        return result;
    }

    /**
     * You should never use this method. The method saves the downloaded bitmap
     * to the cache and returns the decoded bitmap.
     * 
     * @param url
     *            - URL for downloading.
     * @param cacheItemId
     *            - The image filed identifier.
     * @return - Cached bitmap.
     */
    private Bitmap downloadBitmapToCache(final URL url, final String cacheItemId) {
        Bitmap bitmap;
        InputStream networkPicData = null;
        BufferedOutputStream memoryByteArray = null;
        BufferedOutputStream sdCardPic = null;
        byte[] data;
        // Max heap in whole megabytes drives both the size limit and the sample size below.
        long memMegas = getAvailableMemoryInMegaBytes();
        /* process the downloading. */
        try {
            URLConnection urlCon = url.openConnection();
            // Timeouts must be set before getContentLength connects; a timeout ends in the
            // SocketTimeoutException branch and yields null.
            urlCon.setConnectTimeout(7500);
            urlCon.setReadTimeout(15000);
            // Limit is 15 KB per megabyte of heap; e.g. with a 64 MB heap, 15 * 64 * 1024 = 983040
            // bytes. getContentLength returns -1 when the length is unknown, which always passes,
            // hence the second check after the download.
            if (urlCon.getContentLength() > 15 * memMegas * 1024) {
                /*
                 * Content is larger than the allowed limit (15 KB per megabyte
                 * of max heap).
                 */
                return null;
            }

            networkPicData = new BufferedInputStream(urlCon.getInputStream(), 4096);
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            memoryByteArray = new BufferedOutputStream(dataStream, 4096);
            copy(networkPicData, memoryByteArray);
            memoryByteArray.flush();
            // Checks the real byte count after the full body is already in memory.
            if (dataStream.size() > 15 * memMegas * 1024) {
                /*
                 * Downloaded data is larger than the allowed limit (15 KB per
                 * megabyte of max heap).
                 */
                return null;
            }
            data = dataStream.toByteArray();
            // The image file is opened and truncated only after both size checks, so a failed or
            // oversize download keeps the cached image.
            FileOutputStream fos = new FileOutputStream(getImageFilePath(cacheItemId), false);
            sdCardPic = new BufferedOutputStream(fos);
            // Bytes are written to the cache file before decoding, so undecodable data is still
            // stored.
            sdCardPic.write(data, 0, data.length);
            sdCardPic.flush();
            /* decoding image data. */
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inScaled = false;
            // Mirrors the 10-byte floor used by the save, hasBytes and hasBitmap methods.
            if (data.length < 10) {
                bitmap = null;
            } else {
                // Sample size by payload size against the heap; e.g. a 64 MB heap gives thresholds
                // 67108864 / 6 = 11184810 bytes for 4 and 67108864 / 12 = 5592405 bytes for 2.
                // With the download limit above both thresholds cannot be reached, so this path
                // decodes at full size.
                if (data.length > (1024 * memMegas * 1024) / 6) {
                    opts.inSampleSize = 4;
                } else if (data.length > (1024 * memMegas * 1024) / 12) {
                    opts.inSampleSize = 2;
                }
                // decodeByteArray returns null when the data is not a decodable image.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            }
        } catch (SocketTimeoutException ste) {
            bitmap = null;
        } catch (FileNotFoundException fnfEx) {
            bitmap = null;
        } catch (IOException ex) {
            bitmap = null;
        } catch (NullPointerException npEx) {
            bitmap = null;
        } finally {
            // Closed in reverse creation order; failures while closing are ignored.
            closeStream(networkPicData);
            closeStream(memoryByteArray);
            closeStream(sdCardPic);
        }
        return bitmap;
    }

    /**
     * You should never use this method. Put all data from inputStream to
     * outputStream.
     * 
     * @param in
     *            - Downloaded data.
     * @param out
     *            - Cached data.
     * @throws IOException
     */
    public void copy(final InputStream in, final OutputStream out) throws IOException {
        // Copies until end of stream; neither stream is closed or flushed here, callers own both.
        byte[] bytes = new byte[4096];
        int read;
        while ((read = in.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
    }

    /**
     * You should never use this method. The method closes InputStream or
     * outputStream and all exceptions are ignored.
     * 
     * @param closeable
     *            - data stream to close.
     */
    public void closeStream(final Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are swallowed so cleanup in finally blocks cannot hide the main
                // result.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * You should never use this method. The method returns the maximum heap
     * size available to the VM.
     * 
     * @return Maximum heap size (in megabytes).
     */
    public long getAvailableMemoryInMegaBytes() {
        // Integer division truncates; e.g. 100663296 bytes gives 96 MB, and a heap under 1 MB
        // gives 0, making every size limit 0.
        long maxMemory = Runtime.getRuntime().maxMemory();
        return (maxMemory / 1024 / 1024);
    }

    /**
     * You should never use this method. The method irrecoverably deletes the
     * library root item.
     * 
     * @return True - library root directory deleted and library directories
     *         recreated.
     */
    @Override
    public synchronized boolean clearCache() {
        boolean result = false;
        final String libDir = getCacheRoot();
        if (libDir == null) {
            return result;
        }
        File baseLibDir = new File(libDir);
        // Returns false when there is nothing to clear, without recreating the directories.
        if (!baseLibDir.exists()) {
            return result;
        }
        // Its result is ignored; success is decided only by whether the directories can be
        // recreated.
        deleteRecursive(baseLibDir);
        result = isLibDirReady();
        return result;
    }

    /**
     * You can use this method to get a path to library root directory.
     */
    @Override
    public String getCacheRoot() {
        final String baseDir = getAppRootDir();
        if (baseDir == null) {
            return null;
        }
        return baseDir + File.separator + LIB_SUB_DIR;
    }

    /**
     * The method saves raw bytes to the location in local storage.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @param rawData
     *            - Data to save.
     */
    @Override
    public void putBytes(final String cacheItemId, final byte[] rawData) {
        if (createCacheSubDir(cacheItemId)) {
            final String path = getRawFilePath(cacheItemId);
            if (path != null) {
                // The save result is dropped, so callers cannot tell whether the bytes were
                // stored.
                saveRawData(cacheItemId, rawData, path);
            }
        }
    }

    /**
     * The method saves bitmap bmp associated to cacheItemId to the cache.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @param bmp
     *            - Bitmap to save.
     */
    @Override
    public void putBitmap(final String cacheItemId, final Bitmap bmp) {
        if (createCacheSubDir(cacheItemId)) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                baos.flush();
                baos.close();
                // Short output becomes null so saveRawData rejects it rather than storing it.
                if (bytes != null && bytes.length < 10) {
                    bytes = null;
                }
                final String path = getImageFilePath(cacheItemId);
                if (path != null) {
                    saveRawData(cacheItemId, bytes, path);
                }
            } catch (IOException ioEx) {
                return;
            }
        }
    }

    /**
     * The method saves bitmap presented as byte array to the cache.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @param bmpBytes
     *            - Bitmap to save.
     */
    @Override
    public void putBitmap(final String cacheItemId, final byte[] bmpBytes) {
        if (createCacheSubDir(cacheItemId)) {
            final String path = getImageFilePath(cacheItemId);
            if (path != null) {
                saveRawData(cacheItemId, bmpBytes, path);
            }
        }
    }

    /**
     * The method saves a text data to the cache.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @param text
     *            - Text data to save.
     */
    @Override
    public void putText(final String cacheItemId, final String text) {
        if (!createCacheSubDir(cacheItemId)) {
            return;
        }
        final String textPath = getTextFilePath(cacheItemId);
        if (textPath == null) {
            return;
        }
        File txtFile = new File(textPath);
        if (!txtFile.exists()) {
            try {
                if (!txtFile.createNewFile()) {
                    return;
                }
            } catch (IOException ioEx) {
                return;
            }
        }
        BufferedWriter buf = null;
        try {
            // Overwrites the previous text; FileWriter uses the platform default charset, which
            // getText also uses via FileReader.
            buf = new BufferedWriter(new FileWriter(txtFile, false));
            buf.write(text);
            // The trailing line break is removed again by trim in getText.
            buf.newLine();
            // Closed here and again in finally; closing an already closed writer does nothing.
            buf.close();
        } catch (IOException ioEx) {
            return;
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException ioEx) {
                    return;
                }
            }
        }
    }

    /**
     * The method downloads the bitmap to cache.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @param bmpUrl
     *            - URL for downloading.
     */
    @Override
    public Bitmap downloadBitmap(final String cacheItemId, final String bmpUrl) {
        Bitmap bitmap;
        if (createCacheSubDir(cacheItemId)) {
            try {
                // A malformed URL yields null, but the item folder has already been created.
                URL url = new URL(bmpUrl);
                bitmap = downloadBitmapToCache(url, cacheItemId);
            } catch (MalformedURLException ex) {
                bitmap = null;
            }
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * The method downloads raw bytes to cache.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @param rawDataUrl
     *            - URL for downloading.
     */
    @Override
    public byte[] downloadBytes(final String cacheItemId, final String rawDataUrl) {
        if (!createCacheSubDir(cacheItemId)) {
            return null;
        }
        byte[] data;
        InputStream networkData = null;
        BufferedOutputStream memoryByteArray = null;
        BufferedOutputStream sdCardRaw = null;
        try {
            URL url = new URL(rawDataUrl);
            URLConnection urlCon = url.openConnection();
            // No size limit is applied here; the whole body is held in memory before being
            // written.
            urlCon.setConnectTimeout(7500);
            urlCon.setReadTimeout(15000);
            networkData = new BufferedInputStream(urlCon.getInputStream(), 4096);
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            memoryByteArray = new BufferedOutputStream(dataStream, 4096);
            copy(networkData, memoryByteArray);
            memoryByteArray.flush();
            data = dataStream.toByteArray();
            // The raw file is truncated only once the download has arrived, so a failed download
            // keeps the cached data.
            FileOutputStream fos = new FileOutputStream(getRawFilePath(cacheItemId), false);
            sdCardRaw = new BufferedOutputStream(fos);
            sdCardRaw.write(data, 0, data.length);
            sdCardRaw.flush();
        } catch (SocketTimeoutException ste) {
            return null;
        } catch (FileNotFoundException fnfEx) {
            return null;
        } catch (IOException ex) {
            return null;
        } catch (NullPointerException npEx) {
            return null;
        } finally {
            closeStream(networkData);
            closeStream(memoryByteArray);
            closeStream(sdCardRaw);
        }
        return data;
    }

    /**
     * The method returns true, if cacheItemId KEY has association with cached
     * bitmap.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @return Does the image field associated with key exists or not.
     */
    @Override
    public boolean hasBitmap(final String cacheItemId) {
        boolean result = false;
        final String path = getImageFilePath(cacheItemId);
        if (path == null) {
            return result;
        }
        File file = new File(path);
        // Same 10-byte floor as the save path, so empty or truncated files count as absent.
        if (file.exists() && file.length() >= 10) {
            result = true;
        }
        return result;
    }

    /**
     * The method returns true, if cacheItemId KEY has association with text
     * data.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @return Does the text field associated with key exists or not.
     */
    @Override
    public boolean hasText(final String cacheItemId) {
        boolean result = false;
        final String path = getTextFilePath(cacheItemId);
        if (path == null) {
            return result;
        }
        File file = new File(path);
        // putText stores text of any length, so any stored text counts.
        if (file.exists() && file.length() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * The method returns true, if cacheItemId KEY has association with raw
     * bytes.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @return Does the item's raw data field associated with key exists or not.
     */
    @Override
    public boolean hasBytes(final String cacheItemId) {
        boolean result = false;
        final String path = getRawFilePath(cacheItemId);
        if (path == null) {
            return result;
        }
        File file = new File(path);
        if (file.exists() && file.length() >= 10) {
            result = true;
        }
        return result;
    }

    /**
     * The method reads the cached file assigned to cacheItemId and decodes
     * the data as Bitmap.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @return Cached bitmap.
     */
    @Override
    public Bitmap getBitmap(final String cacheItemId) {
        final String path = getImageFilePath(cacheItemId);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        byte[] data;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] readBuf = new byte[1024];
            int readCnt = fin.read(readBuf, 0, readBuf.length);
            // A read of 0 or -1 ends the loop; FileInputStream only returns 0 for a zero-length
            // request.
            while (readCnt > 0) {
                bout.write(readBuf, 0, readCnt);
                readCnt = fin.read(readBuf, 0, readBuf.length);
            }
            data = bout.toByteArray();
            bout.reset();
            bout.close();
        } catch (FileNotFoundException fnfEx) {
            data = null;
        } catch (IOException ioEx) {
            data = null;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ioEx) {
                    data = null;
                }
            }
        }
        // Files under 10 bytes are treated as missing rather than handed to the decoder.
        if (data == null || data.length < 10) {
            return null;
        }
        /* decoding image data. */
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inScaled = false;
        long memMegas = getAvailableMemoryInMegaBytes();
        // Same heap-based sample size as on download; e.g. a 2 MB file with a 16 MB heap exceeds
        // 16777216 / 12 = 1398101 bytes, so it decodes at half width and height.
        if (data.length > (1024 * memMegas * 1024) / 6) {
            opts.inSampleSize = 4;
        } else if (data.length > (1024 * memMegas * 1024) / 12) {
            opts.inSampleSize = 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /**
     * The method reads the cached file assigned to cacheItemId as String.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @return Cached text.
     */
    @Override
    public String getText(final String cacheItemId) {
        final String path = getTextFilePath(cacheItemId);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        StringBuilder buffer = new StringBuilder("");
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            char[] chr = new char[4096];
            int len = reader.read(chr);
            while (len > 0) {
                buffer.append(chr, 0, len);
                len = reader.read(chr);
            }
        } catch (FileNotFoundException fnfEx) {
            return null;
        } catch (IOException ioEx) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioEx) {
                    return null;
                }
            }
        }
        // trim removes the newline added by putText, along with any leading or trailing whitespace
        // in the stored text.
        return buffer.toString().trim();
    }

    /**
     * The method reads the cached file assigned to cacheItemId as byte array.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     * @return Cached raw data.
     */
    @Override
    public byte[] getBytes(final String cacheItemId) {
        final String path = getRawFilePath(cacheItemId);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        byte[] data;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] readBuf = new byte[1024];
            int readCnt = fin.read(readBuf, 0, readBuf.length);
            while (readCnt > 0) {
                bout.write(readBuf, 0, readCnt);
                readCnt = fin.read(readBuf, 0, readBuf.length);
            }
            data = bout.toByteArray();
            bout.reset();
            bout.close();
        } catch (FileNotFoundException fnfEx) {
            data = null;
        } catch (IOException ioEx) {
            data = null;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ioEx) {
                    data = null;
                }
            }
        }
        // Keeps the 10-byte floor consistent with hasBytes, so a short file reads as null.
        if (data != null && data.length < 10) {
            data = null;
        }
        return data;
    }

    /**
     * The method removes all known Object's data.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     */
    @Override
    public synchronized void clearItem(final String cacheItemId) {
        // Each part is removed on its own; a missing part is skipped and the others are still
        // cleared. The item folder itself is left in place.
        clearItemBitmap(cacheItemId);
        clearItemText(cacheItemId);
        clearItemBytes(cacheItemId);
    }

    /**
     * The method removes cached bitmap.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     */
    @Override
    public synchronized void clearItemBitmap(final String cacheItemId) {
        final String path = getImageFilePath(cacheItemId);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        // The path is a single file here, so this deletes just that file.
        deleteRecursive(file);
    }

    /**
     * The method removes cached text.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     */
    @Override
    public synchronized void clearItemText(final String cacheItemId) {
        final String path = getTextFilePath(cacheItemId);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        deleteRecursive(file);
    }

    /**
     * The method removes cached raw data.
     * 
     * @param cacheItemId
     *            - Identifier of item.
     */
    @Override
    public synchronized void clearItemBytes(final String cacheItemId) {
        final String path = getRawFilePath(cacheItemId);
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        deleteRecursive(file);
    }

    /**
     * You can use this method to get an InputStream to read cached data.
     */
    @Override
    public InputStream getStreamBytes(final String cacheItemId) {
        BufferedInputStream stream = null;
        final String path = getRawFilePath(cacheItemId);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    // The caller must close the returned stream; null means no raw data for this
                    // id.
                    stream = new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException fnfEx) {
                    return stream;
                }
            }
        }
        return stream;
    }

    /**
     * You can use this method to get an OutputStream to put data into cache.
     */
    @Override
    public OutputStream getStreamToPutBytes(final String cacheItemId) {
        // The caller must close the returned stream to flush the buffer; no 10-byte floor is
        // enforced on data written this way.
        BufferedOutputStream stream = null;
        if (!createCacheSubDir(cacheItemId)) {
            return stream;
        }
        final String path = getRawFilePath(cacheItemId);
        if (path == null) {
            return stream;
        }
        File rawFile = new File(path);
        if (!rawFile.exists()) {
            try {
                if (!rawFile.createNewFile()) {
                    return stream;
                }
            } catch (IOException ioEx) {
                return stream;
            }
        }
        try {
            // Truncates existing data as soon as the stream is opened.
            stream = new BufferedOutputStream(new FileOutputStream(rawFile, false));
        } catch (FileNotFoundException fnfEx) {
            return stream;
        }
        return stream;
    }

    /**
     * The method returns the external storage directories.
     * 
     * @return an Array of String representing the external storage directories.
     */
    public static String[] getStorageDirectories() {
        // A set, so the same path reported by several variables appears once; order is not kept.
        final Set<String> rv = new HashSet<String>();
        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by File.pathSeparator
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // No emulated target means physical storage; its path is used as is.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // userId burned into them.
            final String rawUserId;
            // Before API 17 there is no per-user folder, so the emulated target is used alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rawUserId = "";
            } else {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = DIR_SEPARATOR.split(path);
                // The last path segment is the user id when numeric; e.g. "/storage/emulated/0"
                // gives "0", while a non-numeric ending leaves the id empty.
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try
                {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                }
                catch(NumberFormatException ignored)
                {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                // e.g. target "/storage/emulated" with id "0" gives "/storage/emulated/0".
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs splited into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // Entries are added exactly as split, with no existence or emptiness check.
            Collections.addAll(rv, rawSecondaryStorages);
        }
        return rv.toArray(new String[rv.size()]);
    }

}
