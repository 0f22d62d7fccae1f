package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.MutableInteger;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.util.Hashtable;

/**
 * Der ReportCacheKey ist ein Key f\u00fcr den ReportCache
 *
 */
public final class ReportCacheKey {


    /**
     * Der angefordeter Report
     */
    private final String report;
    
    /**
     * Die URL-Parameter
     */
    private final String parameter;
    
    /**
     * Das Format des Reports
     */
    private final String format;
    
    /**
     * Die Versionsnummer des Reports, um Versions\u00e4nderungen des Reports zu erkennen und
     * somit den Cache g\u00fcltig zu halten.
     */
    private final long vgen;
    
    
    /**
     * Semaphoren die verhindern, daß ein Report nebenl\u00e4ufig erzeugt wird.
     */
    private static final Hashtable<ReportCacheKey,MutableInteger> SEMAPHORES = new Hashtable<ReportCacheKey, MutableInteger>();
    
    
    /**
     * Erzeugt einen ReportCacheKey
     * @param report String Der Report
     * @param parameter Die URL-Parameter
     * @param format Das Format des Reports
     * @param vgen Die Version des Reports
     */
    public ReportCacheKey(String report, String parameter, String format, long vgen) throws ReportException{
        // The report name is required because hashCode, equals and match dereference it; null or
        // empty is rejected with EmptyReport.
        if( report == null || report.length() == 0 ) {
            throw ReportExceptionFactory.createReportException(ErrorCode.EmptyReport);
        }
        this.report = report;
        // Null parameter and format become "", so the other methods never see null and a null
        // argument yields the same key as an empty one.
        this.parameter = parameter != null ? parameter : "";
        this.format = format != null ? format : "";
        this.vgen = vgen;
    }



    /**
     * Liefert einen HashCode
     * @return int
     */
    public int hashCode() {
        // Only report and parameter feed the hash; format and vgen do not, so keys differing only
        // in those fall into the same bucket.
        return report.hashCode() + parameter.hashCode();
    }
    /**
     * Pr\u00fcft auf Gleichheit
     * @param obj Object
     * @return boolean true = Objekte sind gleich
     */
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        // Test ob die ReportCacheKey's sich unterscheiden
        if( hashCode() != obj.hashCode() ) {
            return false;
        }
        try {
            ReportCacheKey compObj = (ReportCacheKey)obj;
            
            // vgen is not compared, so keys for different report versions are equal and share one
            // semaphore.
            return report.equals(compObj.report) 
                    && parameter.equals(compObj.parameter)
                    && format.equals(compObj.format);
        } catch( ClassCastException cce ) {
            // Fehler beim Vergleich
            return false;
        }
    }
    /**
     * Liefert den Report, welcher im Key verwendet wird
     * @return String
     */
    public String getReport() {
        return report;
    }
    /**
     * Liefert die Parameter, welche im Key verwendet werden
     * @return String
     */
    public String getParameter() {
        return parameter;
    }
    
    /**
     * Returns the vgen curretly used by the for this key
     * @return long
     */
    public long getVGen () {
        return vgen;
    }


    /**
     * Liefert das Format, welches im Key verwendet werden
     * @return String
     */
    public String getFormat() {
        return format;
    }
    /**
     * Gibt zur\u00fcck ob dieser Key auf die Parameter passt
     * @param report String
     * @param format String
     * @param parameter String
     * @param vgen long
     * @return boolean
     */
    boolean match( String report, String format, String parameter, long vgen ) {
            // Unlike equals, this compares case-insensitively and includes vgen; a null argument
            // never matches.
            return this.report.equalsIgnoreCase( report )
                    && this.format.equalsIgnoreCase( format )
                    && this.parameter.equalsIgnoreCase( parameter)
                    && this.vgen == vgen;
    }
    /**
     * Liefert eine Debugausgabe des Keys
     * @return String
     */
    public String toString() {
        StringBuilder b = new StringBuilder(100);
        b.append("ReportCacheKey:\n");
        b.append(" report: "+report+"");
        b.append("\n format: "+format+"");
        b.append("\n parameter: "+parameter+"");
        b.append("\n vgen: "+vgen+"");
        return b.toString();
    }
    
    /**
     * Returns a Semaphore Object
     * @param key
     * @return the semaphore object for the key
     */
    static Object getSemaphore( ReportCacheKey key ) {
        
        // Reference-counted per key: every call increments, and each caller must call
        // clearSemaphore exactly once afterwards or the entry stays in the map. Equal keys get the
        // same object to synchronize on.
        synchronized( SEMAPHORES ) {
            MutableInteger i = SEMAPHORES.get( key );
            if( i == null ) {
                i = new MutableInteger(0);
                SEMAPHORES.put( key, i );
            }
                
            i.increase();
            return i; 
        }
        
    }
    
    
    /**
     * Removes an Semaphore
     * @param key
     */
    static void clearSemaphore( ReportCacheKey key ) {
        synchronized( SEMAPHORES ) {
                MutableInteger i =  SEMAPHORES.get( key );
                if (i != null) {
                    i.decrease();
                    // At zero the entry is removed; the next getSemaphore for this key creates a
                    // fresh object.
                    if ( i.getValue() == 0) {
                        SEMAPHORES.remove( key );
                    }
                } else {
                     // A clear without a preceding get changes nothing and is only logged.
                     if(  BaseUtils.isDebug() )
                          BaseUtils.debug("Couldn't find Semaphore in clearSemaphore for key:"+key);
                }
        }
    }
}
