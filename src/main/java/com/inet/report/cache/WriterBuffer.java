package com.inet.report.cache;

import com.inet.report.BaseUtils;

import java.util.Arrays;

/**
 * Klasse dient als eine FIFO-Liste zum Zwischenspeichern von zu schreibenden Daten.
 *
 */
class WriterBuffer {

    /**
     * die Gr\u00f6\u00dfe des Puffers
     */
    private static final int SIZE = 10;
    
    /**
     * Eintr\u00e4ge in den Puffer
     */
    private BufferEntry entries[] = new BufferEntry[SIZE]; 
    
    
    /**
     * Gibt an an welchem Index ein Eintrag in den Puffen gespeichert wird
     */
    private int addPosition;
    
    /**
     * Gibt an welcher Eintrag aus dem Puffer entfernt wird.
     */
    private int getPosition;
    
    
    WriterBuffer() {
    }
    
    /**
     * Legt eine Seite in den Puffer und wartet, solange der Puffer voll ist.
     * @param entry CacheEntry
     * @param data byte[]
     * @param index int
     * @param state int
     */
    void addPage(CacheEntry entry, byte[] data, int index, int state) throws NullPointerException{
        
        // Built before locking, so a null page data or cache entry throws NullPointerException to
        // the caller instead of being caught below.
        BufferEntry e = new BufferEntry( entry, data, index, state );
        try {
            // Cleared before the page is queued, so the flag is false while the page waits in the
            // buffer.
            entry.isFinishWrittenToStore = false;
            
            synchronized( this ) {
                // The buffer is a ring of SIZE slots where null means free; a non-null slot at
                // addPosition means every slot is taken. An interrupt is only logged and the wait
                // goes on.
                while( entries[addPosition] != null ) {
                    try {
                        wait();
                    } catch ( InterruptedException e1 ) {
                        BaseUtils.error(e1);
                    }
                }
                entries[addPosition] = e; 
                // Wraps after the last slot, e.g. from 9 back to 0.
                if( ++addPosition >= entries.length ) {
                    addPosition = 0;
                }
                // Wakes getPage callers waiting for data.
                notifyAll();
            }
        } catch (Throwable ex) {
            // Any other failure is logged; the page is then not queued and the caller gets no
            // exception.
            BaseUtils.printStackTrace(ex);
        }
    }
    
    /**
     * zieht einen Eintrag von einer zu speichernder Page.
     * @return Entry
     */
    BufferEntry getPage() {
        synchronized( this ) {
            // Endlosschleife solange bis was in den Buffer gelegt wurde
            while( !Thread.currentThread().isInterrupted() ) {
                BufferEntry e = entries[getPosition];
                if( e != null ) {
                    // Beim holen des Elements den Puffer wieder freimachen.
                    entries[getPosition] = null;
                    if( ++getPosition >= SIZE ) {
                        getPosition = 0;
                    }
                    notifyAll();
                    // Entries invalidated by deletePages are dropped and the next slot is checked.
                    if( e.getState() == Writer.PAGE_INVALID ) {
                        continue;
                    }
                    return e;
                }
                try {
                    wait();
                } catch ( InterruptedException e1 ) {
                    return null;
                }
            }
        }
        return null;
    
    }
    
    /**
     * sucht nach einem Eintrag in den Puffer und liefert die Daten einer Seite.
     * @param key ReportCacheKey
     * @param page int
     * @return byte[] 
     */
    byte[] searchPageData ( ReportCacheKey key, int page ) {
        synchronized( this ) {
            // Walks all slots downward from addPosition, wrapping from 0 to the last slot; after
            // the first slot, newer entries are checked before older ones, so the latest copy of a
            // page wins.
            int position = addPosition;
            int entriesSize = entries.length;
            BufferEntry e = null;
            
            for (int i = 0; i < entriesSize; i++) {
                if(position < 0)
                    position = entriesSize - 1;
                e = entries[position--];

                if(e == null) {
                    continue;
                }
                

                // Only PAGE_OK pages are served; error and invalid entries are ignored.
                if(e.getIndex() == page && e.getState() == Writer.PAGE_OK && e.getCacheEntry().getKey().equals(key)) {
                    // The stored array itself is returned, not a copy.
                    byte [] returnData = e.getData();
                    
                    if(  BaseUtils.isDebug() ) {
                        BaseUtils.debug("[Writer]get page from buffer :"+page+"  data size: "+returnData.length);
                    }
                    return returnData;
                }
            }
            
            // null when no matching valid page is buffered.
            return null;
        }
    }
    
    /**
     * Searches the buffer for a cacheEntry with the asked key
     * @param key
     * @return the CacheEntry or null if not found
     */
    CacheEntry searchCacheEntry ( ReportCacheKey key ) {
        synchronized( this ) {
            
            int entriesSize = entries.length;
            BufferEntry e = null;
             
            // Scans in slot order, not by age; any valid page of the key returns its entry.
            for (int i = 0; i < entriesSize; i++) {
                e = entries[i];

                if(e == null) {
                    continue;
                }

                if(e.getState() == Writer.PAGE_OK) {
                    if (e.getCacheEntry().getKey().equals(key)) {
                        return e.cacheEntry;
                    }
                }
            }
            
            return null;
         }
    }
    
    /**
     * l\u00f6scht die Seiten aus dem Pufferspeicher
     * @param key ReportCacheKey
     */
    void deletePages(ReportCacheKey key) {
        synchronized( this ) {
            int entriesSize = entries.length;
            BufferEntry e = null;
            for (int i = 0; i < entriesSize; i++) {
                e = entries[i];

                if(e == null)
                {
                    continue;
                }
                
                if (e.getCacheEntry().getKey().equals(key)) {
                    // Marked instead of removed, so slot positions stay intact; getPage frees the
                    // slot later.
                    e.setInvalid();
                }
            }
        }
    }
    
    /**
     * l\u00f6scht alle Eintr\u00e4ge im Puffer
     */
    void clear() {
        synchronized( this ) {
            // Emptying also resets both positions; notifyAll releases producers waiting for a free
            // slot.
            Arrays.fill(entries, null);
            getPosition = 0; 
            addPosition = 0;
            notifyAll();
        }
    }
    
    /**
     * Ausgabe des Puffers.
     *
     */
    void dump() {
        synchronized( this ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug("Writer Buffer: "+addPosition);
                for( int i=0; i<SIZE; i++ ) {
                    BufferEntry e = entries[i];
                    if( e == null ) {
                        BaseUtils.debug("\tnull");
                    }
                    else {
                        BaseUtils.debug("\tPage: "+e.getIndex()+" State: "+e.getState()+"  "+e.getCacheEntry().getKey());
                    }
                }
            }
        }
    }

    /**
     *
     * Kapselt die Puffer-Eintr\u00e4ge.
     * Sind gesammelten Daten von verschieden Clients die abgespeichert werden.
     */
    static class BufferEntry {
        
        /**
         * the page data
         */
        private final byte[] data;
        /**
         * the page number
         */
        private final int index;
        
        /**
         * the cacheEntry of the page
         */
        private final CacheEntry cacheEntry;
        
        /**
         * the state of the page
         */
        private int state;    
        
        
        BufferEntry( CacheEntry ce, byte[] data, int index, int state) {
            // Both arguments are required; these NullPointerExceptions are what addPage declares.
            if( data == null )
                throw new NullPointerException("[Writer]cache data is null");
            if( ce == null )
                throw new NullPointerException("[Writer]cacheEntry is null");
            this.cacheEntry = ce;
            this.data = data;
            this.index = index;
            this.state = state;
        }
        
        /**
         * liefert den byte[]
         * @return byte[]
         */
        public byte[] getData() {
            return data;
        }
        
        /**
         * Liefert den CacheEntry
         * @return CacheEntry
         */
        public CacheEntry getCacheEntry () {
            return cacheEntry;
        }
        
       
        /**
         * Returns the index of the page
         * @return int
         */
        public int getIndex() {
            return index;
        }
        
        public int getState() {
            return state;
        }
             
        /**
         * setzt das Objekt auf ungueltig (wurde evtl. Gerade abgespeichert)
         *
         */
        public void setInvalid() {
            state = Writer.PAGE_INVALID;
        }
      
    }
}
