package com.inet.remote.gui.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is a wraper for ResourceBundle. It returns a translated String for the given key.
 */
public class MessageBundle {

    /**
     * Assigned once in the constructor; every lookup reads this bundle.
     */
    private ResourceBundle bundle;

    /**
     * Loads the resource bundle with the given name for the given locale.
     * 
     * @param locale the locale of the bundle
     * @param bundlePath the base name of the bundle
     */
    public MessageBundle( Locale locale, String bundlePath ) {
        // Throws MissingResourceException when no bundle of this base name exists, so the object
        // is never built without a bundle.
        this.bundle = ResourceBundle.getBundle( bundlePath, locale );
    }

    /**
     * Returns a formatted String for a given Object for the current Locale.
     * 
     * @param s the key to search
     * @param obj the Object
     * @return a formatted String
     */
    public String getFormatted( String s, Object obj ) {
        // Wraps the single argument so the pattern can refer to it as {0}.
        return format( s, new Object[] {obj} );
    }

    /**
     * Returns the value for the argumentation property key.For the current Locale.
     * 
     * @param s the key to search
     * @return the value for the property key for the current Locale
     */
    public String getText( String s ) {

        // Any lookup failure, including a missing key or a null key, yields "$key$" so
        // untranslated texts stay visible in the UI.
        try {
            return bundle.getString( s );
        } catch( Throwable e ) {
            return '$' + s + '$';
        }
    }

    /**
     * Returns <code>true</code> if a value exists for the given property key.
     * 
     * @param key the lookup key
     * @return <code>true</code> if a value exists for the given property key
     */
    public boolean hasKey( String key ) {
        // Catches everything, so a null key also reports false rather than throwing.
        try {
            bundle.getString( key );
            return true;
        } catch( Throwable e ) {
            return false;
        }
    }

    /**
     * Returns the value for the argumentation property key. For the current Locale. This was
     * explicit done for labels (property ends with ':')
     * 
     * @param key the property key
     * @return the value for the property key for the current Locale
     */
    public String getLabel( String key ) {
        try {
            // The colon is appended only for a found key; a missing key returns "$key$" with no
            // colon.
            return bundle.getString( key ) + ':';
        } catch( Throwable e ) {
            return '$' + key + '$';
        }
    }

    /**
     * Formats a message using a pattern string looked up from the resource bundle (see
     * java.text.MessageFormat). If the parameter <code>s</code> is not found in the resource
     * bundle, it will be returned with surrounding $.
     * 
     * @param s the text, that is a key of the resource, to be formated
     * @param aobj An array of objects to be formated
     * @return the created string with the substituted values like {0}, {1} .. {n}
     */
    public String format( String s, Object[] aobj ) {
        // detect missing texts in resource files
        String text;
        try {
            text = bundle.getString( s );
        } catch( Throwable e ) {
            // generate a string that looks like a function call key({0},{1})
            StringBuffer sb = new StringBuffer();
            sb.append( s );
            sb.append( '(' );
            // For key "a.b" with two arguments this builds "a.b({0},{1})", and formatting it gives
            // "$a.b(x,y)$" with the argument values. A null aobj throws here, outside any catch.
            for( int i = 0; i < aobj.length; i++ ) {
                if( i > 0 ) {
                    sb.append( ',' );
                }
                sb.append( '{' );
                sb.append( i );
                sb.append( '}' );
            }
            sb.append( ')' );
            // format them like values, so the values are shown also for missing strings
            text = '$' + MessageFormat.format( sb.toString(), aobj ) + '$';
        }
        String mes;
        try {
            // When the key was missing, text is formatted a second time; argument values holding
            // braces or quotes may fail here and fall through to the error branch.
            mes = MessageFormat.format( text, aobj );
        } catch( Throwable e ) {
            // detect format errors in resource files
            StringBuffer sb = new StringBuffer();
            sb.append( '$' );
            // The output is "$<exception>_key(arg0,arg1)$", so a bad pattern shows its error and
            // raw arguments instead of throwing to the caller.
            sb.append( e.toString() );
            sb.append( '_' );
            sb.append( s );
            sb.append( '(' );
            for( int i = 0; i < aobj.length; i++ ) {
                if( i > 0 ) {
                    sb.append( ',' );
                }
                final Object object = aobj[i];
                sb.append( object );
            }
            sb.append( ')' );
            sb.append( '$' );
            mes = sb.toString();
        }
        return mes;
    }

    /**
     * Returns the value for the property key for the current Locale, or "$key$" if missing.
     * 
     * @param key the key to search
     * @return the value for the property key
     */
    public String getMsg( String key ) {
        return getText( key );
    }

    /**
     * Returns the message for the key with the value put in for {0}.
     * 
     * @param key the key to search
     * @param data the value for the place holder
     * @return the formatted message
     */
    public String getMsg( String key, Object data ) {
        return getFormatted( key, data );
    }

    /**
     * Returns the message for the key with the values put in for {0} and {1}.
     * 
     * @param key the key to search
     * @param data1 the value for {0}
     * @param data2 the value for {1}
     * @return the formatted message
     */
    public String getMsg( String key, Object data1, Object data2 ) {
        return format( key, new Object[] {data1, data2} );
    }

    /**
     * Returns the message for the key with the values put in for {0}, {1} .. {n}.
     * 
     * @param key the key to search
     * @param data the values for the place holders
     * @return the formatted message
     */
    public String getMsg( String key, Object[] data ) {
        return format( key, data );
    }
}
