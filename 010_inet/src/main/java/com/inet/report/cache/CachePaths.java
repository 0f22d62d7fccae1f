/*
 * Maps a ReportCacheKey to a directory under the configured cache root, using the configured
 * sub-directory mode, and manages the binary index file index.idx in that directory. Each index
 * record holds an int total length (counting itself), an int id, a long time, a boolean stored
 * flag, and ints for state, data offset, data length and page count. These are followed by a long
 * param hash, an int checksum, and three strings, each an int byte count plus its bytes. indexKey
 * gives one shared String per index path, and writers use it as the monitor around index access.
 */
package com.inet.report.cache;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Central class for managing the cache on the HD.<br>
 * This implements the path structure of the cache.
 */
public class CachePaths {

    /**
     * Maps each path to a weak reference to the first equal instance registered. The value is
     * wrapped so the map does not strongly hold its own key, which lets entries vanish once no
     * caller keeps the string.
     */
    private static final WeakHashMap<String, WeakReference<String>> internedStrings = new WeakHashMap<>();

    static final ConfigValue<String> rootDirectory = new ConfigValue<String>(ConfigKey.CACHE_HD_ROOT_DIRECTORY) {
        // An empty setting is replaced by cc_cache_ plus the user.name property inside the system
        // temp directory, which is found by creating and then deleting a temp file. If that fails,
        // the error is logged and the empty value is stored.
        @Override
        protected void setValue(String strValue) throws IllegalArgumentException {
            if (strValue.length() == 0) {
                try {
                    File tmpFile = File.createTempFile("tmp", null); //$NON-NLS-1$
                    File newTmp = new File(tmpFile.getParentFile(), "cc_cache_" + System.getProperty("user.name")); //$NON-NLS-1$ //$NON-NLS-2$
                    tmpFile.delete();
                    newTmp.mkdirs();
                    strValue = newTmp.getPath();
                } catch (Throwable e) {
                    BaseUtils.error(e);
                }
            }
            super.setValue(strValue);
        }
    };

    static final ConfigValue<Integer> subDirectory = new ConfigValue<>(ConfigKey.CACHE_HD_SUB_DIRECTORY);

    /**
     * Returns the registered equal instance while it is still reachable, otherwise registers and
     * returns the given one. Equal paths built separately therefore yield one object that can
     * serve as a shared monitor.
     */
    @Nonnull
    static String intern(String string) {
        synchronized (internedStrings) {
            WeakReference<String> stringWeakReference = internedStrings.get(string);
            if (stringWeakReference != null) {
                String interned = stringWeakReference.get();
                if (interned != null) {
                    return interned;
                }
            }
            final WeakReference<String> stringWR = new WeakReference<>(string);
            internedStrings.put(string, stringWR);
            return string;
        }
    }

    /**
     * The interned full path of the index file, so every thread synchronizing on it for the same
     * key uses the same monitor.
     */
    @Nonnull
    static Object indexKey(ReportCacheKey key) {
        return intern(cacheDirectory(key) + '/' + "index.idx");
    }
    
    /**
     * Reads both config values on each call, so a changed root or mode moves later keys. With root
     * /c, a report whose hex hash is h, format pdf and parameter &a=1&b=2, mode 0 gives /c/h and
     * mode 2 gives /c/h/pdf/a=1/b=2.
     */
    @Nonnull
    static String cacheDirectory(ReportCacheKey key) {
        String rootDir = CachePaths.rootDirectory.get();
        switch (CachePaths.subDirectory.get()) {
            // directory named by the hash of report + format + parameter
            case 1: {
                StringBuilder buf = new StringBuilder(rootDir.length() + 1 + 8);
                buf.append(rootDir).append('/').append(Integer.toHexString((key.getReport() + key.getFormat() + key.getParameter()).hashCode()));
                return buf.toString();
            }
            // directory tree that mirrors the request; too long paths, or paths that would leave the report folder,
            // use the hash of report + format + parameter
            case 2: {
                String reportDir = rootDir + '/' + Integer.toHexString(key.getReport().hashCode());
                StringBuilder buf = new StringBuilder(rootDir.length() + 1 + 8 + 1 + key.getParameter().length());
                buf.append(reportDir).append('/')
                        .append(key.getFormat())
                        .append(key.getParameter().replace('&', '/'));
                String ret = buf.toString();
                // The readable path is kept only if it has at most 230 characters and its
                // normalized form stays under the report directory. A parameter &../../x gives
                // /c/h/pdf/../../x, which normalizes to /c/x, so the mode 1 hash directory is used
                // instead.
                if (ret.length() <= 230 && isWithin(reportDir, ret)) {
                    return ret;
                }
                StringBuilder hashBuf = new StringBuilder(rootDir.length() + 1 + 8);
                hashBuf.append(rootDir).append('/').append(Integer.toHexString((key.getReport() + key.getFormat() + key.getParameter()).hashCode()));
                return hashBuf.toString();
            }
            // one directory per report
            case 0:
            default: {
                StringBuilder buf = new StringBuilder(rootDir.length() + 1 + 8);
                buf.append(rootDir).append('/').append(Integer.toHexString(key.getReport().hashCode()));
                return buf.toString();
            }
        }
    }

    /**
     * Compares absolute, normalized paths element by element, so /c/h2 is not inside /c/h. A
     * string that cannot form a path counts as outside.
     */
    private static boolean isWithin(String baseDir, String path) {
        try {
            Path base = new File(baseDir).getAbsoluteFile().toPath().normalize();
            Path target = new File(path).getAbsoluteFile().toPath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Creates the cache directory first so the index file can be opened for writing at once.
     */
    static File indexFile(ReportCacheKey key) {
        File f = new File(cacheDirectory(key) + '/' + "index.idx");
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Reads one record at the file pointer and leaves the pointer at the next record. The checksum
     * is read only to skip it.
     */
    static HdReportCache.IndexEntry readEntry(RandomAccessFile index) throws IOException {
        HdReportCache.IndexEntry entry = new HdReportCache.IndexEntry();
        entry.entryLength = index.readInt();
        entry.id = index.readInt();
        entry.time = index.readLong();
        entry.stored = index.readBoolean();
        entry.state = index.readInt();
        entry.dataOffset = index.readInt();
        entry.dataLength = index.readInt();
        entry.pageCount = index.readInt();
        entry.paramHash = index.readLong();
        index.readInt(); //checkSum is not used here

        //read locale
        byte[] bytes = new byte[index.readInt()];
        index.read(bytes);
        entry.locale = CacheRegistry.bytesToString(bytes);

        // read report name
        bytes = new byte[index.readInt()];
        index.read(bytes);
        entry.reportName = CacheRegistry.bytesToString(bytes);

        // read Parameter
        bytes = new byte[index.readInt()];
        index.read(bytes);
        entry.parameters = CacheRegistry.bytesToString(bytes);

        return entry;
    }

    /**
     * Scans every record and gives the entry an id one above the largest found (1 for an empty
     * file), then writes the new record at the end.
     */
    static void appendEntry(CacheEntry entry) throws IOException {
        ReportCacheKey key = entry.getKey();
        File file = indexFile(key);
        RandomAccessFile index = new RandomAccessFile(file, "rw"); //$NON-NLS-1$;
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("indexFile: " + file.getAbsolutePath() + " will be appended.");
        }
        int maxId = 0;
        //iterating the file to find the maximum id for the entry
        while (index.getFilePointer() < index.length()) {
            int length1 = index.readInt();
            int id = index.readInt();
            maxId = Math.max(maxId, id);
            // The stored length counts the whole record including its own 4 bytes, so after
            // reading two ints, length minus 8 bytes remain.
            index.skipBytes(length1 - 8);//we have read 8 bytes for length and id in this step
        }
        entry.entryId = maxId + 1;
        long startPos = index.length();
        //set startPos - reserve for the length value (int)
        index.seek(startPos + 4);
        index.writeInt(entry.entryId);//Entry ID
        index.writeLong(System.currentTimeMillis());//state changed
        index.writeBoolean(entry.locked); //stored
        index.writeInt(entry.getState());
        index.writeInt(0); //dataOffset
        index.writeInt(0); //dataLength
        index.writeInt(0);//page count
        index.writeLong(key.getVGen());//param hash
        index.writeInt(0);//check sum

        //locale
        byte[] elemBytes = CacheRegistry.stringToBytes(key.getFormat());
        index.writeInt(elemBytes.length);
        index.write(elemBytes);

        //report name
        elemBytes = CacheRegistry.stringToBytes(key.getReport());
        index.writeInt(elemBytes.length);
        index.write(elemBytes);

        //Parameter
        elemBytes = null;
        elemBytes = CacheRegistry.stringToBytes(key.getParameter());
        index.writeInt(elemBytes.length);
        index.write(elemBytes);

        // Back-fills the length as 45 fixed bytes plus 4 and the byte count of each string, so
        // strings of 3, 10 and 0 bytes give 45 + 7 + 14 + 4 = 70.
        int length = (int)(index.length() - startPos);
        index.seek(startPos);
        index.writeInt(length);
        index.close();
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("indexFile: " + file.getAbsolutePath() + " entry appended: " + entry.entryId);
        }
    }
}
