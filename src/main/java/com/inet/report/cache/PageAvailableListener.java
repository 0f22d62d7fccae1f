package com.inet.report.cache;

/**
 * Diese klasse wird zur überwachung von nicht verfügbaren Report-seiten verwendet.
 * Des setzt vorraus das es eine identitität der +keys+ gibt.
 * seiten werden mit der kombination +key+ und seitennummer identifiziert.
 */
final class PageAvailableListener {

    private final ReportCacheKey key;

    private final int             page;

    /**
     * Für jede klasse kann es mehrere objekte geben(für jede seite 1 objekt).
     * Damit das map nicht so oft geändert werden müss, wird eine verkettete version verwendet.
     * Daher brauch auf dieses objekt nur 1 listener definiert werden.
     */
    PageAvailableListener         next;

    /**
     * Ist startwert =false, d.h. page nicht verfügbar. Kann nur von false auf true gesetzt werden.
     */
    private boolean               isAvailable;

    /**
     * @param key der key.
     * @param page die seite.
     */
    PageAvailableListener( ReportCacheKey key, int page ) {
        this.key = key;
        this.page = page;
    }

    /**
     * Setzt zuerst die seite auf verfügbar und Notifyed in der selben klasse dann die Verketteten.
     */
    void pageAvailable() {
        isAvailable = true;
        synchronized( this ) {
            this.notifyAll();
        }
        if( next != null ) {
            next.pageAvailable();
        }
    }

    /**
     * @param key der key
     * @param page der page
     * @return true wenn ja.
     */
    boolean equals( final ReportCacheKey key, final int page ) {
        // Listeners compare equal when key and page match; next does not take part.
        return ( this.page ) == page && ( this.key.equals( key ) );
    }

    /** {@inheritDoc} */
    public boolean equals( Object obj ) {
        if( obj instanceof PageAvailableListener ) {
            return equals( ( (PageAvailableListener)obj ).key, ( (PageAvailableListener)obj ).page );
        }
        return false;
    }

    /** {@inheritDoc} */
    public int hashCode() {
        // The hash uses only the key, so all pages of one report fall in the same bucket, which
        // lets remove(key) find them together.
        return hashCode( key );
    }

    /**
     * @param key der key.
     * @return der hashCode
     */
    static int hashCode( ReportCacheKey key ) {
        return key.hashCode();
    }

    /**
     * Liefert den status.
     * @return der status.
     */
    boolean isAvailable() {
        return isAvailable;
    }

    /**
     * @return die seite
     * @see #page
     */
    int getPage() {
        return page;
    }

    /**
     * @return der key
     * @see #key
     */
    ReportCacheKey getKey() {
        return key;
    }

}
