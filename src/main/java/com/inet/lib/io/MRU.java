package com.inet.lib.io;

import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.util.ArrayList;

/**
 * This class holds the most recently used (MRU) string entries in a string which can be saved automatically to a file.
 */
public class MRU {

    private ArrayList entries;

    /**
     * the maximum number of entries
     */
    private int maxSize;

    private File file;

    /**
     * Construct a new MRU.
     * 
     * @param file File where to save/load the MRU
     */
    public MRU(File file) {
        this(file, -1);
    }

    /**
     * Construct a new MRU with the specified size; if size is <=0, the size is automatically set to 10.
     * 
     * @param file where to save/load the MRU
     * @param size maximum number of entries
     */
    public MRU(File file, int size) {
        this.file = file;
        // Zero or a negative size, including -1 from the one-argument constructor, gives 10
        // entries.
        maxSize = (size <= 0) ? 10 : size;
        entries = new ArrayList();
        loadEntries();
        // Each MRU adds its own shutdown hook, so the list is saved on exit even if saveMRU is
        // never called.
        Runtime.getRuntime().addShutdownHook(new SaveThread());
    }

    /**
     * Returns the current number of entries.
     * 
     * @return the number of entries
     */
    public int getSize() {
        return entries.size();
    }

    /**
     * Return all entries as array
     * 
     * @return array of objects
     */
    public Object[] getMRUEntries() {
        Object[] mruList = new Object[entries.size()];
        entries.toArray(mruList);
        return mruList;
    }

    /**
     * Add a new string to the MRU list. If the string was already present, nothing happens. If the list is full, the oldest item is deleted.
     * 
     * @param s the input string
     */
    public void pushEntry(Object s) {
        // A duplicate keeps its old position; it is not moved to the front.
        if (!entries.contains(s)) {
            // New entries go to index 0, so the list runs from newest to oldest.
            entries.add(0, s);
            if (entries.size() > maxSize) {
                // Only one entry can be over the limit, so dropping the last one keeps the size at
                // maxSize.
                entries.remove(entries.size() - 1);
            }
        }
    }

    /**
     * Pop the last added entry from the MRU list.
     * 
     * @return the last added entry or null if the MRU was empty
     */
    public Object popEntry() {
        if (!entries.isEmpty()) {
            // Removes the newest entry, which sits at index 0.
            return entries.remove(0);
        }
        return null;
    }

    /**
     * Convert a string from the file to the entry in the MRU. Overwrite this to store another entry type.
     * 
     * @param entry the String as stored in the MRU file, can be null or empty
     * @return converted object
     */
    protected Object fromString(String entry) {
        return entry;
    }

    /**
     * Convert an entry to a string for saving to the MRU file. Overwrite this to store another entry type.
     * 
     * @param entry object to convert to a string
     * @return a unique string that identifies the entry or null. The string should not contains line changes.
     */
    protected String toString(Object entry) {
        return (String)entry;
    }

    /**
     * Load the entries from the file specified in the constructor
     */
    private void loadEntries() {
        String[] entries = IOFunctions.loadList(file);
        // Pushing from the end puts the first stored line at index 0, keeping the saved order.
        for (int i = entries.length - 1; i >= 0; i--) {
            // the entries are added backwards, otherwise the order would be changed.
            Object entry = fromString(entries[i]);
            // Returning null from fromString skips that stored line.
            if (entry != null) {
                pushEntry(entry);
            }
        }
    }

    /**
     * Save the list of entries to the file specified in the constructor.
     */
    public void saveMRU() {
        String[] entries = new String[this.entries.size()];
        for (int i = 0; i < entries.length; i++) {
            // The order written is newest first, which is the order loadEntries expects.
            entries[i] = toString(this.entries.get(i));
        }
        IOFunctions.saveList(file, entries);
    }

    /**
     * This extended thread is used to save the MRU to the file when the VM is shut down.
     */
    final class SaveThread extends Thread {
        private MRU owner;

        /**
         * Construct a new thread for the calling MRU.
         */
        SaveThread() {
            super();
            this.owner = MRU.this;
        }

        @Override
        public final void run() {
            this.owner.saveMRU();
        }
    }

}
