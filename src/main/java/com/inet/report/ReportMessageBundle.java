package com.inet.report;

import java.io.Serializable;
import java.util.ListResourceBundle;

/**
 * Abstract class providing the interface for classes which must extend
 * ListResourceBundle and implement the desired Message Bundle Functionality ...
 *
 * @see          ListResourceBundle
 */
public abstract class ReportMessageBundle
    extends ListResourceBundle
    implements Serializable {

    /**
     * The static default bundle is used by ReportExceptions when no bundle is given.
     */
    private static ReportMessageBundle instance;

    private static Object[][] msgContents;

    /**
     * @param key message Id
     * @param arguments message arguments
     * @return String formatted String by Message Pattern, identified by key
     */
    public abstract String getMsg( String key, Object[] arguments );

    /**
     * Takes the key only, without message arguments.
     */
    public abstract String getMsg( String key );

    @Override
    public abstract Object[][] getContents();

    public static void setInstance( ReportMessageBundle instance ) {
        ReportMessageBundle.instance = instance;
    }

    /**
     * @return ReportMessageBundle any one instance implementing the ReportMessageBundle-Interface
     */
    public abstract ReportMessageBundle getInstance();

    public static ReportMessageBundle getStaticInstance() {
        return instance;
    }

    /**
     * Get the number of a message. The message contents are searched for an entry whose second column equals the
     * given message and the first column of that entry is returned as number.
     * @param msg - the message to search
     * @return the number of the message, 0 if no number is found
     */
    public static int getMsgNumber( String msg ) {
        int num = 0;
        if( msg == null ) {
            return num;
        }
        // The static contents are read back into the same field, which leaves them unchanged. If
        // no contents are set, the result is 0.
        msgContents = getMsgContents();
        if( msgContents == null ) {
            return num;
        }
        for( int i = 0, n = msgContents.length; i < n; i++ ) {
            if( msg.equals( msgContents[i][1] ) ) {
                // The first column has to be a String holding a decimal integer, or a
                // ClassCastException or NumberFormatException is thrown.
                num = Integer.valueOf( (String)msgContents[i][0] ).intValue();
                break;
            }
        }
        return num;
    }

    /**
     * @return the message contents
     */
    public static Object[][] getMsgContents() {
        return msgContents;
    }

    /**
     * @param msgContent the message contents
     */
    public static void setMsgContents( Object[][] msgContent ) {
        msgContents = msgContent;
    }
}
