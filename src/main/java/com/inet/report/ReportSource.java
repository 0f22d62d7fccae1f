package com.inet.report;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A ReportSource provides a report engine over an implementation specific protocol.
 */
public abstract class ReportSource {
    /**
     * Creates a querystring from the properties using key=value pairs seperated by "&".
     * @param props the pairs of the value
     * @return the querystring without starting ?
     */
    static String toQueryString( Properties props ) {
        // Key order follows the Properties enumeration, which is a hash order, so the order of the
        // pairs is not stable; no keys or values are URL-encoded.
        StringBuffer sb = new StringBuffer();
        Object[] array = new Object[props.size()];
        int count = 0;
        Enumeration en = props.keys();
        while( en.hasMoreElements() ) {
            Object obj = en.nextElement();
            array[count++] = obj;
        }
        for( int i = 0; i < count; i++ ) {
            if( i != 0 ) {
                sb.append( "&" );
            }
            sb.append( array[i] );
            sb.append( "=" );
            // A key that is not a String is appended but looks up as the empty string, because
            // getProperty only returns String values.
            sb.append( props.getProperty( (String)array[i], "" ) );
        }
        return sb.toString();
    }

    /**
     * Creates a report engine based on the information in this object.
     * @return the created engine.
     */
    public abstract Engine openEngine() throws IOException, ReportException;

    /**
     * Loads the information.
     */
    public abstract void load() throws IOException, ReportException;

    /**
     * @return the prebuilt byte array.
     */
    public abstract byte[] getBytes2();

    /**
     * Close the source.
     */
    public abstract void close() throws IOException;
}
