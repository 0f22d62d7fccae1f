package com.inet.report.cache;

/**
 * A waiting entry for a page of a report key.
 */
final class WaitEntry {
    private final ReportCacheKey key;
    private final int page;
    WaitEntry next;
    private boolean available;

    WaitEntry(ReportCacheKey key, int page) {
        this.key = key;
        this.page = page;
    }

    /**
     * Marks this entry as available and notifies every waiting thread of it and of the following entries.
     */
    void wakeAll() {
        // Set before notifying, so a thread checking isAvailable() after waking sees true.
        available = true;
        synchronized (this) {
            notifyAll();
        }
        if (next != null) {
            // Recursion depth grows with the length of the chain.
            next.wakeAll();
        }
    }

    /**
     * Checks if the entry matches on key and page.
     *
     * @param key   the report key
     * @param page  the page
     * @return true, if equal
     */
    boolean matches(ReportCacheKey key, int page) {
        return this.page == page && this.key.equals(key);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WaitEntry) {
            return matches(((WaitEntry)obj).key, ((WaitEntry)obj).page);
        }
        return false;
    }

    /**
     * Only the key is hashed, so all pages of a key share a hash, while equals also compares the
     * page.
     */
    @Override
    public int hashCode() {
        return hashOf(key);
    }

    /**
     * Static so a hash can be computed from a key alone, without building an entry.
     */
    static int hashOf(ReportCacheKey key) {
        return key.hashCode();
    }

    boolean isAvailable() {
        return available;
    }

    int getPage() {
        return page;
    }

    ReportCacheKey getKey() {
        return key;
    }
}
