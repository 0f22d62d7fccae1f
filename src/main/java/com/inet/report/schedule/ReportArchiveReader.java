package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A utility class to read files from report archive data in the cache.
 */

public class ReportArchiveReader {

    /**
     * The file contents.
     */
    private ByteArrayInputStream dataStream = null;
    /**
     * Is the first file read ?
     */
    private boolean firstFile = true;
    /**
     * If the first file is like 'index.html', then the prefix will be 'index/'.
     * And the base of all file will be changed.
     */
    private String directoryPrefix = null;

    private static final int RECORD = 1;
    private static final int UNKNOWN = 0;
    private static final int EOF = - 1;
    private int state = UNKNOWN;

    private String fileName = null;
    private byte[] fileData = null;

    /**
     * Create a ReportArchiveReader.
     * @param key the cache key of the archive data to read
     * @throws ReportException if a report exception occurs.
     * @throws IOException if the data could not be read.
     */
    public ReportArchiveReader(ReportCacheKey key) throws ReportException, IOException {
        loadFromCache(key);
    }

    /**
     * Load the data from the cache
     *
     * @throws IOException on error
     */
    private void loadFromCache(ReportCacheKey key) throws ReportException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Cache cache = Cache.getCache();
        for (int pageIndex = 1; pageIndex <= cache.getPageCountAndWait(key); pageIndex++) {
            bytes.write(cache.getPageAndWait(key, pageIndex));
        }
        dataStream = new ByteArrayInputStream(bytes.toByteArray());
    }

    private void setState(int state) {
        this.state = state;
        if (state == EOF) {
            fileName = null;
            fileData = null;
            try {
                dataStream.close();
            } catch (IOException e) {
            }
            dataStream = null;
        }
    }

    /**
     * Reads the next entry; the state becomes RECORD or EOF.
     *
     * @throws IOException
     */
    private void readNextEntry() throws IOException {
        int nameLength;
        if ((nameLength = readInt(dataStream)) != EOF) {
            byte[] fna = new byte[nameLength];
            dataStream.read(fna);
            int length = readInt(dataStream);
            fileData = new byte[length];
            dataStream.read(fileData);
            fileName = new String(fna);
            setState(RECORD);
            if (firstFile) {
                directoryPrefix = fileName.substring(0, fileName.lastIndexOf('.')) + "/";
                firstFile = false;
            } else {
                fileName = directoryPrefix + fileName;
            }
        } else {
            setState(EOF);
        }
    }

    /**
     * Reads a little-endian int.
     *
     * @param inpS the stream
     * @return a int value
     */
    private static int readInt(InputStream inpS) throws IOException {
        byte[] ia = new byte[4];
        inpS.read(ia);
        return (ia[3] << 24) + ((ia[2] & 0xff) << 16) + ((ia[1] & 0xff) << 8) + (ia[0] & 0xff);
    }

    /**
     * Returns true if another entry exists in the archive data, false otherwise.
     */
    public boolean hasMoreFiles2() throws IOException {
        if (state == EOF) {
            return false;
        }
        boolean hasMore = dataStream.available() > 0 ? true : false;
        if (hasMore) {
            readNextEntry();
            if (state == EOF) {
                return false;
            }
        } else {
            setState(EOF);
        }
        return hasMore;
    }

    /**
     * Returns the name of the current entry.
     * @throws IOException if the end of data is reached or no entry was read yet.
     */
    public String getFileName() throws IOException {
        if (state == EOF) {
            throw new IOException("end of data");
        }
        if (state == UNKNOWN) {
            throw new IOException("call hasMoreFiles() first");
        }
        return fileName;
    }

    /**
     * Returns the data of the current entry.
     * @throws IOException if the end of data is reached or no entry was read yet.
     */
    public byte[] getFileData() throws IOException {
        if (state == EOF) {
            throw new IOException("end of data");
        }
        if (state == UNKNOWN) {
            throw new IOException("call hasMoreFiles() first");
        }
        return fileData;
    }

}
