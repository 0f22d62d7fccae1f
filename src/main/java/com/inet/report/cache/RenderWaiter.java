/*
 * Represents one wait for a rendered page, identified by report key and page number. Equality uses
 * both key and page, but the hash uses only the key, so PageEntryMap puts every page of a report
 * in one bucket and can remove all of a key's waiters in one scan. Waiters for the same page are
 * chained through next and woken together.
 */
package com.inet.report.cache;

/**
 * A waiter for a rendered page of a report.
 * 
 */
final class RenderWaiter {

    private final ReportCacheKey key;
    private final int pageNumber;
    /**
     * Links further waiters for the same key and page; PageEntryMap sets it when an equal waiter
     * is added or when it collects all pages of a key.
     */
    RenderWaiter next;
    private boolean available;

    RenderWaiter(ReportCacheKey key, int pageNumber) {
        this.key = key;
        this.pageNumber = pageNumber;
    }

    /**
     * Sets the flag before notifying, so a thread woken here finds it set, then wakes each chained
     * waiter in turn, one recursion level per waiter.
     */
    void markAvailable() {
        available = true;
        synchronized (this) {
            notifyAll();
        }
        // notify the chained waiters of the same page
        if (next != null) {
            next.markAvailable();
        }
    }

    boolean matches(ReportCacheKey key, int pn) {
        return pageNumber == pn && this.key.equals(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RenderWaiter) {
            RenderWaiter port = (RenderWaiter)o;
            return matches(port.key, port.pageNumber);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return keyHash(key);
    }

    /**
     * Ignores the page number, so PageEntryMap can find a report's bucket from the key alone.
     */
    static int keyHash(ReportCacheKey key) {
        return key.hashCode();
    }

    /**
     * Gets the availability.
     */
    boolean isAvailable() {
        return available;
    }

    int getPage() {
        return pageNumber;
    }

    ReportCacheKey getKey() {
        return key;
    }
}
