package com.inet.report.schedule;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a report stored in the cache as a sequence of entries. Each entry is a 4-byte length, the
 * name bytes, a 4-byte length, then the content bytes. Call hasMoreEntries before each
 * getEntryName or getEntryContent.
 */
public final class CachedFileReader {
    
    private ByteArrayInputStream entryStream = null;
    
    /**
     * 0 means before the first hasMoreEntries call, 1 means positioned on an entry, and -1 means
     * ended, with the stream released.
     */
    private int state = 0;
    private String currentName = null;
    private byte[] currentContent = null;
    
    private boolean firstEntry = true;
    private String directoryPrefix = null;
    
    /** 
     * Creates an instance of <code>CachedFileReader</code>, loads the content from the cache. 
     * @param key the {@link ReportCacheKey} for the cache entry.  
     * @exception ReportException if the report could not be found in the cache or the report
     * could not be loaded from the cache
     * @exception IOException if the reading from the cache caused an io error.
     */
    public CachedFileReader(ReportCacheKey key) throws ReportException, IOException {
        loadCache(key);
    }
    
    private void loadCache(ReportCacheKey key) throws ReportException, IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Cache ca = Cache.getCache();             
        // Pages are numbered from 1, and all of them are concatenated in memory before any entry
        // is read.
        for (int i = 1; i <= ca.getPageCountAndWait(key); i++) {
            bout.write(ca.getPageAndWait(key,i));
        }
        entryStream = new ByteArrayInputStream(bout.toByteArray());
    }
    
    private void setState(int i) {
        state = i;
        // Only the end state clears the entry and closes the stream.
        if (state != -1) return;
        currentName = null;
        currentContent = null;
        try {
            entryStream.close(); 
        } catch(IOException ignored) {}
        entryStream = null;        
    }
    
    private void readNextEntry() throws IOException {
    	int len = readInt(entryStream);    	
        // A length of -1 marks the end of the entries.
        if (len != -1) {
            byte[] nameArr = new byte[len];
            entryStream.read(nameArr);
            len = readInt(entryStream);
            currentContent = new byte[len];
            entryStream.read(currentContent);
            // Name bytes are decoded with the platform default charset.
            currentName = new String(nameArr);
            setState(1);
            if (firstEntry) {
                // The first entry's name keeps no prefix. For example, "sales.rpt" gives the
                // prefix "sales/", and a later "img.png" becomes "sales/img.png". A first name
                // without '.' throws StringIndexOutOfBoundsException.
                directoryPrefix = new StringBuffer().append(
                        currentName.substring(0, currentName.lastIndexOf('.'))).append('/').toString();
                firstEntry = false;                        
            } else {
                currentName = new StringBuffer().append(directoryPrefix).append(currentName).toString();
            }
        } else {
            setState(-1);
        }
    }
    
    private static int readInt(InputStream in) throws IOException {
    	byte[] b = new byte[4];
    	in.read(b);
        // Little-endian byte order: bytes 05 00 00 00 give 5, and FF FF FF FF gives -1.
        return (b[3] << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
    }
    
    /**
     * Reads the next entry if there is one.
     * @return true if there is another entry in the report. 
     * @throws IOException if reading the entry fails
     */
    public final boolean hasMoreEntries() throws IOException {
        if(state==-1) return false;
        // Each call reads ahead one entry, so calling it twice in a row skips an entry.
        boolean ok = entryStream.available() > 0;
        if(ok) { 
            readNextEntry();
            if(state==-1) return false;
        } else {
            setState(-1);
        }
        return ok;      
    }
    
    /**
     * Returns the name of the current entry.
     * @return the name of the current entry.
     * @throws IOException if there is no next entry (see hasMoreEntries())
     */
    public final String getEntryName() throws IOException {
        if(state==-1) throw new IOException("end of data");
        if(state==0) throw new IOException("call hasMoreFiles() first");
        return currentName;
    }
    
    /**
     * Returns the content of the current entry.
     * @return the content of the current entry.
     * @throws IOException if there is no next entry (see hasMoreEntries())
     */
    public final byte[] getEntryContent() throws IOException {
        if(state==-1) throw new IOException("end of data");
        if(state==0) throw new IOException("call hasMoreFiles() first");
        return currentContent;
    }

}
